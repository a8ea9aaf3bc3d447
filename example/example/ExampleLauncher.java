/*
 * Drives ExampleActivity under Robolectric from start to end: it fakes the device's model, memory,
 * battery and storage, builds the activity and prints the device facts and config held in LarkXr's
 * static fields. It then edits LarkXr.config, cycles the activity so onPause saves it, and
 * rebuilds it after LarkXr.reset to show the saved config arriving on the next init. Last, it runs
 * streaming sessions in callback, direct and direct multiview modes, then a loading-overlay
 * session. LarkXr's statics are shared by every step, so frames is cleared before each session and
 * the order of the steps matters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;

import app.xr.render.XrRenderer;

import com.evvirex.cloudlarkxrkit.XrSystem;

import larkxr.ImageServer;
import larkxr.LarkXr;
import larkxr.ShadowSurfaceMediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

/**
 * Runs the example under Robolectric and does the host's part: sets the device's values, drives
 * the activity's lifecycle and prints what the library reports and what the native stand-in
 * (stubs/larkxr) was handed. Run it with: mvn -B test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBuild.setModel("Pico Neo 2");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The long literals keep the shift from overflowing: 6 << 30 as an int would be
        // 6442450944, past 2^31 - 1, and would wrap.
        memory.totalMem = 6L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87);
        // 4 KiB blocks: 64 GiB internal storage with 16 GiB free, 128 GiB SD card with 96 GiB free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 4 << 20, 4 << 20);
        // Utils.getRomMemroy and getSDCardMemory read these two paths through StatFs, so the
        // registered stats are what the library reports.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32 << 20, 24 << 20, 24 << 20);

        // The render server's loading images, served from example/server.
        ImageServer server = new ImageServer(new File("example/server"));

        // setup() runs create, start and resume, so XrSystem.init and onResume have both run
        // before the report text is read.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println(controller.get().report.getText());
        printNative();

        // The monitoring timer reports memory and battery 1 s after init.
        LarkXr.waitFor(() -> LarkXr.totalMemory != 0);
        System.out.println("monitoring: memory " + LarkXr.totalMemory + " MiB total, " + LarkXr.availableMemory
                + " MiB available, battery " + LarkXr.batteryLevel + "%");

        // The native side changes the config, as its own settings do; onPause saves it.
        LarkXr.config.ipd = 0.063f;
        LarkXr.config.roomHeight = 1.6f;
        LarkXr.config.biteRate = 30;
        // Host and port come from the running ImageServer, so the saved address is only reachable
        // until server.close at the end.
        LarkXr.config.serverIp = server.host();
        LarkXr.config.serverPort = server.port();
        // The first pause is the one that saves the edited config; the activity resumes before the
        // full teardown on the next line.
        controller.pause().resume();
        controller.pause().stop().destroy();
        System.out.println("destroyed; the config that onPause saved reaches the native side on the next init:");
        // Clears LarkXr's statics so the printout after the second setup reflects only that init.
        LarkXr.reset();
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        printNative();

        // The native side streams: frames come back through nativeOnFrame, or are pulled in
        // direct mode.
        stream(false, false, 1);
        stream(true, false, 4);
        stream(true, true, 7);
        overlay();
        controller.pause().stop().destroy();
        server.close();
    }

    /**
     * The only session opened with the third flag true; it waits for the overlay's logo and footer
     * textures, then sends 200 small frames and samples the overlay's frame count and fade alpha.
     */
    static void overlay() {
        XrSystem.setLoadingCenterScale(0.5f);
        XrSystem.setLoadingFooterScale(0.8f);
        LarkXr.frames.clear();
        LarkXr.openSession(1920, 1080, true, false, true, false);
        XrRenderer overlay = LarkXr.vrThread.renderContext;
        LarkXr.waitFor(() -> overlay.logoTexture != 0 && overlay.footerTexture != 0);
        LarkXr.runLoopers(Duration.ZERO);
        // Entries 0 and 5 of a column-major 4x4 matrix are its x and y scale, so they print the
        // quads' width and height in the world.
        System.out.println("overlay: background texture " + overlay.bgTexture
                + "; logo texture " + overlay.logoTexture + ", " + overlay.logoWidth + "x" + overlay.logoHeight
                + " px, " + overlay.logoMatrix[0] + " x " + overlay.logoMatrix[5] + " in the world"
                + "; footer texture " + overlay.footerTexture + ", " + overlay.footerWidth + "x" + overlay.footerHeight
                + " px, " + overlay.footerMatrix[0] + " x " + overlay.footerMatrix[5] + " in the world");
        for (long index = 1; index <= 200; index++) {
            LarkXr.sendFrame(new byte[2000], index);
            // Prints at frames 25, 50 and so on up to 200, eight samples in all.
            if (index % 25 == 0) {
                System.out.println("  after frame " + index + ": overlay frame " + overlay.frameCount
                        + ", alpha " + overlay.getFadeAlpha());
            }
        }
        // draw(true) is called once more after the frames, for the left eye, to print its result.
        System.out.println("  frames back " + LarkXr.frames.size() + ", draw now returns " + overlay.draw(true));
        LarkXr.closeSession();
    }

    /**
     * Sends three units with consecutive indices from firstIndex; in direct mode each send is
     * followed by pullFrame. It then prints each frame that came back with its decoded byte count
     * and two texture ids, and after close the decoder release count.
     */
    static void stream(boolean directRender, boolean multiView, long firstIndex) {
        // frames is shared static state; clearing it keeps the print loop to this session's
        // frames.
        LarkXr.frames.clear();
        LarkXr.openSession(1920, 1080, false, multiView, true, directRender);
        System.out.println("session: direct " + directRender + ", multiview " + multiView + ", decoder " + LarkXr.decoder.getName());
        // Units of a real stream's sizes: a key frame, then two smaller frames.
        int[] sizes = {150000, 2000, 2000};
        for (int i = 0; i < sizes.length; i++) {
            LarkXr.sendFrame(new byte[sizes[i]], firstIndex + i);
            if (directRender) {
                LarkXr.pullFrame();
            }
        }
        // Each entry holds the frame index then two textures; the index keys decodedBytes.
        for (long[] frame : LarkXr.frames) {
            System.out.println("  frame " + frame[0] + ": " + ShadowSurfaceMediaCodec.decodedBytes.get(frame[0])
                    + " bytes, textures " + frame[1] + ", " + frame[2]);
        }
        LarkXr.closeSession();
        System.out.println("session closed: decoder released " + LarkXr.decoderReleases + " time(s)");
    }

    /**
     * Called after each setup, so the second call shows the config read back from the cache by the
     * new init.
     */
    static void printNative() {
        System.out.println("native stand-in: device " + LarkXr.deviceName + ", platform " + LarkXr.platformType
                + ", sdk " + LarkXr.sdkType + ", id " + LarkXr.macAddress
                + ", ROM " + LarkXr.romUsedMemory + "/" + LarkXr.romTotalMemory + " MiB used"
                + ", SD " + LarkXr.sdCardUsedMemory + "/" + LarkXr.sdCardTotalMemory + " MiB used"
                + ", battery " + LarkXr.batteryLevel + "%, " + LarkXr.systemInfo);
        System.out.println("native stand-in config: ipd " + LarkXr.config.ipd + ", room height " + LarkXr.config.roomHeight
                + ", bit rate " + LarkXr.config.biteRate + ", server " + LarkXr.config.serverIp + ":" + LarkXr.config.serverPort);
    }
}
