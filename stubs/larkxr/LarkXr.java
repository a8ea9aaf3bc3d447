/*
 * Stand-in for lark_xr, the library's native half, which is not to be had here. It keeps what the
 * Java side hands it through the shadows in this folder and plays the native side towards Java:
 * it opens a streaming session on the VrThread that it was handed, pushes NAL units into the
 * decoder, gives the head pose for each frame index, pulls frames in direct mode and closes.
 */
package larkxr;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.evvirex.cloudlarkxrkit.Config;
import com.evvirex.cloudlarkxrkit.SurfaceViewWraper;
import com.evvirex.cloudlarkxrkit.XrSystem;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.vrcontexts.DecoderThread;
import com.evvirex.cloudlarkxrkit.vrcontexts.StreamRenderTexture;
import com.evvirex.cloudlarkxrkit.vrcontexts.VrThread;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public final class LarkXr {
    /** The receiver pointer that the session registers with VrThread. */
    public static final long NATIVE_PTR = 0x1a2b;

    // What XrSystem hands over.
    public static final Config config = new Config();
    public static String systemInfo;
    public static int systemType, platformType, sdkType;
    public static String deviceName, macAddress, version, serverVersion, fileDir;
    public static long romTotalMemory, romUsedMemory, sdCardTotalMemory, sdCardUsedMemory;
    public static volatile int batteryLevel;
    public static volatile long totalMemory, availableMemory;
    public static EglUtils eglUtils;
    public static SurfaceViewWraper surfaceView;
    public static VrThread vrThread;
    public static XrSystem xrSystem;

    // The session.
    public static int width, height;
    public static volatile DecoderThread decoder;
    public static volatile int decoderReleases;
    /** The head pose {px, py, pz, rx, ry, rz, rw} recorded with each frame index that is sent. */
    public static float[] headPose = {0, 0, 0, 0, 0, 0, 1};
    public static final Map<Long, float[]> poses = new ConcurrentHashMap<>();
    /** Frames that came back: {frame index, left or multiview texture, right texture}. */
    public static final List<long[]> frames = new CopyOnWriteArrayList<>();

    private LarkXr() {
    }

    public static void reset() {
        copy(new Config(), config);
        systemInfo = deviceName = macAddress = version = serverVersion = fileDir = null;
        systemType = platformType = sdkType = batteryLevel = 0;
        romTotalMemory = romUsedMemory = sdCardTotalMemory = sdCardUsedMemory = totalMemory = availableMemory = 0;
        eglUtils = null;
        surfaceView = null;
        vrThread = null;
        xrSystem = null;
        decoder = null;
        decoderReleases = 0;
        headPose = new float[]{0, 0, 0, 0, 0, 0, 1};
        poses.clear();
        frames.clear();
        ShadowSurfaceMediaCodec.decodedBytes.clear();
    }

    static void copy(Config from, Config to) {
        to.serverIp = from.serverIp;
        to.serverPort = from.serverPort;
        to.ipd = from.ipd;
        to.roomHeight = from.roomHeight;
        to.biteRate = from.biteRate;
        to.useFovRendering = from.useFovRendering;
    }

    /**
     * Registers the device's decoders, connects the registered VrThread to a stream of width by
     * height (both eyes), waits for its decoder and registers the receiver pointer.
     */
    public static void openSession(int width, int height, boolean createRenderCtx, boolean multiView,
                                   boolean oesMode, boolean directRender) {
        LarkXr.width = width;
        LarkXr.height = height;
        ShadowSurfaceMediaCodec.addDecoders();
        float fov = 45;
        vrThread.connect(72, false, width, height, fov, fov, fov, fov, fov, fov, fov, fov,
                createRenderCtx, multiView, false, oesMode, directRender);
        shadowOf(vrThread.handler.getLooper()).idle();
        waitFor(() -> decoder != null);
        vrThread.registerNativeUdpPtr(NATIVE_PTR);
    }

    /**
     * Pushes one NAL unit with its frame index into the decoder, waits until the decoder has
     * rendered it to its Surface, then runs the loopers: the frame-available event, and the
     * render thread for a frame period.
     */
    public static void sendFrame(byte[] nal, long frameIndex) {
        int rendered = ShadowSurfaceMediaCodec.rendered.get();
        poses.put(frameIndex, headPose.clone());
        decoder.pushNal(nal, nal.length, frameIndex);
        waitFor(() -> ShadowSurfaceMediaCodec.rendered.get() > rendered);
        runLoopers(Duration.ofMillis(20));
    }

    public static void runLoopers(Duration time) {
        shadowOf(getMainLooper()).idle();
        shadowOf(vrThread.handler.getLooper()).idle();
        shadowOf(getMainLooper()).idleFor(time);
        shadowOf(vrThread.handler.getLooper()).idle();
    }

    /**
     * Direct mode: takes the next rendered frame with renderNative, keeps it and gives it back
     * with releaseTextureNative. Null when none is waiting.
     */
    public static StreamRenderTexture pullFrame() {
        StreamRenderTexture texture = vrThread.renderNative();
        if (texture != null) {
            frames.add(new long[]{texture.frameIndex, texture.leftTexture, texture.rightTexture});
            vrThread.releaseTextureNative();
        }
        return texture;
    }

    public static void closeSession() {
        vrThread.unregisterNativeUdpPtr();
        vrThread.close();
        shadowOf(vrThread.handler.getLooper()).idle();
    }

    /**
     * Waits up to 5 s, in real time, for another thread to make the condition true.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(1_000_000);
        }
    }
}
