/*
 * Tests the loading overlay drawn over the first streamed frames. ImageFetcher loads the logo and
 * footer from the configured server and must report exactly one outcome per load. XrRenderer sizes
 * their quads from the bitmaps and the loading scales, fades over 200 frames, and builds the
 * projection, eye and texture-flip matrices. The session test runs the whole path from
 * XrSystem.init through the stub native side, with ImageServer serving example/server. XrSystem's
 * loading scales are static, so setUp puts them back before each test.
 */
package com.evvirex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import app.xr.render.FovAngles;
import app.xr.render.ImageFetcher;
import app.xr.render.RenderInfo;
import app.xr.render.XrRenderer;

import com.evvirex.cloudlarkxrkit.XrSystem;

import larkxr.ImageServer;
import larkxr.LarkXr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Folder served by ImageServer, resolved against the working directory; the tests expect
     * ImageFetcher.LOGO_PATH there to load as a 400x100 image and a footer 300 wide.
     */
    private static final File SERVED = new File("example/server");

    @Before
    public void setUp() {
        LarkXr.reset();
        XrSystem.setLoadingCenterScale(0.4f);
        XrSystem.setLoadingFooterScale(1.0f);
    }

    /**
     * Every half-angle of both eyes is 45 degrees, so each tangent is 1: the projection's scale
     * terms [0] and [5] come out as 1 and its off-centre terms [8] and [9] as 0.
     */
    private static RenderInfo renderInfo() {
        RenderInfo info = new RenderInfo();
        info.width = 1920;
        info.height = 1080;
        for (FovAngles fov : new FovAngles[]{info.fovLeft, info.fovRight}) {
            fov.left = fov.right = fov.up = fov.down = 45;
        }
        return info;
    }

    /**
     * Runs one load and returns each callback it produced as text, in a list the executor's thread
     * can append to while the test reads it.
     */
    private static List<String> fetch(String path) throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        new ImageFetcher(path).load(new ImageFetcher.LoadListener() {
            @Override
            public void onLoaded(Bitmap bmp) {
                outcomes.add("loaded " + bmp.getWidth() + "x" + bmp.getHeight());
            }

            @Override
            public void onFailed(String error) {
                outcomes.add("failed " + error);
            }
        });
        // The empty task is submitted after load and waited on, so the outcomes are read only
        // after the executor has run it.
        ImageFetcher.EXECUTOR.submit(() -> { }).get();
        return outcomes;
    }

    @Test
    public void imageFetcherReportsEachOutcomeOnce() throws Exception {
        try (ImageServer server = new ImageServer(SERVED)) {
            XrSystem.getConfig().serverIp = server.host();
            XrSystem.getConfig().serverPort = server.port();
            // The served file gives one loaded outcome; a path the server lacks gets a 404 and
            // exactly one failure naming that status.
            assertEquals(List.of("loaded 400x100"), fetch(ImageFetcher.LOGO_PATH));
            assertEquals(List.of("failed Request Failed.404"), fetch("/images/none.png"));
        }
        // Binding and then closing a loopback socket leaves a port with no listener; serverIp
        // still holds the loopback host from the server above, so the fetch fails on connecting
        // and must still report only once.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            XrSystem.getConfig().serverPort = closed.getLocalPort();
        }
        List<String> outcomes = fetch(ImageFetcher.LOGO_PATH);
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("failed"));
    }

    @Test
    public void overlayShowsTheServedImagesOverTheFirstFrames() throws Exception {
        XrSystem xrSystem = new XrSystem();
        // init registers this XrSystem and its VrThread with the stub native side; onDestroy in
        // the finally block stops its threads even when an assertion fails.
        xrSystem.init(RuntimeEnvironment.getApplication());
        try (ImageServer server = new ImageServer(SERVED)) {
            LarkXr.config.serverIp = server.host();
            LarkXr.config.serverPort = server.port();
            xrSystem.saveConfig();
            // With centre scale 0.5 the 400x100 logo gets height term 0.5 and width term 0.5 × 4 =
            // 2.0; the footer terms 0.48 and 0.096 keep a 5:1 shape.
            XrSystem.setLoadingCenterScale(0.5f);
            XrSystem.setLoadingFooterScale(0.8f);
            LarkXr.openSession(1920, 1080, true, false, true, false);
            XrRenderer overlay = xrSystem.vrThread.renderContext;
            // The images arrive on another thread, so this polls in real time for both textures;
            // runLoopers with a zero duration then runs what the main and render loopers already
            // hold without moving their clocks.
            LarkXr.waitFor(() -> overlay.logoTexture != 0 && overlay.footerTexture != 0);
            LarkXr.runLoopers(Duration.ZERO);

            assertNotEquals(0, overlay.bgTexture);
            assertEquals(400, overlay.logoWidth);
            assertEquals(2.0f, overlay.logoMatrix[0], 1e-6);
            assertEquals(0.5f, overlay.logoMatrix[5], 1e-6);
            assertEquals(300, overlay.footerWidth);
            assertEquals(0.48f, overlay.footerMatrix[0], 1e-6);
            assertEquals(0.096f, overlay.footerMatrix[5], 1e-6);

            // The head moved 1 m to the right for frame 1: the view follows it.
            LarkXr.headPose = new float[]{1, 0, 0, 0, 0, 0, 1};
            LarkXr.sendFrame(new byte[]{0, 0, 0, 1, 0x65}, 1);
            assertEquals(1, overlay.frameCount);
            // Frame 1's recorded pose puts the head at x = 1, so the left view's translation is
            // the eye's -0.032 minus the head's 1, giving -1.032; one entry in LarkXr.frames shows
            // the frame was still forwarded under the overlay.
            assertEquals(-1.032f, overlay.viewLeft[12], 1e-6);
            assertEquals(1, LarkXr.frames.size());
        } finally {
            xrSystem.onDestroy();
        }
    }

    @Test
    public void scalesOutOfRangeFallBack() {
        // Neither value is applied: the logo terms 1.2 and 0.4 keep the 300x100 bitmap's 3:1
        // shape, and the footer terms 0.48 and 0.12 keep the 400x100 bitmap's 4:1 shape.
        XrSystem.setLoadingCenterScale(5.0f);
        XrSystem.setLoadingFooterScale(0.2f);
        // No session here: the bitmaps are set by hand and initTextures is called directly.
        XrRenderer overlay = new XrRenderer(false, renderInfo(), () -> { });
        overlay.logoBitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        overlay.footerBitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        overlay.initTextures();
        assertEquals(1.2f, overlay.logoMatrix[0], 1e-6);
        assertEquals(0.4f, overlay.logoMatrix[5], 1e-6);
        assertEquals(0.48f, overlay.footerMatrix[0], 1e-6);
        assertEquals(0.12f, overlay.footerMatrix[5], 1e-6);
    }

    @Test
    public void fadeRisesThenFallsOverTwoHundredFrames() {
        XrRenderer overlay = new XrRenderer(false, renderInfo(), () -> { });
        overlay.frameCount = 50;
        assertEquals(0.5f, overlay.getFadeAlpha(), 1e-6);
        overlay.frameCount = 100;
        assertEquals(1.0f, overlay.getFadeAlpha(), 1e-6);
        overlay.frameCount = 199;
        assertTrue(overlay.draw(true));
        assertEquals(0.0f, overlay.getFadeAlpha(), 1e-6);
        assertFalse(overlay.draw(true));
    }

    @Test
    public void projectionEyesAndFlip() {
        XrRenderer overlay = new XrRenderer(true, renderInfo(), () -> { });
        float[] projection = overlay.buildProjection(renderInfo().fovLeft);
        assertEquals(1.0f, projection[0], 1e-6);
        assertEquals(1.0f, projection[5], 1e-6);
        assertEquals(0.0f, projection[8], 1e-6);
        assertEquals(0.0f, projection[9], 1e-6);

        // The two eyes' views are shifted along x by 0.032 in opposite directions.
        assertEquals(-0.032f, overlay.viewLeft[12], 1e-6);
        assertEquals(0.032f, overlay.viewRight[12], 1e-6);

        // texMatrix flips the vertical texture coordinate and leaves x alone: (0.3, 0.25) maps to
        // (0.3, 1 − 0.25 = 0.75).
        float[] flipped = new float[4];
        Matrix.multiplyMV(flipped, 0, overlay.texMatrix, 0, new float[]{0.3f, 0.25f, 0, 1}, 0);
        assertEquals(0.3f, flipped[0], 1e-6);
        assertEquals(0.75f, flipped[1], 1e-6);
    }
}
