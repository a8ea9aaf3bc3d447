/*
 * Checks NalPool's lending cycle: obtain sizes a buffer to the request, obtain gives null once
 * used holds 100 buffers, recycle puts the large buffer at the head of free, and releaseAll moves
 * every buffer into free.
 */
package com.evvirex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.xr.render.NalPool;

import com.evvirex.cloudlarkxrkit.vrcontexts.NAL;

import org.junit.Test;

public class NalPoolTest {
    @Test
    public void buffersAreLentGrownAndGivenBack() {
        NalPool pool = new NalPool();
        NAL large = pool.obtain(150000);
        assertEquals(150000, large.buf.length);
        assertEquals(150000, large.length);
        pool.used.add(large);
        for (int i = 1; i < 100; i++) {
            pool.used.add(pool.obtain(10));
        }
        // One large buffer plus 99 small ones are now in used.
        assertNull(pool.obtain(10));

        pool.recycle();
        assertSame(large, pool.free.peek());
        pool.releaseAll();
        assertEquals(100, pool.free.size());
        assertEquals(0, pool.used.size());
    }
}
