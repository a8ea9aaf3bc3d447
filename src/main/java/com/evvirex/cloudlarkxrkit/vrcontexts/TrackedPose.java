package com.evvirex.cloudlarkxrkit.vrcontexts;

/**
 * A head pose, position and rotation quaternion, filled by the native side for a frame index.
 */
public class TrackedPose {
    public float px, py, pz;
    public float rx, ry, rz, rw = 1.0f;
}
