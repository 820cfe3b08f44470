package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class. Robolectric 4.18.1's ShadowWallpaperManager names it in its
 * method signatures, and without it WallpaperManager cannot load under SDK 35.
 */
public final class WallpaperDescription {
}
