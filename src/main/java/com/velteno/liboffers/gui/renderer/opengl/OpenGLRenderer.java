/*
 * Passes GLSurfaceView's render-thread callbacks on to a weakly held delegate, and only logs when
 * that delegate is gone or was never set. On each frame the delegate updates and then draws. Each
 * surface size change also clears DeviceUtils' cached data.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class OpenGLRenderer implements GLSurfaceView.Renderer {
    private static final String LOG_TAG = "OffersOpenGLRenderer";

    /**
     * Held weakly so the renderer does not keep its delegate alive; once the delegate is
     * collected, each callback just logs.
     */
    private WeakReference<OpenGLRendererDelegate> delegate = new WeakReference<OpenGLRendererDelegate>(null);

    public OpenGLRenderer(OpenGLRendererDelegate delegate_) {
        delegate = new WeakReference<OpenGLRendererDelegate>(delegate_);
    }

    // GLSurfaceView.Renderer

    @Override
    public void onDrawFrame(GL10 gl10) {
        OpenGLRendererDelegate delegate_ = delegate.get();
        if (delegate_ != null) {
            // Update runs before draw, so each frame shows the state that was just computed.
            delegate_.doUIUpdate();
            delegate_.doUIDraw();
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onDrawFrame");
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        OpenGLRendererDelegate delegate_ = delegate.get();
        if (delegate_ != null) {
            delegate_.onSurfaceChanged(gl10, width, height);
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onSurfaceChanged");
        }

        // Runs even when no delegate received the size change.
        DeviceUtils.clearCacheData();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        OpenGLRendererDelegate delegate_ = delegate.get();
        if (delegate_ != null) {
            delegate_.onSurfaceCreated(gl10, eglConfig);
        } else {
            OffersLog.d(LOG_TAG, "No delegate for onSurfaceCreated");
        }
    }

    // Other methods

    public void setDelegate(OpenGLRendererDelegate delegate_) {
        OffersLog.d(LOG_TAG, "Updating delegate");
        // Passing null detaches the renderer, and later callbacks then only log.
        delegate = new WeakReference<OpenGLRendererDelegate>(delegate_);
    }

}
