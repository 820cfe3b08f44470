package com.lannotra.anime.boy.wallpaper.offline;

import android.app.Activity;
import android.widget.LinearLayout;

import com.lannotra.anime.boy.wallpaper.offline.ads.AdPlacement;

/**
 * Stand-in for the ad network, which is not rebuilt here: it serves no ad and leaves the slot
 * empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdPlacement placement) {
    }
}
