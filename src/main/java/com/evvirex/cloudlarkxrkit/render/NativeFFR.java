package com.evvirex.cloudlarkxrkit.render;

/**
 * The native library's foveated pass: render draws the source texture given to init into the 2D
 * texture that texture returns.
 */
public class NativeFFR {
    public native void init(NativeTexture source);

    public native void initDataNative();

    public native void render();

    public native int texture();

    public native void release();
}
