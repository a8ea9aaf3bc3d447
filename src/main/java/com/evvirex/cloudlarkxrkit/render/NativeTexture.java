package com.evvirex.cloudlarkxrkit.render;

/**
 * A texture owned by the native library: an external OES texture when oes is true, else 2D.
 */
public class NativeTexture {
    public native void init(boolean oes);

    public native int texture();

    public native void release();
}
