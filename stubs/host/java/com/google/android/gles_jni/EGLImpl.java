/*
 * Answers the EGL10 calls that a GLSurfaceView set-up makes, using fixed values and a per-thread
 * current context instead of a driver. The other EGL10 calls throw.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for Android's JNI EGL binding (EGLContext.getEGL()), whose native library does not
 * exist on the host. It sits before android-all on the test class path. It keeps what the offers
 * GUI and GLSurfaceView's set-up rely on: one display, a config made to the attributes asked for,
 * contexts as handles, and one current context per thread (a GL thread makes its context current;
 * OpenGLView.setupView checks it). There is no GPU behind it; calls nobody here makes are refused.
 */
public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final AtomicLong nextContext = new AtomicLong(1);
    private static final ThreadLocal<EGLContext> current = new ThreadLocal<EGLContext>();

    /** A config offering exactly the attributes it was chosen with */
    private static class Config extends EGLConfig {
        final int[] attribs;

        Config(int[] attribs) {
            this.attribs = attribs.clone();
        }
    }

    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        return DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            // Always reports version 1.4 here; real EGL reports its implementation's version.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return display == DISPLAY;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
        if (configs != null && configSize > 0) {
            configs[0] = new Config(attribList);
        }
        // Reports one config whatever the attributes are, whereas real EGL counts only configs
        // that match them.
        numConfig[0] = 1;
        return display == DISPLAY;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        int[] attribs = ((Config) config).attribs;
        // Only attributes present in the chosen list are found here; real EGL answers every valid
        // attribute of a config.
        for (int i = 0; i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2) {
            if (attribs[i] == attribute) {
                value[0] = attribs[i + 1];
                return true;
            }
        }
        return false;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
        return config instanceof Config ? new EGLContextImpl(nextContext.getAndIncrement()) : EGL_NO_CONTEXT;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        if (context.equals(current.get())) {
            current.remove();
        }
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (EGL_NO_CONTEXT.equals(context)) {
            current.remove();
        } else {
            current.set(context);
        }
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        EGLContext context = current.get();
        return context != null ? context : EGL_NO_CONTEXT;
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not part of the EGL stand-in");
    }

    @Override public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw unused(); }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw unused(); }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw unused(); }
    @Override public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw unused(); }
    @Override public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw unused(); }
    @Override public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { throw unused(); }
    @Override public EGLDisplay eglGetCurrentDisplay() { throw unused(); }
    @Override public EGLSurface eglGetCurrentSurface(int which) { throw unused(); }
    /**
     * Throws here, whereas real EGL returns an error code such as EGL_SUCCESS.
     */
    @Override public int eglGetError() { throw unused(); }
    @Override public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw unused(); }
    @Override public String eglQueryString(EGLDisplay d, int name) { throw unused(); }
    @Override public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw unused(); }
    @Override public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw unused(); }
    @Override public boolean eglTerminate(EGLDisplay d) { throw unused(); }
    @Override public boolean eglReleaseThread() { throw unused(); }
    @Override public boolean eglWaitGL() { throw unused(); }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { throw unused(); }
}
