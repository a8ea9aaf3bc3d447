/*
 * Holds the device and runtime state of the XR client and connects it to the lark_xr native
 * library. init(Context) classifies the headset from its device name, chooses an identifier,
 * gathers storage figures in MiB, loads the cached Config and passes all of it to native code,
 * then registers helper objects and starts a monitoring timer. The timer thread sends memory and
 * battery readings to native code every five seconds until onPause or onDestroy cancels it, and
 * onResume starts it again. Loading-screen bitmaps, scales and the current Config are static, so
 * every instance shares them. saveConfig reads the Config back from native code and caches it on
 * pause and destroy.
 */
package com.evvirex.cloudlarkxrkit;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.util.Log;

import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class XrSystem {
    /**
     * Tag used by every log call in this class; it is a mutable static, so changing it affects all
     * instances.
     */
    public static String logTag = "XrSystem";

    /**
     * Headset SDK codes stored in headSetSdkVersion and turned into text by getSdkVersionString.
     */
    public static final int SDK_HTC_WAVE = 0;
    public static final int SDK_OCULUS = 1;
    public static final int SDK_PICO = 2;
    public static final int SDK_GOOGLE_CARDBOARD = 1000;

    /**
     * Platform codes stored in platFormType; init assigns only some of them, and any code without
     * a case in getPlatformTypeString is shown as the unknown-platform text.
     */
    public static final int PLATFORM_HTC_FOCUS = 0;
    public static final int PLATFORM_HTC_FOCUS_PLUS = 1;
    public static final int PLATFORM_PICO_NEO = 2;
    public static final int PLATFORM_PICO_NEO_2 = 3;
    public static final int PLATFORM_PICO_NEO_3 = 4;
    public static final int PLATFORM_PICO_G2 = 5;
    public static final int PLATFORM_PICO_G2_4k = 6;
    public static final int PLATFORM_PICO_GOBLIN = 7;
    public static final int PLATFORM_DPVR_P1 = 8;
    public static final int PLATFORM_Oculus_Quest = 9;
    public static final int PLATFORM_Oculus_Quest_2 = 10;
    public static final int PLATFORM_GENERAL_WAVE = 1000;

    /**
     * init compares these names to Utils.getDeviceName() with an exact, case-sensitive equals.
     */
    public static final String PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS = "HTC Vive Focus Plus";
    public static final String PLATFORM_DEVICE_NAME_OCULUSE_QUEST = "Oculus Quest";
    public static final String PLATFORM_DEVICE_NAME_PICO_G2 = "Pico G2";
    public static final String PLATFORM_DEVICE_NAME_PICO_G2_4K = "Pico G2 4K";
    public static final String PLATFORM_DEVICE_NAME_PICO_GOBLIN = "Pico Goblin";
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO = "Pico Neo";
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO_2 = "Pico Neo 2";
    public static final String PLATFORM_DEVICE_NAME_PICO_NEO_3 = "Pico Neo 3";

    /**
     * System type codes; init always resets sysType to VRSYS_TTYPE_ANDROID_VR_HEADSET.
     */
    public static final int VRSYS_TTYPE_ANDROID_VR_HEADSET = 0;
    public static final int VRSYS_MOBILE = 1;
    public static final int VRSYS_OTHER = 2;


    /**
     * Shared loading-screen images; init fills them from assets only while bgBitmap is still null,
     * so a bitmap set through setLoadingBgBitmap before init is kept.
     */
    public static Bitmap bgBitmap = null;
    public static Bitmap logoBitmap = null;

    /**
     * Shared current settings, replaced by the cached Config in init and by the natively read
     * Config in saveConfig.
     */
    public static Config config = new Config();
    public static Bitmap getBgBitmap() {
        return bgBitmap;
    }

    /**
     * Loading-screen scale defaults; the setters store any float without a range check.
     */
    public static float loadingCenterScale = 0.4f;

    public static float getLoadingCenterScale() {
        return loadingCenterScale;
    }

    public static float loadingFooterScale = 1.0f;

    public static float getLoadingFooterScale() {
        return loadingFooterScale;
    }

    public static Bitmap getLogoBitmap() {
        return logoBitmap;
    }

    public static Config getConfig() {
        return config;
    }

    public static void setLoadingBgBitmap(Bitmap bitmap) {
        XrSystem.bgBitmap = bitmap;
    }

    public static void setLoadingCenterScale(float centerScale) {
        XrSystem.loadingCenterScale = centerScale;
    }

    public static void setLoadingFooterScale(float footerScale) {
        XrSystem.loadingFooterScale = footerScale;
    }

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("lark_xr");
    }

    public Context context;
    /**
     * Set true near the end of init, after the storage figures are computed and before the cached
     * Config is loaded.
     */
    public boolean inited = false;
    public int sysType = VRSYS_TTYPE_ANDROID_VR_HEADSET;
    public int platFormType = PLATFORM_GENERAL_WAVE;
    public int headSetSdkVersion = SDK_GOOGLE_CARDBOARD;
    public String deviceName = "";
    public String macAddress = "";
    public String sdkVersion = "";
    public String serverVersion = "";

    /**
     * Storage figures in MiB, computed in init by shifting byte counts right by 20 bits.
     */
    public long romTotalMemory = 0;
    public long romUsedMemory = 0;
    public long sdCardTotalMemory = 0;
    public long sdCardUsedMemory = 0;

    /**
     * Builds a multi-line summary from the three lookup methods and the string fields; init logs
     * it once setup is done.
     */
    public String string() {
        return String.format("VR 系统信息:\r\n系统类型:%s\r\n平台类型: %s\r\n头盔 SDK 类型：%s\r\n设备名称：%s\r\nMac地址:%s\r\nSdkVersion: %s\r\n支持的服务端版本：%s\r\n",
                getSysTypeString(sysType), getPlatformTypeString(platFormType), getSdkVersionString(headSetSdkVersion), deviceName, macAddress, sdkVersion, serverVersion);
    }

    /**
     * Maps a system type code to a label and falls back to the unknown-system text for any other
     * value.
     */
    public String getSysTypeString(int sysType) {
        switch (sysType) {
            case VRSYS_TTYPE_ANDROID_VR_HEADSET:
                return "一体机";
            case VRSYS_MOBILE:
                return "手机";
            case VRSYS_OTHER:
                return "其他";
            default:
                break;
        }
        return "未知系统";
    }

    /**
     * Switches on a platform code and returns the unknown-platform text when no case matches.
     */
    public String getPlatformTypeString(int platformType) {
        switch (platformType) {
            case PLATFORM_HTC_FOCUS:
                return "HTC FOCUS";
            case PLATFORM_HTC_FOCUS_PLUS:
                return "FOCUS PLUS";
            case PLATFORM_PICO_NEO:
                return "PICO NEO";
            case PLATFORM_PICO_NEO_2:
                return "PICO NEO 2";
            case PLATFORM_PICO_G2_4k:
                return "PICO G2 4k";
            case PLATFORM_GENERAL_WAVE:
                return "GENERAL WAVE";
            case PLATFORM_DPVR_P1:
                return "DPVR P1";
            default:
                break;
        }
        return "未知平台";
    }

    /**
     * Same lookup pattern for SDK codes; any unlisted value gives the unknown-SDK text.
     */
    public String getSdkVersionString(int sdkVersion) {
        switch (sdkVersion) {
            case SDK_HTC_WAVE:
                return "HTC WAVE SDK";
            case SDK_OCULUS:
                return "OCULUS SDK";
            case SDK_PICO:
                return "PICO SDK";
            case SDK_GOOGLE_CARDBOARD:
                return "GOOGLE CARDBOARD";
            default:

                break;
        }
        return "未知 SDK";
    }

    public static native void nativeInitSystemInfo(String osName, String sdkVersion, String osVersion, String deviceProduct);

    /**
     * Passes a null MAC address, so the identifier is chosen automatically from the detected
     * platform.
     */
    public void init(Context context) {
        init(context, null);
    }

    public void init(Context context, String macAddress) {

        this.context = context;
        // These three fields are reset on every call, so calling init again runs detection from
        // the defaults.
        sysType = XrSystem.VRSYS_TTYPE_ANDROID_VR_HEADSET;
        platFormType = XrSystem.PLATFORM_GENERAL_WAVE;
        headSetSdkVersion = XrSystem.SDK_GOOGLE_CARDBOARD;
        deviceName = Utils.getDeviceName();
        Log.v(logTag, "device name " + deviceName
                + " MANUFACTURER " + android.os.Build.MANUFACTURER
                + "\r\n MODEL " + android.os.Build.MODEL
                + "\r\n BRAND " + android.os.Build.BRAND
                + "\r\n BOARD " + android.os.Build.BOARD
                + "\r\n DEVICE " + android.os.Build.DEVICE
                + "\r\n USER " + android.os.Build.USER
                + "\r\n ID " + android.os.Build.ID
                + "\r\n DISPLAY " + android.os.Build.DISPLAY
                + "\r\n BOOTLOADER " + android.os.Build.BOOTLOADER
                + "\r\n PRODUCT " + android.os.Build.PRODUCT
                + "\r\n HOST " + android.os.Build.HOST
                + "\r\n TAGS " + android.os.Build.TAGS
                + "\r\n FINGERPRINT " + android.os.Build.FINGERPRINT
                + "\r\n HARDWARE " + android.os.Build.HARDWARE);
        // Only these exact names change the defaults; any other name keeps PLATFORM_GENERAL_WAVE
        // and SDK_GOOGLE_CARDBOARD. Detection must run before the identifier step, which branches
        // on platFormType.
        if (this.deviceName.equals(PLATFORM_DEVICE_NAME_HTC_FOCUS_PLUS)) {
            this.platFormType = PLATFORM_HTC_FOCUS_PLUS;
            this.headSetSdkVersion = SDK_HTC_WAVE;
        } else if (this.deviceName.equals(PLATFORM_DEVICE_NAME_PICO_G2_4K)) {
            this.platFormType = PLATFORM_PICO_G2_4k;
            this.headSetSdkVersion = SDK_HTC_WAVE;
        } else if (this.deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO)) {
            this.platFormType = PLATFORM_PICO_NEO;
            this.headSetSdkVersion = SDK_PICO;
        } else if (this.deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_2)) {
            this.platFormType = PLATFORM_PICO_NEO_2;
            this.headSetSdkVersion = SDK_PICO;
        } else if (this.deviceName.equals(PLATFORM_DEVICE_NAME_PICO_NEO_3)) {
            this.platFormType = PLATFORM_PICO_NEO_3;
            this.headSetSdkVersion = SDK_PICO;
        } else if (this.deviceName.equals(PLATFORM_DEVICE_NAME_OCULUSE_QUEST)) {
            this.platFormType = PLATFORM_Oculus_Quest;
            this.headSetSdkVersion = SDK_OCULUS;
        }


        // A non-empty caller-supplied address wins. Otherwise Pico Neo 2 and Neo 3 use
        // UniqueIDUtils.getUniqueID and every other platform uses Utils.getLocalMacAddress.
        if (null != macAddress && !macAddress.isEmpty()) {
            this.macAddress = macAddress;
        } else {
            if (platFormType != XrSystem.PLATFORM_PICO_NEO_2 && platFormType != XrSystem.PLATFORM_PICO_NEO_3) {
                this.macAddress = Utils.getLocalMacAddress(context);
            } else {
                this.macAddress = UniqueIDUtils.getUniqueID(context);
            }
        }

        this.sdkVersion = "3.2.2.0";
        this.serverVersion = Utils.getSupportedCloudLarkServerVersion();

        Utils.getTotalInternalMemorySize();

        long[] memory = Utils.getRomMemroy();
        long[] sdCardMemory = Utils.getSDCardMemory();
        // Each pair of shifts divides by 1024 twice, giving MiB. Example: memory = {68719476736,
        // 21474836480} gives a total of 65536 and a used figure of 65536 - 20480 = 45056.
        this.romTotalMemory = memory[0] >> 10 >> 10;
        this.romUsedMemory = this.romTotalMemory - (memory[1] >> 10 >> 10);
        this.sdCardTotalMemory = sdCardMemory[0] >> 10 >> 10;
        this.sdCardUsedMemory = this.sdCardTotalMemory - (sdCardMemory[1] >> 10 >> 10);
        this.inited = true;

        Log.d(logTag, this.string());
        // The cached Config goes to native code and becomes the shared config before initNative
        // receives the device fields.
        Config config_cache = Config.readFromCache(context);
        Log.d(logTag, "config cache ipd " + config_cache.ipd + " roomheight " + config_cache.roomHeight + " coderate " + config_cache.biteRate + " path " + context.getFilesDir().getAbsolutePath() + " use fov rendering" + config_cache.useFovRendering);
        nativeSetConfig(config_cache);
        this.config = config_cache;
        // The app's internal files directory is passed as an absolute path string along with the
        // values gathered above.
        initNative(sysType, platFormType, headSetSdkVersion, deviceName, this.macAddress, sdkVersion, serverVersion, romTotalMemory, romUsedMemory, sdCardTotalMemory, sdCardUsedMemory, context.getFilesDir().getAbsolutePath());
        // A new VrThread is created on each init; onDestroy quits the one held here.
        vrThread = new VrThread();
        nativeRegistJavaObject(new EglUtils(), new SurfaceViewWraper(), vrThread, this);

        // BATTERY_PROPERTY_CAPACITY is the remaining charge as an integer percentage. It is sent
        // once here, and the timer resends it afterwards.
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        nativeSetSystemBatteryLevel(battery);
        Log.d(logTag, "current battery level " + battery);

        if (null == bgBitmap) {
            try (InputStream bgStream = context.getAssets().open("textures/bg.jpg")) {
                bgBitmap = BitmapFactory.decodeStream(bgStream);

                Log.d(logTag, "bit map decode stream success " + bgBitmap.getWidth() + " " + bgBitmap.getHeight());
                // The logo is decoded only inside the background block, so it is skipped if
                // opening the background asset throws or if bgBitmap was set beforehand.
                try (InputStream logoStream = context.getAssets().open("textures/web_client_loading_img_2.png")) {
                    logoBitmap = BitmapFactory.decodeStream(logoStream);
                }

            } catch (IOException e) {
                // An asset IOException is logged and swallowed, so init goes on to the native
                // system info and the timer.
                Log.d(logTag, "bit map decode stream failed " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        // Sends the OS name, this class's SDK version string, the Android release and the
        // manufacturer-plus-model string.
        nativeInitSystemInfo("Android", sdkVersion, "Android " + android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        startMonitoring();
        Log.d(logTag, "xrsystem init finished");
    }

    public final native void nativeRegistJavaObject(EglUtils eglUtils, SurfaceViewWraper svw, VrThread vrThread, XrSystem xrSystem);

    public final native void nativeSetSystemBatteryLevel(int level);

    public final native void nativeSetConfig(Config config);

    public final native void nativeReadConfig(Config config);

    public final native void nativeSetDeviceMemoryInfo(long totalMemory, long availableMemory);

    public final native void initNative(int systemType, int platformType, int sdkType, String deviceName, String macAddress, String version, String supportedCloudLarkServiceVersion,
                                   long romTotalMemory, long romUsedMemory, long sdCardTotalMemory, long sdCardUsedMemory, String internalFileDir);

    /**
     * Null means no monitoring is running; onPause and onDestroy cancel it and set it back to
     * null.
     */
    public Timer timer = null;

    // Periodically reports memory and battery level to the native side.
    public final void startMonitoring() {
        // The null check keeps init and onResume from scheduling a second timer. A cancelled Timer
        // cannot be reused, which is why cancellation also clears the field.
        if (null == timer) {
            // A daemon timer thread does not keep the process alive.
            timer = new Timer("VR_SystemTimer", true);
            // First run after 1000 ms, then every 5000 ms with fixed delay; the task runs on the
            // timer thread, not the caller's thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ActivityManager.MemoryInfo mi = Utils.getMemoryInfo(context);
                    // Converts bytes to MiB, so 8589934592 total bytes becomes 8192.
                    long mbtotalMem = (mi.totalMem >> 10) >> 10;
                    long mbAvailableMem = (mi.availMem >> 10) >> 10;

                    Log.v(logTag, "system mem total " + mbtotalMem + "mb memUsed " + (mbtotalMem - mbAvailableMem));

                    nativeSetDeviceMemoryInfo(mbtotalMem, mbAvailableMem);
                    BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                    int battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    nativeSetSystemBatteryLevel(battery);
                    Log.d(logTag, "current battery level " + battery);
                }
            }, 1000, 5000);
        }
    }

    /**
     * Assigned by init; it stays null if init was never called, which is why onDestroy checks it
     * before calling quit.
     */
    public VrThread vrThread = null;

    public boolean getInited() {
        return this.inited;
    }

    public int getSysType() {
        return this.sysType;
    }

    public int getPlatFormType() {
        return platFormType;
    }

    public int getHeadSetSdkVersion() {
        return headSetSdkVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Restarts monitoring after onPause; it does nothing if a timer is already running.
     */
    public void onResume() {
        startMonitoring();
    }

    /**
     * Saves the settings before stopping the timer so that native values are cached while paused.
     */
    public void onPause() {
        saveConfig();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Saves the settings, stops the timer and quits the VR thread; unlike onPause, nothing here
     * restarts these.
     */
    public void onDestroy() {
        saveConfig();
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != vrThread) {
            vrThread.quit();
        }
    }

    /**
     * Fills a fresh Config from native code, writes it to the cache that init reads, and then
     * makes it the shared config.
     */
    public void saveConfig() {
        Config config = new Config();
        nativeReadConfig(config);
        Log.d(logTag, "SaveConfig ipd " + config.ipd + " roomheight " + config.roomHeight + " coderate " + config.biteRate + " serverIp " + config.serverIp + " serverPort " + config.serverPort);
        Config.saveToCache(context, config);
        this.config = config;
    }
}
