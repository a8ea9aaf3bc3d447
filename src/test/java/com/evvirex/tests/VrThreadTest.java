/*
 * Drives VrThread through the stub native side. The tests cover decoded frames forwarded with
 * their eye textures in separate-eye and multiview sessions, and direct mode lending one frame at
 * a time through renderNative and releaseTextureNative. They also cover forwarding that depends on
 * a registered receiver pointer, and the decoder's release on close. Each test builds a fresh
 * XrSystem over a reset LarkXr and destroys it afterwards, so no session, thread or recorded frame
 * carries over.
 */
package com.evvirex.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.vrcontexts.DecoderThread;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import larkxr.LarkXr;
import larkxr.ShadowSurfaceMediaCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VrThreadTest {
    private static final byte[] NAL = {0, 0, 0, 1, 0x65, 0x11};
    private XrSystem xrSystem;
    private VrThread vrThread;

    @Before
    public void setUp() {
        LarkXr.reset();
        xrSystem = new XrSystem();
        xrSystem.init(RuntimeEnvironment.getApplication());
        vrThread = LarkXr.vrThread;
    }

    @After
    public void tearDown() {
        xrSystem.onDestroy();
    }

    /**
     * Frame indices of the frames the native side received, in arrival order.
     */
    private long[] indices() {
        return LarkXr.frames.stream().mapToLong(frame -> frame[0]).toArray();
    }

    @Test
    public void decodedFramesReachTheNativeSideWithTheirEyeTextures() {
        LarkXr.openSession(1920, 1080, false, false, true, false);
        // A unit of a few KB, and a key frame larger than NalPool's buffers.
        LarkXr.sendFrame(new byte[2000], 1);
        LarkXr.sendFrame(new byte[150000], 2);
        assertArrayEquals(new long[]{1, 2}, indices());
        // decodedBytes shows both units reached the decoder whole, the 150000-byte one included.
        assertEquals(2000, (int) ShadowSurfaceMediaCodec.decodedBytes.get(1L));
        assertEquals(150000, (int) ShadowSurfaceMediaCodec.decodedBytes.get(2L));
        long[] frame = LarkXr.frames.get(1);
        // With multiview off each frame carries two distinct non-zero eye textures.
        assertTrue(frame[1] != 0 && frame[2] != 0);
        assertNotEquals(frame[1], frame[2]);
        LarkXr.closeSession();

        // closeSession leaves the recorded frames in place, so they are cleared before the second
        // session.
        LarkXr.frames.clear();
        // Multiview on: the single texture lands in slot 1 and slot 2 stays 0.
        LarkXr.openSession(1920, 1080, false, true, false, false);
        LarkXr.sendFrame(NAL, 3);
        assertArrayEquals(new long[]{3}, indices());
        assertNotEquals(0, LarkXr.frames.get(0)[1]);
        assertEquals(0, LarkXr.frames.get(0)[2]);
    }

    @Test
    public void directRenderHandsOutOneFrameAtATime() {
        // With directRender set, frames wait for renderNative instead of going to the native side,
        // which is why LarkXr.frames stays empty.
        LarkXr.openSession(1920, 1080, false, false, true, true);
        LarkXr.sendFrame(NAL, 5);
        StreamRenderTexture texture = vrThread.renderNative();
        assertEquals(5, texture.frameIndex);
        assertFalse(texture.isMulitView);
        assertTrue(texture.leftTexture != 0 && texture.rightTexture != 0);
        // While the native side holds the frame, frameQueue.pool has nothing left to render into.
        assertTrue(vrThread.frameQueue.pool.isEmpty());

        // No frame is free until the native side gives this one back: frame 6 is dropped.
        LarkXr.sendFrame(NAL, 6);
        assertNull(vrThread.renderNative());
        // Giving the frame back returns its slot to the pool, so frame 7 is rendered and handed
        // out.
        vrThread.releaseTextureNative();
        assertEquals(1, vrThread.frameQueue.pool.size());
        LarkXr.sendFrame(NAL, 7);
        assertEquals(7, vrThread.renderNative().frameIndex);
        assertTrue(LarkXr.frames.isEmpty());
    }

    @Test
    public void framesAreForwardedOnlyWhileANativePointerIsRegistered() {
        LarkXr.openSession(1920, 1080, false, false, true, false);
        // With no pointer registered, frame 1 is dropped rather than held back: after registering,
        // only frame 2 arrives.
        vrThread.unregisterNativeUdpPtr();
        LarkXr.sendFrame(NAL, 1);
        assertTrue(LarkXr.frames.isEmpty());
        vrThread.registerNativeUdpPtr(LarkXr.NATIVE_PTR);
        LarkXr.sendFrame(NAL, 2);
        assertArrayEquals(new long[]{2}, indices());
    }

    @Test
    public void closeReleasesTheDecoder() {
        LarkXr.openSession(1920, 1080, false, false, true, false);
        DecoderThread decoder = LarkXr.decoder;
        // Closing must call nativeOnDecdoerRelease exactly once, clear both references to the
        // decoder, end its thread and drop its codec.
        LarkXr.closeSession();
        assertEquals(1, LarkXr.decoderReleases);
        assertNull(LarkXr.decoder);
        assertNull(vrThread.decoder);
        assertFalse(decoder.isAlive());
        assertNull(decoder.codec);
    }
}
