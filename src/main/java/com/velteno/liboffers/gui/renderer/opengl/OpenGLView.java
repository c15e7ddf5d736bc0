/*
 * Sets up a translucent GLSurfaceView drawn above the window, which renders on request and passes
 * each render callback on to a weakly held delegate. initialise installs a custom context factory,
 * an RGBA config and an OpenGLRenderer that calls back into this view. When the surface changes,
 * setupView captures the render thread's context, sets the viewport and clear colour, and caches
 * the extensions. An optional background layer eases currentBackgroundColour towards
 * targetBackgroundColour in updateWithTimestep. display reapplies the clear colour only when that
 * step flagged a change, then asks the delegate to draw.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

    public class OpenGLView extends GLSurfaceView implements OpenGLRendererDelegate {

        private static final String LOG_TAG = "OffersOpenGLView";

        private static final int kEAGLRenderingAPIOpenGLES1 = 1;
        private static final int kEAGLRenderingAPIOpenGLES2 = 2;

        /**
         * Version 2 matches the 2.0 that the context factory requests by default.
         */
        private static final int OPENGL_VERSION = kEAGLRenderingAPIOpenGLES2;

        private static final boolean ENABLE_CONTEXT_BINDING = false;

        /**
         * When true, display and updateWithTimestep leave the clear colour alone.
         */
        private static final boolean ENABLE_TEST_BACKGROUND_COLOUR = false;
        /**
         * Fraction of the remaining colour gap that is closed per unit of deltaStep.
         */
        private static final float BACKGROUND_COLOUR_INTERP_RATE = 0.2f;

        /**
         * Held weakly, so each forward below does nothing once the delegate has been collected.
         */
        private WeakReference<OpenGLViewDelegate> delegate = new WeakReference<OpenGLViewDelegate>(null);

        // Surface view variables.
        private Rect bounds;

        /**
         * Set on the render thread by setupView, which aborts if the context is EGL_NO_CONTEXT.
         */
        private EGLContext renderThreadContext;

        private OpenGLRenderer glRenderer;
        private OpenGLContextFactory glFactory;

        private PointF center;

        private boolean recreateBuffers;

        IntBuffer viewRenderbuffer;
        IntBuffer viewFramebuffer;

        IntBuffer backingWidth;
        IntBuffer backingHeight;

        private EGLContext currentContext;
        private EGLContext previousContext;

        /**
         * Both colours are packed ARGB ints. The current one moves towards the target in
         * updateBackgroundColourWithTimestep, and setClearColour applies the current one.
         */
        private int currentBackgroundColour;
        private int targetBackgroundColour;
        /**
         * Set when the current colour has just moved. display reads it to decide whether to
         * reapply the clear colour.
         */
        private boolean backgroundColourChanged;
        protected boolean backgroundLayerEnabled;
        protected boolean backgroundLayerActive;

        public OpenGLView(Context context) {
            super(context);
            initialise();
        }

        public OpenGLView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            initialise();
        }

        /**
         * Checks whichever framebuffer is bound on the calling thread, so it needs a current GL
         * context.
         */
        private boolean checkFrameBufferCreated() {
            int frameBufferStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

            if (frameBufferStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }

            return true;
        }

        private boolean createFramebuffer() {
            return true;
        }

        private EGLContext currentEGLContext() {
            EGL10 egl = (EGL10)EGLContext.getEGL();
            return egl.eglGetCurrentContext();
        }

        private boolean destroyFramebuffer() {
            return false;
        }


        private boolean recreateFrameBuffer()
        {
            return false;
        }

        /**
         * Keeps the current display and the draw and read surfaces and swaps in only the context.
         * The EGL result tells whether the switch worked.
         */
        private boolean setCurrentEGLContext(EGLContext context) {
            if (context == null ) {
                throw new IllegalArgumentException("Invalid OpenGL context specified");
            }

            EGL10 egl = (EGL10)EGLContext.getEGL();

            return egl.eglMakeCurrent(egl.eglGetCurrentDisplay(),
                                        egl.eglGetCurrentSurface(EGL10.EGL_DRAW),
                                        egl.eglGetCurrentSurface(EGL10.EGL_READ),
                                        context);

        }

        private void setupContextForMainThread() {
        }

        private boolean updateBackgroundColourWithTimestep(double deltaTime, double deltaStep) {

            // Each channel is scaled to 0..1, so the easing works in the same units as
            // glClearColor.
            float targetRed = (float)(Color.red(targetBackgroundColour)) / 255.0f;
            float targetGreen = (float)(Color.green(targetBackgroundColour)) / 255.0f;
            float targetBlue = (float)(Color.blue(targetBackgroundColour)) / 255.0f;
            float targetAlpha = (float)(Color.alpha(targetBackgroundColour)) / 255.0f;

            float currRed = (float)(Color.red(currentBackgroundColour)) / 255.0f;
            float currGreen = (float)(Color.green(currentBackgroundColour)) / 255.0f;
            float currBlue = (float)(Color.blue(currentBackgroundColour)) / 255.0f;
            float currAlpha = (float)(Color.alpha(currentBackgroundColour)) / 255.0f;

            boolean update = false;

            float deltaRed = targetRed - currRed;
            float deltaGreen = targetGreen - currGreen;
            float deltaBlue = targetBlue - currBlue;
            float deltaAlpha = targetAlpha - currAlpha;

            // Once any channel differs noticeably, move every channel a step towards the target.
            if (Math.abs(deltaAlpha) > 0.001f || Math.abs(deltaRed) > 0.001f
                    || Math.abs(deltaGreen) > 0.001f || Math.abs(deltaBlue) > 0.001f) {
                // With deltaStep 1 the step is 0.2. Red going from 0 to 255 becomes 51 and
                // then 91 (0.2 + 0.8 * 0.2 = 0.36, truncated), each call closing a fifth of the
                // gap. A step too small to change any channel lands on the target.
                float step = BACKGROUND_COLOUR_INTERP_RATE * (float)deltaStep;
                int colour = Color.argb((int)(255.0f * (currAlpha + deltaAlpha * step)),
                        (int)(255.0f * (currRed + deltaRed * step)),
                        (int)(255.0f * (currGreen + deltaGreen * step)),
                        (int)(255.0f * (currBlue + deltaBlue * step)));
                currentBackgroundColour = (colour == currentBackgroundColour) ? targetBackgroundColour : colour;
                update = true;
            }

            // True whenever some channel was more than 0.001 from the target, including the call
            // that snaps onto it. The call after that returns false.
            return update;
        }

        /**
         * Until onSurfaceChanged has run, bounds is still null when it is passed to the delegate.
         * setClearColour calls glClearColor, so this belongs on the render thread.
         */
        public void display() {
            if (backgroundLayerEnabled) {
                if (backgroundColourChanged && !ENABLE_TEST_BACKGROUND_COLOUR) {
                    setClearColour();
                }
            }

            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.openGLViewDrawInRect(this, bounds);
            }
        }

        public boolean bindContext() {
            return true;
        }

        /**
         * Detaches the renderer from this view and drops the factory. A second call finds
         * glRenderer null and throws NullPointerException.
         */
        public void cleanup() {
            OffersLog.d(LOG_TAG, "cleanup");
            currentContext = null;
            previousContext = null;

            glRenderer.setDelegate(null);
            glRenderer = null;

            glFactory = null;
        }

        @Override
        public void doUIDraw() {
            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.doUIDraw();
            }
        }

        @Override
        public void doUIUpdate() {
            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.doUIUpdate();
            }
        }

        public Rect getBounds() {
            return bounds;
        }

        public boolean hasBackgroundColourChanged() {
            return backgroundColourChanged;
        }

        protected void initialise() {
            OffersLog.d(LOG_TAG, "initialise");

            // In a layout editor preview nothing is set up, so the GL fields stay null there.
            if (!isInEditMode()) {
                targetBackgroundColour = 0x00000000;
                currentBackgroundColour = 0x00000000;
                backgroundColourChanged = false;
                backgroundLayerEnabled = false;

                viewRenderbuffer = IntBuffer.allocate(1);
                viewFramebuffer = IntBuffer.allocate(1);

                backingWidth = IntBuffer.allocate(1);
                backingHeight = IntBuffer.allocate(1);

                glFactory = new OpenGLContextFactory();

                // GLSurfaceView needs the factory, client version and config chooser to be set
                // before setRenderer; calling them afterwards throws IllegalStateException.
                setEGLContextFactory(glFactory);
                setEGLContextClientVersion(OPENGL_VERSION);

                // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and no
                // stencil buffer.
                setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                // A translucent format together with setZOrderOnTop places the surface above the
                // window, so areas cleared with zero alpha show what lies beneath.
                getHolder().setFormat(PixelFormat.TRANSLUCENT);
                setZOrderOnTop(true);

                // The renderer holds this view weakly and calls back into onSurfaceCreated,
                // onSurfaceChanged, doUIUpdate and doUIDraw.
                glRenderer = new OpenGLRenderer(this);

                setRenderer(glRenderer);
                // Once set up, frames are drawn when requestRender is called rather than
                // continuously.
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        }

        public boolean isBackgroundLayerActive() {
            return backgroundLayerActive;
        }

        public boolean isBackgroundLayerEnabled() {
            return backgroundLayerEnabled;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            OffersLog.d(LOG_TAG, "onAttachedToWindow");
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            OffersLog.d(LOG_TAG, "onDetachedFromWindow");
        }

        public boolean onInterceptTouchEvent(MotionEvent event) {
            return false;
        }

        // implements the OpenGLRendererDelegate
        @Override
        public void onSurfaceChanged(GL10 glView, int width, int height) {
            OffersLog.d(LOG_TAG, "onSurfaceChanged - " + width + ", " + height);
            // This runs on the render thread, where setupView needs the current context. The view
            // is set up before the delegate hears of the change.
            setupView(new Rect(0, 0, width, height));

            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.onSurfaceChanged(glView, width, height);
            }
        }

        // implements the OpenGLRendererDelegate
        @Override
        public void onSurfaceCreated(GL10 glView, EGLConfig eglConfig) {
            OffersLog.d(LOG_TAG, "onSurfaceCreated");

            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.onSurfaceCreated(glView, eglConfig);
            }
        }

        @Override
        public void openGLViewDrawInRect(OpenGLView view, Rect rect) {
            OpenGLViewDelegate delegate_ = delegate.get();
            if (delegate_ != null) {
                delegate_.openGLViewDrawInRect(view, rect);
            }
        }

        public void setBackgroundColourChanged(boolean changed) {
            backgroundColourChanged = changed;
        }

        public void setBackgroundLayerActive(boolean active) {
            backgroundLayerActive = active;
        }

        public void setBackgroundLayerEnabled(boolean enabled) {
            backgroundLayerEnabled = enabled;
        }

        /**
         * Converts the packed colour to 0..1 floats. glClearColor acts on the render thread's
         * context, so this has to run there.
         */
        void setClearColour() {
            float r = (float)(Color.red(currentBackgroundColour)) / 255.0f;
            float g = (float)(Color.green(currentBackgroundColour)) / 255.0f;
            float b = (float)(Color.blue(currentBackgroundColour)) / 255.0f;
            float a = (float)(Color.alpha(currentBackgroundColour)) / 255.0f;

            GLES20.glClearColor(r, g, b, a);
        }

        public void setDelegate(OpenGLViewDelegate delegate_) {
            OffersLog.d(LOG_TAG, "setting OpenGLView delegate: " + delegate_);
            delegate = new WeakReference<OpenGLViewDelegate>(delegate_);
        }

        /**
         * With the background layer disabled, the target is stored but no change is flagged, and
         * enabling the layer later does not flag it either.
         */
        public void setTargetBackgroundColour(int colour) {
            targetBackgroundColour = colour;
            if (backgroundLayerEnabled) backgroundColourChanged = true;
        }


        /**
         * Throws IllegalStateException when there is no current EGL context, so it only works on
         * the render thread. The center is half the size, so a 1080 by 1920 frame gives (540,
         * 960).
         */
        public void setupView(Rect frame) {
            OffersLog.d(LOG_TAG, "setupView");
            renderThreadContext = currentEGLContext();
            if (renderThreadContext.equals(EGL10.EGL_NO_CONTEXT)) {
                throw new IllegalStateException("Render thread OpenGL context is invalid");
            }

            bounds = frame;

            int w = bounds.width();
            int h = bounds.height();

            center = new PointF((float)w*0.5f,(float)h*0.5f);

            OffersLog.d(LOG_TAG, "Setting viewport size (0,0," + w + "," + h);
            GLES20.glViewport(0, 0, w, h);
            GLES20.glEnable(GLES20.GL_BLEND);
            // Applies the current colour at once, so a new surface starts with it rather than with
            // the GL default.
            setClearColour();

            // Relies on the context checked above. After the first successful call the extensions
            // are cached, and later surfaces skip the work.
            OpenGLExtensions.cacheOpenGLESExtensions();
        }

        public int targetBackgroundColour() {
            return targetBackgroundColour;
        }

        public boolean unbindContext() {
            return true;
        }

        /**
         * The easing result replaces the flag, so display reapplies the clear colour only on
         * frames where the colour moved. deltaStep scales the 0.2 rate, so a step of 2 closes 40%
         * of the gap.
         */
        public void updateWithTimestep(double deltaTime, double deltaStep) {
            if (backgroundLayerEnabled) {
                if (!ENABLE_TEST_BACKGROUND_COLOUR) {
                    backgroundColourChanged = updateBackgroundColourWithTimestep(deltaTime,deltaStep);
                }
            }
        }

    }
