/*
 * Stand-in for VrThread's native methods in lark_xr: takes the frames, hands out the pose of a
 * frame index and keeps the decoder, all in LarkXr.
 */
package larkxr;

import com.evvirex.cloudlarkxrkit.vrcontexts.DecoderThread;
import com.evvirex.cloudlarkxrkit.vrcontexts.TrackedPose;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.evvirex.cloudlarkxrkit.vrcontexts.VrThread", isInAndroidSdk = false)
public class ShadowVrThread {
    @Implementation
    protected void nativeOnFrame(long nativePtr, long frameIndex, long leftTextureId, long rightTextureId) {
        LarkXr.frames.add(new long[]{frameIndex, leftTextureId, rightTextureId});
    }

    @Implementation
    protected void nativeOnMultiviewFrame(long nativePtr, long frameIndex, long multiviewTextureId) {
        LarkXr.frames.add(new long[]{frameIndex, multiviewTextureId, 0});
    }

    @Implementation
    protected void nativeObtainTrackingFrameByFrameIndex(long nativePtr, long frameIndex, TrackedPose trackedPose) {
        float[] pose = LarkXr.poses.getOrDefault(frameIndex, LarkXr.headPose);
        trackedPose.px = pose[0];
        trackedPose.py = pose[1];
        trackedPose.pz = pose[2];
        trackedPose.rx = pose[3];
        trackedPose.ry = pose[4];
        trackedPose.rz = pose[5];
        trackedPose.rw = pose[6];
    }

    @Implementation
    protected void nativeOnDecdoerCreate(DecoderThread thre) {
        LarkXr.decoder = thre;
    }

    @Implementation
    protected void nativeOnDecdoerRelease() {
        LarkXr.decoder = null;
        LarkXr.decoderReleases++;
    }
}
