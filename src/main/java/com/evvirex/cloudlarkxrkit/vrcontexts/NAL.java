package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * One encoded unit of the stream; buf may be longer than length.
 */
public class NAL {
    public byte[] buf;
    public int length;
    public long frameIndex;
}
