/*
 * Checks the launcher list against GalleryScreen.IDS: six rows, each showing its gallery's title
 * and starting that gallery's activity when tapped.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheSixGalleriesAndOpensTheOneTapped() throws Exception {
        Activity launcher = StartApp.launch();
        // The list is the first child of the content frame, because MainActivity sets it as its
        // whole content view.
        ListView galleries = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(6, galleries.getAdapter().getCount());

        for (int i = 0; i < 6; i++) {
            GalleryScreen gallery = new GalleryScreen(GalleryScreen.IDS.get(i));
            assertEquals(gallery.title(), galleries.getAdapter().getItem(i));

            // Each tap's intent is consumed by getNextStartedActivity, so the check for the next
            // row sees only its own intent.
            shadowOf(galleries).performItemClick(i);

            assertEquals(gallery.activityClass().getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
