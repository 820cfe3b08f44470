/*
 * Builds the launcher screen in code. The string resources in GALLERY_TITLES become the rows of a
 * plain list, and a tap on a row starts the gallery activity at the same position in GALLERIES.
 * The two arrays are read together by index, so they must keep the same length and the same order.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the galleries and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Activities that onItemClick opens, one per list row. Entry i must be the gallery whose title
     * is entry i of GALLERY_TITLES.
     */
    private static final Class<?>[] GALLERIES = {
            Gallery171020_Content.class, Gallery171055_Content.class, Gallery171056_Content.class,
            Gallery171057_Content.class, Gallery195097_Content.class, Gallery195100_Content.class};

    private static final int[] GALLERY_TITLES = {
            R.string.Gallery171020_activity_title, R.string.Gallery171055_activity_title,
            R.string.Gallery171056_activity_title, R.string.Gallery171057_activity_title,
            R.string.Gallery195097_activity_title, R.string.Gallery195100_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The row count comes from GALLERY_TITLES, so GALLERIES needs at least as many entries for
        // every row's tap to find a class.
        String[] titles = new String[GALLERY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(GALLERY_TITLES[i]);
        }
        ListView list = new ListView(this);
        // The built-in one-line row layout shows each string as it is. The adapter's item i is the
        // title string, which MainActivityTest compares directly.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index in the adapter. For example, the third row (position 2) starts
        // Gallery171056_Content.
        startActivity(new Intent(this, GALLERIES[position]));
    }
}
