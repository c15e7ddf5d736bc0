/*
 * Supplies the EGL contexts for a GLSurfaceView, building each one with an explicit client-version
 * attribute. The interface call asks for version 2.0 with no shared context. The first config it
 * is given is remembered, so getDefaultConfig returns null until a context has been created.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory {
    private EGLConfig defaultConfig;

    /**
     * EGL10 has no constant for this context attribute, so it is declared here.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        return createContext(egl, eglDisplay, eglConfig, 2.0, EGL10.EGL_NO_CONTEXT);
    }

    public EGLContext createContext(EGL10 egl,
                                    EGLDisplay eglDisplay,
                                    EGLConfig eglConfig,
                                    double version,
                                    EGLContext eglContext) {
        if (eglConfig == null) {
            throw new IllegalStateException("Invalid config specified");
        }

        OffersLog.d("Offers", "creating OpenGL ES " + version + " context");

        if (defaultConfig == null && eglConfig != null) defaultConfig = eglConfig;

        // The version is truncated to a whole number, so 2.0 becomes 2 and 3.1 would become 3.
        // EGL_NONE ends the attribute list.
        int[] attrs = {EGL_CONTEXT_CLIENT_VERSION, (int) version, EGL10.EGL_NONE};
        return egl.eglCreateContext(eglDisplay, eglConfig, eglContext, attrs);
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay eglDisplay, EGLContext eglContext) {
        egl.eglDestroyContext(eglDisplay, eglContext);
    }

    public EGLConfig getDefaultConfig() {
        return defaultConfig;
    }
}
