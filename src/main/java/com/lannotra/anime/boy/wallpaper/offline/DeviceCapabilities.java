package com.lannotra.anime.boy.wallpaper.offline;

import android.os.Build;

/**
 * What the device lets the app do.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /**
     * Amazon devices take no wallpaper from apps.
     */
    public static boolean isWallpaperDisabled() {
        return "Amazon".equals(Build.MANUFACTURER);
    }
}
