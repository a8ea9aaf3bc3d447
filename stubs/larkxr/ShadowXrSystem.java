/*
 * Stand-in for XrSystem's native methods in lark_xr: keeps what they are handed in LarkXr.
 */
package larkxr;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.SurfaceViewWraper;
import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, stands in for XrSystem's native methods by storing each argument in static
 * fields of LarkXr, joining the system-info strings into one, while the set and read config calls
 * copy into and out of LarkXr.config.
 */
@Implements(className = "com.evvirex.cloudlarkxrkit.XrSystem", isInAndroidSdk = false)
public class ShadowXrSystem {
    @Implementation
    protected static void nativeInitSystemInfo(String osName, String sdkVersion, String osVersion, String deviceProduct) {
        LarkXr.systemInfo = osName + " " + sdkVersion + ", " + osVersion + ", " + deviceProduct;
    }

    @Implementation
    protected void nativeRegistJavaObject(EglUtils eglUtils, SurfaceViewWraper svw, VrThread vrThread, XrSystem xrSystem) {
        LarkXr.eglUtils = eglUtils;
        LarkXr.surfaceView = svw;
        LarkXr.vrThread = vrThread;
        LarkXr.xrSystem = xrSystem;
    }

    @Implementation
    protected void nativeSetSystemBatteryLevel(int level) {
        LarkXr.batteryLevel = level;
    }

    @Implementation
    protected void nativeSetConfig(Config config) {
        LarkXr.copy(config, LarkXr.config);
    }

    @Implementation
    protected void nativeReadConfig(Config config) {
        LarkXr.copy(LarkXr.config, config);
    }

    @Implementation
    protected void nativeSetDeviceMemoryInfo(long totalMemory, long availableMemory) {
        LarkXr.totalMemory = totalMemory;
        LarkXr.availableMemory = availableMemory;
    }

    @Implementation
    protected void initNative(int systemType, int platformType, int sdkType, String deviceName, String macAddress,
                              String version, String supportedCloudLarkServiceVersion, long romTotalMemory,
                              long romUsedMemory, long sdCardTotalMemory, long sdCardUsedMemory, String internalFileDir) {
        LarkXr.systemType = systemType;
        LarkXr.platformType = platformType;
        LarkXr.sdkType = sdkType;
        LarkXr.deviceName = deviceName;
        LarkXr.macAddress = macAddress;
        LarkXr.version = version;
        LarkXr.serverVersion = supportedCloudLarkServiceVersion;
        LarkXr.romTotalMemory = romTotalMemory;
        LarkXr.romUsedMemory = romUsedMemory;
        LarkXr.sdCardTotalMemory = sdCardTotalMemory;
        LarkXr.sdCardUsedMemory = sdCardUsedMemory;
        LarkXr.fileDir = internalFileDir;
    }
}
