package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * A rendered frame handed out by VrThread.renderNative.
 */
public class StreamRenderTexture {
    public long frameIndex;
    public boolean isMulitView;
    public long leftTexture;
    public long rightTexture;
}
