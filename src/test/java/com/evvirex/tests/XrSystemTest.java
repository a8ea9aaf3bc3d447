/*
 * Tests XrSystem.init and its life cycle against the stub native side. The tests cover headset
 * detection from Build.MODEL, the MAC address fallback, storage and memory figures in MiB, the
 * loading assets and the text report. They also cover the monitoring timer across pause, resume
 * and destroy, and a saved config coming back on the next init. Each test resets LarkXr and the
 * static loading bitmaps, since a background that is already set changes what init loads.
 */
package com.evvirex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.UniqueIDUtils;
import com.evvirex.cloudlarkxrkit.XrSystem;

import larkxr.LarkXr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class XrSystemTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        LarkXr.reset();
        XrSystem.bgBitmap = null;
        XrSystem.logoBitmap = null;
    }

    /**
     * The model is set before init because init reads it to choose the platform and SDK.
     */
    private XrSystem init(String model, String macAddress) {
        ShadowBuild.setModel(model);
        XrSystem xrSystem = new XrSystem();
        xrSystem.init(context, macAddress);
        return xrSystem;
    }

    @Test
    public void initDetectsTheHeadsetAndRegistersWithTheNativeSide() {
        // No MAC address given: init falls back to UniqueIDUtils.getUniqueID and hands the same
        // value to the native side.
        XrSystem neo2 = init("Pico Neo 2", null);
        assertEquals(XrSystem.PLATFORM_PICO_NEO_2, neo2.platFormType);
        assertEquals(XrSystem.SDK_PICO, neo2.headSetSdkVersion);
        assertEquals(UniqueIDUtils.getUniqueID(context), neo2.macAddress);
        assertEquals(XrSystem.PLATFORM_PICO_NEO_2, LarkXr.platformType);
        assertEquals(neo2.macAddress, LarkXr.macAddress);
        assertSame(neo2, LarkXr.xrSystem);
        assertSame(neo2.vrThread, LarkXr.vrThread);
        assertTrue(neo2.inited);

        // A given address is kept as it is.
        assertEquals("aa:bb:cc:dd:ee:ff", init("Pico Neo 2", "aa:bb:cc:dd:ee:ff").macAddress);

        // A model not detected as a headset gives the general platform with the Cardboard SDK.
        XrSystem other = init("Pixel 8", "");
        assertEquals(XrSystem.PLATFORM_GENERAL_WAVE, other.platFormType);
        assertEquals(XrSystem.SDK_GOOGLE_CARDBOARD, other.headSetSdkVersion);
        assertFalse(other.macAddress.equals(neo2.macAddress));
    }

    @Test
    public void initHandsStorageInMiBToTheNativeSide() {
        // 4 KiB blocks: 64 GiB with 16 GiB available, 128 GiB with 96 GiB available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 16 << 20, 4 << 20, 4 << 20);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32 << 20, 24 << 20, 24 << 20);
        XrSystem xrSystem = init("Oculus Quest", null);
        // Totals are blocks × 4 KiB in MiB, and used is total minus available: 16 Mi blocks give
        // 65536, minus 4 Mi available (16384) gives 49152; externally 32 Mi give 131072, minus 24
        // Mi (98304) gives 32768.
        assertEquals(65536, LarkXr.romTotalMemory);
        assertEquals(49152, LarkXr.romUsedMemory);
        assertEquals(131072, LarkXr.sdCardTotalMemory);
        assertEquals(32768, LarkXr.sdCardUsedMemory);
        assertEquals(65536, xrSystem.romTotalMemory);
    }

    @Test
    public void initLoadsTheLoadingAssetsUnlessABackgroundWasSet() {
        // The first init loads the default background, 64 wide, and logo, 300 wide.
        init("Pixel 8", null);
        assertEquals(64, XrSystem.getBgBitmap().getWidth());
        assertEquals(300, XrSystem.getLogoBitmap().getWidth());

        XrSystem.logoBitmap = null;
        Bitmap background = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // With a background already set and the logo cleared, init keeps that background and loads
        // no logo.
        XrSystem.setLoadingBgBitmap(background);
        init("Pixel 8", null);
        assertSame(background, XrSystem.getBgBitmap());
        assertNull(XrSystem.getLogoBitmap());
    }

    @Test
    public void stringReportsTheDetectedSystem() {
        String report = init("Pico Neo 2", "aa:bb").string();
        // The report labels platform, headset SDK, device name and MAC address in Chinese; Pico
        // Neo 3 is not detected, so its report carries the unknown-platform text.
        assertTrue(report, report.contains("平台类型: PICO NEO 2"));
        assertTrue(report, report.contains("头盔 SDK 类型：PICO SDK"));
        assertTrue(report, report.contains("设备名称：Pico Neo 2"));
        assertTrue(report, report.contains("Mac地址:aa:bb"));
        assertTrue(init("Pico Neo 3", null).string().contains("未知平台"));
    }

    @Test
    public void monitoringReportsUntilPausedAndResumes() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 8 GiB total and 3 GiB available are reported in MiB as 8192 and 3072; the battery level
        // is there as soon as init returns, but memory comes from the timer, so the test waits for
        // it.
        memory.totalMem = 8L << 30;
        memory.availMem = 3L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        XrSystem xrSystem = init("Pixel 8", null);
        assertEquals(64, LarkXr.batteryLevel);
        LarkXr.waitFor(() -> LarkXr.totalMemory != 0);
        assertEquals(8192, LarkXr.totalMemory);
        assertEquals(3072, LarkXr.availableMemory);

        LarkXr.config.biteRate = 40;
        // onPause stops the timer and writes the config to the cache, which is why the bitrate set
        // just before reads back as 40.
        xrSystem.onPause();
        assertNull(xrSystem.timer);
        assertEquals(40, Config.readFromCache(context).biteRate);
        xrSystem.onResume();
        assertNotNull(xrSystem.timer);

        // onDestroy stops the timer again and ends the VrThread's handler thread within 2 s.
        xrSystem.onDestroy();
        assertNull(xrSystem.timer);
        xrSystem.vrThread.handlerThread.join(2000);
        assertFalse(xrSystem.vrThread.handlerThread.isAlive());
    }

    @Test
    public void aSavedConfigIsWhatTheNextInitHandsToTheNativeSide() {
        // Port 0 is the default; after saveConfig XrSystem.getConfig shows the change, and once
        // LarkXr.reset wipes the native copy, a new init brings back all four saved fields from
        // the cache.
        XrSystem first = init("Pixel 8", null);
        assertEquals(0, LarkXr.config.serverPort);
        LarkXr.config.serverIp = "127.0.0.1";
        LarkXr.config.serverPort = 8181;
        LarkXr.config.ipd = 0.063f;
        LarkXr.config.useFovRendering = true;
        first.saveConfig();
        assertEquals(8181, XrSystem.getConfig().serverPort);

        LarkXr.reset();
        init("Pixel 8", null);
        assertEquals("127.0.0.1", LarkXr.config.serverIp);
        assertEquals(8181, LarkXr.config.serverPort);
        assertEquals(0.063f, LarkXr.config.ipd, 0);
        assertTrue(LarkXr.config.useFovRendering);
    }
}
