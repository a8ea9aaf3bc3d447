package com.evvirex.cloudlarkxrkit;

/**
 * Handed to the native side by XrSystem.init; the native side only keeps it.
 */
public final class SurfaceViewWraper {
}
