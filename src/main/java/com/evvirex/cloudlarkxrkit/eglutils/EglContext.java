/*
 * Creates and tears down one EGL display, context and pbuffer surface as a unit. isInited tests
 * only the context field, so init does nothing when a context exists, and release does nothing
 * when none exists; both can be called more than once.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * A GLES 3 context on a small pbuffer, made current on the thread that calls init (VrThread's
 * handler thread).
 */
public class EglContext {
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public boolean isInited() {
        return context != EGL14.EGL_NO_CONTEXT;
    }

    public void init() {
        if (isInited()) {
            return;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, 0x40 /* EGL_OPENGL_ES3_BIT_KHR */,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is kept, and the same config makes both the context and
        // the pbuffer so the two fit together for eglMakeCurrent.
        EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0);
        // EGL_NO_CONTEXT as the share context: objects made here are shared with no other context.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 16, EGL14.EGL_HEIGHT, 16, EGL14.EGL_NONE}, 0);
        // Current only on the calling thread; GL calls made on any other thread do not use this
        // context.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void release() {
        if (!isInited()) {
            return;
        }
        // Unbinding first lets the destroy calls free the surface and context at once, since EGL
        // defers deleting objects that are still current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        // Resetting the handles makes isInited false, so a later init builds everything again.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
