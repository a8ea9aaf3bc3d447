/*
 * Carries the settings passed between the app and the native side and persists them in the private
 * SharedPreferences file CACHE_NAME. readFromCache gives each field's declared value as the
 * default, so a key missing from the cache leaves that value in place.
 */
package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared with the native side. The cache is the app's own SharedPreferences; without a
 * cache every field keeps its plain default, and no server address is set.
 */
public class Config {
    public static final String CACHE_NAME = "lark_xr_config";

    public String serverIp = "";
    public int serverPort = 0;
    public float ipd = 0;
    public float roomHeight = 0;
    public int biteRate = 0;
    public boolean useFovRendering = false;

    public static Config readFromCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        Config config = new Config();
        // Each key name must match the one in saveToCache; a key spelled differently reads as
        // absent and falls back to the default.
        config.serverIp = cache.getString("serverIp", config.serverIp);
        config.serverPort = cache.getInt("serverPort", config.serverPort);
        config.ipd = cache.getFloat("ipd", config.ipd);
        config.roomHeight = cache.getFloat("roomHeight", config.roomHeight);
        config.biteRate = cache.getInt("biteRate", config.biteRate);
        config.useFovRendering = cache.getBoolean("useFovRendering", config.useFovRendering);
        return config;
    }

    public static void saveToCache(Context context, Config config) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a readFromCache right after already sees the new values.
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putString("serverIp", config.serverIp)
                .putInt("serverPort", config.serverPort)
                .putFloat("ipd", config.ipd)
                .putFloat("roomHeight", config.roomHeight)
                .putInt("biteRate", config.biteRate)
                .putBoolean("useFovRendering", config.useFovRendering)
                .apply();
    }
}
