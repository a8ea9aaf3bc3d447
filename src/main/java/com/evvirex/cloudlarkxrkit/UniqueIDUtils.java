package com.evvirex.cloudlarkxrkit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An ID for headsets whose MAC address is not readable (Pico Neo 2 and 3): made once and kept in
 * the app's storage, so it stays the same across starts.
 */
public final class UniqueIDUtils {
    private UniqueIDUtils() {
    }

    public static String getUniqueID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("lark_xr_unique_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
