package com.lannotra.anime.boy.wallpaper.offline.ads;

/**
 * Where on a screen an ad is placed.
 */
public enum AdPlacement {
    CONTENT
}
