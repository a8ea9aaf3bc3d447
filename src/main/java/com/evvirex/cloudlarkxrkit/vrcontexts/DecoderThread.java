package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.xr.render.NalPool;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the stream with MediaCodec into the Surface: H.265 when decodeOption is true, else
 * H.264. Once running it hands itself to the native side, which then pushes NAL units with
 * pushNal. Each frame index is the unit's presentation time.
 */
public final class DecoderThread extends Thread {
    public interface DecoderCallback {
        void onJniTextureCreate(boolean b, int texid, int textarget);

        void onJniDecoderCreate(DecoderThread thre);
    }

    // A size hint for configure; the decoder takes the real size from the stream.
    public static final int WIDTH_HINT = 1920;
    public static final int HEIGHT_HINT = 1080;
    public static final long TIMEOUT_US = 10000;

    public final Surface surface;
    public final DecoderCallback callback;
    public final boolean decodeOption;
    public final NalPool nalPool = new NalPool();
    public volatile boolean running = true;
    public MediaCodec codec;
    // The frame index last released to the Surface, and the one that onFrameAvailable marked.
    public volatile long releasedIndex = -1;
    public long availableIndex = -1;

    public DecoderThread(Surface surface, DecoderCallback callback, boolean decodeOption) {
        super("DecoderThread");
        this.surface = surface;
        this.callback = callback;
        this.decodeOption = decodeOption;
    }

    /**
     * Called by the native side only. A unit that finds the pool empty is dropped.
     */
    public void pushNal(byte[] data, int length, long frameIndex) {
        NAL nal = nalPool.obtain(length);
        if (nal == null) {
            Log.w("DecoderThread", "nal pool empty, dropped frame " + frameIndex);
            return;
        }
        System.arraycopy(data, 0, nal.buf, 0, length);
        nal.frameIndex = frameIndex;
        nalPool.used.add(nal);
    }

    @Override
    public void run() {
        String mime = decodeOption ? "video/hevc" : "video/avc";
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(MediaFormat.createVideoFormat(mime, WIDTH_HINT, HEIGHT_HINT), surface, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            Log.e("DecoderThread", "create decoder failed. " + e.getMessage());
            return;
        }
        callback.onJniDecoderCreate(this);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            NAL nal = nalPool.used.peek();
            if (nal != null) {
                int input = codec.dequeueInputBuffer(TIMEOUT_US);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    buffer.clear();
                    buffer.put(nal.buf, 0, nal.length);
                    codec.queueInputBuffer(input, 0, nal.length, nal.frameIndex, 0);
                    nalPool.recycle();
                }
            }
            int output = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (output >= 0) {
                releasedIndex = info.presentationTimeUs;
                codec.releaseOutputBuffer(output, true);
            }
        }
    }

    /**
     * VrThread's frame-available listener: the last released frame is now in the SurfaceTexture.
     */
    public synchronized void onFrameAvailable() {
        availableIndex = releasedIndex;
    }

    /**
     * Latches the available frame into the texture and returns its index, or -1 when nothing new
     * is available.
     */
    public synchronized long clearAvailable(SurfaceTexture surfaceTexture) {
        long index = availableIndex;
        if (index == -1) {
            return -1;
        }
        surfaceTexture.updateTexImage();
        availableIndex = -1;
        return index;
    }

    public void stopAndWait() {
        running = false;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        nalPool.releaseAll();
    }
}
