package com.velteno.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for GLSurfaceView's GL thread, which never runs under Robolectric (there is no window
 * surface). Like that thread, one "GL" thread per view runs the queueEvent work in order and draws
 * frames: on a render request, and also every 16 ms in RENDERMODE_CONTINUOUSLY. Before the first
 * frame, once the view has been laid out, it makes an EGL context current (through the view's own
 * config chooser and context factory, see the EGLImpl stand-in) and calls the renderer's
 * onSurfaceCreated, then onSurfaceChanged with the view's size (again whenever the size changes),
 * then onDrawFrame. onPause stops frames and releases the context, onResume brings them back
 * (surface created again), detaching from the window ends the thread. GLES20 calls stay
 * Robolectric's no-ops.
 */
@Implements(GLSurfaceView.class)
public class GLSurfaceViewShadow extends ShadowGLSurfaceView {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @RealObject
    private GLSurfaceView view;

    private volatile GLSurfaceView.Renderer renderer;
    private volatile ScheduledExecutorService glThread;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean paused;
    private final AtomicBoolean framePending = new AtomicBoolean();

    // GL thread only
    private EGL10 egl;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private int surfaceWidth;
    private int surfaceHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        if (this.renderer != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        glThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "GLThread stand-in");
            thread.setDaemon(true);
            return thread;
        });
        glThread.scheduleAtFixedRate(this::tick, 16, 16, TimeUnit.MILLISECONDS);
        requestRender();
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void requestRender() {
        if (framePending.compareAndSet(false, true)) {
            onGlThread(this::drawFrame);
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }
        onGlThread(r);
    }

    @Override
    @Implementation
    protected void onPause() {
        paused = true;
        onGlThread(this::releaseContext);
    }

    @Override
    @Implementation
    protected void onResume() {
        paused = false;
        requestRender();
    }

    @Implementation
    protected void onDetachedFromWindow() {
        ScheduledExecutorService thread = glThread;
        glThread = null;
        if (thread != null) {
            thread.execute(this::releaseContext);
            thread.shutdown();
            try {
                thread.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** Work for the GL thread; dropped once the thread has ended, as a real exited GLThread would. */
    private void onGlThread(Runnable r) {
        ScheduledExecutorService thread = glThread;
        if (thread != null && !thread.isShutdown()) {
            thread.execute(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    // On a device this would end the app; here it is shown and the thread goes on
                    t.printStackTrace();
                }
            });
        }
    }

    private void tick() {
        if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || context == null
                || view.getWidth() != surfaceWidth || view.getHeight() != surfaceHeight) {
            try {
                drawFrame();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void drawFrame() {
        framePending.set(false);
        int width = view.getWidth();
        int height = view.getHeight();
        if (paused || width <= 0 || height <= 0) {
            return; // no surface yet
        }
        if (context == null) {
            createContext();
            renderer.onSurfaceCreated(null, config);
            surfaceWidth = 0;
            surfaceHeight = 0;
        }
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            renderer.onSurfaceChanged(null, width, height);
        }
        renderer.onDrawFrame(null);
    }

    /** As GLSurfaceView's EglHelper: the view's chooser and factory, or its defaults. */
    private void createContext() {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        int version = ReflectionHelpers.getField(view, "mEGLContextClientVersion");
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        if (chooser != null) {
            config = chooser.chooseConfig(egl, display);
        } else {
            EGLConfig[] configs = new EGLConfig[1];
            int[] spec = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, version == 2 ? EGL_OPENGL_ES2_BIT : 0, EGL10.EGL_NONE};
            egl.eglChooseConfig(display, spec, configs, 1, new int[1]);
            config = configs[0];
        }
        GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
        if (factory != null) {
            context = factory.createContext(egl, display, config);
        } else {
            int[] attribs = version != 0 ? new int[] {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE} : null;
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
        }
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context);
    }

    private void releaseContext() {
        if (context != null) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(view, "mEGLContextFactory");
            if (factory != null) {
                factory.destroyContext(egl, display, context);
            } else {
                egl.eglDestroyContext(display, context);
            }
            context = null;
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
