/*
 * Stand-in for the device's video path: Robolectric's codec never tells a SurfaceTexture that a
 * frame arrived. This shadow keeps the codec's Surface and, for each output buffer released to it,
 * posts the SurfaceTexture's frame-available event, as the device does.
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
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {
    /** Output buffers rendered to a Surface, counted over the whole run. */
    public static final AtomicInteger rendered = new AtomicInteger();
    private Surface surface;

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
        super.releaseOutputBuffer(index, render);
        if (render && surface != null) {
            SurfaceTexture surfaceTexture = Shadow.<ShadowSurface>extract(surface).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
            rendered.incrementAndGet();
        }
    }
}
