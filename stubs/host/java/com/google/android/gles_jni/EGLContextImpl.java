package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for Android's JNI EGL context handle (android-all's class binds a native GL at class
 * load and cannot run on the host). It sits before android-all on the test class path, so
 * EGL10.EGL_NO_CONTEXT and the stand-in EGLImpl's contexts are these. A context has no GL binding:
 * the GUI draws through GLES20, which Robolectric turns into no-ops.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
