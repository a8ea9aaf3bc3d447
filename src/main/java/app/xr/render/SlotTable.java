/*
 * Shares 4096 atomically updated long values, all starting at zero.
 */
package app.xr.render;

import java.util.concurrent.atomic.AtomicLongArray;

public class SlotTable {
    public final AtomicLongArray slots = new AtomicLongArray(4096);
}
