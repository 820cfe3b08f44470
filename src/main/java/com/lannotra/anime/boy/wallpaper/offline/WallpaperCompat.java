package com.lannotra.anime.boy.wallpaper.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The ways a photo can be made the wallpaper on this platform.
 */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    /**
     * ACTION_ATTACH_DATA has handlers from Gingerbread on.
     */
    public static boolean supportsAttachData() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasWallpaperPicker(Context context) {
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(context.getPackageManager()) != null;
    }

    public static void openWallpaperPicker(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
