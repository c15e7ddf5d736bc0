package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Receives what an OpenGLView passes on from its renderer, on the GL thread
 */
public interface OpenGLViewDelegate {

    void doUIDraw();

    void doUIUpdate();

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void openGLViewDrawInRect(OpenGLView view, Rect rect);
}
