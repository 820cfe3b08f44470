package com.lannotra.anime.boy.wallpaper.offline;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * The app's one loader of bundled photos: Glide reads them from the assets, so the options of
 * GlideConfiguration apply.
 */
public class PhotoLoader {

    private static PhotoLoader instance;

    private final Context context;

    private PhotoLoader(Context context) {
        this.context = context;
    }

    public static synchronized PhotoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoLoader(context.getApplicationContext());
        }
        return instance;
    }

    public void loadAsset(String assetPath, ImageView view) {
        Glide.with(context).load("file:///android_asset/" + assetPath).into(view);
    }
}
