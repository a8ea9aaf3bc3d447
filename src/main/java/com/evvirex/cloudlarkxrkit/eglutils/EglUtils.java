/*
 * One static EglContext for the whole process, plus texture helpers that work in whatever GL
 * context is current on the calling thread, not necessarily eglBase.
 */
package com.evvirex.cloudlarkxrkit.eglutils;

import android.opengl.GLES20;

/**
 * The shared EGL context and the textures made in it. An instance is handed to the native side.
 */
public class EglUtils {
    private static final EglContext eglBase = new EglContext();

    public static EglContext getEglBase() {
        return eglBase;
    }

    public static boolean isContextInited() {
        return eglBase.isInited();
    }

    /**
     * Each texture gets linear filtering and edge clamping and is then unbound, so callers bind it
     * again to upload data, as TextureUtil and RenderTarget do.
     */
    public static int generateTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }

    public static void releseTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }
}
