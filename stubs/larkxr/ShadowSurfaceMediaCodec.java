/*
 * Stand-in for the device's video path. Its decoders for video/avc and video/hevc take a whole
 * 1920x1080 frame per buffer, as a device's do (Robolectric's take 512 bytes), and copy each unit
 * to the output. Robolectric's codec never tells a SurfaceTexture that a frame arrived: this
 * shadow keeps the codec's Surface and, for each output buffer released to it, records the bytes
 * decoded for that frame index and posts the SurfaceTexture's frame-available event, as the
 * device does.
 */
package larkxr;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
    /** Output buffers rendered to a Surface, counted over the whole run. */
    public static final AtomicInteger rendered = new AtomicInteger();
    /** One YUV 4:2:0 frame of 1920x1080: a device's decoder buffer, which holds any unit. */
    public static final int BUFFER_SIZE = 1920 * 1080 * 3 / 2;
    /** Bytes that the decoder put out for each frame index rendered. */
    public static final Map<Long, Integer> decodedBytes = new ConcurrentHashMap<>();
    private Surface surface;

    /**
     * Registers the device's decoders. Robolectric clears registered codecs after each test, so
     * each session registers them again.
     */
    public static void addDecoders() {
        for (String mime : new String[]{"video/avc", "video/hevc"}) {
            addDecoder(mime, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
        }
    }

    @Override
    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    Object descramblerBinder, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo info = ReflectionHelpers.<MediaCodec.BufferInfo[]>getField(this, "outputBufferInfos")[index];
        long frameIndex = info.presentationTimeUs;
        int size = info.size;
        super.releaseOutputBuffer(index, render);
        if (render && surface != null) {
            decodedBytes.put(frameIndex, size);
            SurfaceTexture surfaceTexture = Shadow.<ShadowSurface>extract(surface).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
            rendered.incrementAndGet();
        }
    }
}
