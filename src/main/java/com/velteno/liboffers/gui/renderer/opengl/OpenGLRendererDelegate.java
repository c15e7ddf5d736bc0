/*
 * Declares the renderer's callbacks: surface creation and resize, the UI update and draw steps,
 * and drawing an OpenGLView within a rectangle.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Receives the renderer's calls, made on the GL thread
 */
public interface OpenGLRendererDelegate {

    void doUIDraw();

    void doUIUpdate();

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void openGLViewDrawInRect(OpenGLView view, Rect rect);
}
