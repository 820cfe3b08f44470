package com.lannotra.anime.boy.wallpaper.offline;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The galleries' pager.
 */
public class PhotoViewPager extends ViewPager {

    /** Cleared by the galleries when a page is selected. */
    View cachedPage;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
