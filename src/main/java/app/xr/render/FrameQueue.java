/*
 * Recycles frame objects through concurrent queues. submit takes a frame from pool, stamps and
 * renders it, and places it in done; reclaim returns every frame in pending and done to pool. The
 * pool starts with one frame, so reclaim must run between submits or later submits do nothing.
 */
package app.xr.render;

import com.evvirex.cloudlarkxrkit.render.NativeFFR;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameQueue {
    public final ConcurrentLinkedQueue<Frame> pool = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Frame> pending = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<Frame> done = new ConcurrentLinkedQueue<>();

    public static class Frame {
        public long timestamp = -1L;
        public FrameData data = new FrameData();
    }

    public FrameQueue() {
        for (int i = 0; i < 1; i++) {
            pool.add(new Frame());
        }
    }

    public void submit(long frameIndex, int texture, boolean oes, boolean multiView, boolean lowLatency, XrRenderer renderer, NativeFFR ffr) {
        Frame frame = pool.poll();
        // An empty pool skips the whole frame, including the native render call.
        if (frame == null) {
            return;
        }
        if (ffr != null) {
            ffr.render();
        }
        // The frame index is used as the frame's timestamp.
        frame.timestamp = frameIndex;
        frame.data.render(texture, oes, multiView, lowLatency, renderer);
        done.add(frame);
    }

    /**
     * Frames are copied back before the queues are cleared, so no frame is lost from the cycle.
     */
    public void reclaim() {
        pool.addAll(pending);
        pool.addAll(done);
        pending.clear();
        done.clear();
    }
}
