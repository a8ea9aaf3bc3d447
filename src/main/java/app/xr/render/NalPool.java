/*
 * Preallocates 100 NAL buffers of 100000 bytes and hands them out from free; used holds buffers
 * waiting to go back, one by recycle or all by releaseAll.
 */
package app.xr.render;

import com.evvirex.cloudlarkxrkit.vrcontexts.NAL;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NalPool {

    public final ConcurrentLinkedQueue<NAL> free = new ConcurrentLinkedQueue<>();
    public final ConcurrentLinkedQueue<NAL> used = new ConcurrentLinkedQueue<>();

    public NalPool() {
        for (int i = 0; i < 100; i++) {
            NAL nal = new NAL();
            nal.buf = new byte[100000];
            free.add(nal);
        }
    }

    public synchronized NAL obtain(int length) {
        NAL nal = free.poll();
        // Returns null once every pooled buffer is out; a buffer shorter than the request is
        // replaced by one of exactly that length.
        if (nal == null) return null;
        if (nal.buf.length < length) {
            nal.buf = new byte[length];
        }
        nal.length = length;
        return nal;
    }

    public synchronized void recycle() {
        NAL nal = used.remove();
        free.add(nal);
    }

    public synchronized void releaseAll() {
        free.addAll(used);
        used.clear();
    }
}
