/*
 * Test helper that drives one gallery activity under Robolectric. From the id alone it resolves
 * the activity class and the gallery's resources, opens the activity with an optional start index,
 * and waits until Glide has put a drawable into every live page. The page helpers find fragments
 * through the support FragmentManager. The context-menu helpers long-press the shown photo and
 * read the dialog that Robolectric records. Images arrive asynchronously, so tests call open or
 * settle before they read pages.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** One of the six gallery screens, opened and read as a person sees it. */
final class GalleryScreen {

    /**
     * Kept in the same order as the launcher list, so MainActivityTest can pair row i with
     * IDS.get(i).
     */
    static final List<String> IDS = Arrays.asList("171020", "171055", "171056", "171057", "195097", "195100");

    /**
     * Wraps each id in a one-element array, the row shape the parameterized runner passes to a
     * test constructor.
     */
    static Collection<Object[]> all() {
        List<Object[]> galleries = new ArrayList<>();
        for (String id : IDS) {
            galleries.add(new Object[] {id});
        }
        return galleries;
    }

    final String id;

    GalleryScreen(String id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    Class<? extends AndromoActivity> activityClass() throws ClassNotFoundException {
        return (Class<? extends AndromoActivity>) Class.forName(
                "com.lannotra.anime.boy.wallpaper.offline.Gallery" + id + "_Content");
    }

    ActivityController<? extends AndromoActivity> open(int index) throws Exception {
        Intent intent = new Intent();
        // A negative index leaves out the index_position extra, so the activity opens on its
        // default first page.
        if (index >= 0) {
            intent.putExtra("index_position", index);
        }
        ActivityController<? extends AndromoActivity> controller =
                Robolectric.buildActivity(activityClass(), intent).setup();
        settle(controller.get());
        return controller;
    }

    String[] array(String kind) {
        Context context = RuntimeEnvironment.getApplication();
        // Resources are looked up by built name. For example, array("titles") for id 171020 reads
        // Gallery171020_photo_titles. A missing name yields identifier 0, and getStringArray then
        // throws Resources.NotFoundException.
        return context.getResources().getStringArray(context.getResources()
                .getIdentifier("Gallery" + id + "_photo_" + kind, "array", context.getPackageName()));
    }

    String title() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getString(context.getResources()
                .getIdentifier("Gallery" + id + "_activity_title", "string", context.getPackageName()));
    }

    String assetPath(int index) {
        // Joins the gallery's asset folder with the file name at the given index of the files
        // array.
        return "Gallery" + id + "/gallery_846944_724619_" + id + "/" + array("files")[index];
    }

    byte[] assetBytes(int index) throws IOException {
        return readAll(RuntimeEnvironment.getApplication().getAssets().open(assetPath(index)));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream. Only the n bytes actually read in each round are
        // copied to the output.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closed here, so callers pass in a freshly opened stream and do not close it themselves.
        in.close();
        return out.toByteArray();
    }

    /** Glide decodes on its own threads and delivers on the main looper: wait, then idle. */
    static void settle(FragmentActivity activity) throws InterruptedException {
        // Waits at most 300 rounds of 10 ms, about 3 seconds. If time runs out it returns without
        // failing, and the caller's asserts then report the missing image.
        for (int i = 0; i < 300 && !allPhotosShown(activity); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean allPhotosShown(FragmentActivity activity) {
        // Idling first delivers any loads that have already finished before the drawables are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (View page : livePages(activity)) {
            // A live page whose ImageView still has no drawable means Glide has not delivered that
            // photo yet.
            if (((ImageView) page.findViewById(R.id.photo)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    static List<View> livePages(FragmentActivity activity) {
        List<View> pages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments the manager keeps without a view are skipped, so only pages that exist on
            // screen are counted.
            if (fragment instanceof PhotoViewerFragment && fragment.getView() != null) {
                pages.add(fragment.getView());
            }
        }
        return pages;
    }

    static View currentPage(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The page whose user-visible hint is true is taken as the shown one among the
            // neighbouring pages that are kept alive.
            if (fragment instanceof PhotoViewerFragment && fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page is shown");
    }

    /** Long-presses the current photo and returns the items of the context menu that opens. */
    static ListView contextMenu(FragmentActivity activity) {
        currentPage(activity).findViewById(R.id.photo).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test casts the latest recorded dialog to AlertDialog and reads its list. The
        // long-press above is what opened it.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Long-presses the current photo and picks the context menu item of the given group. */
    static void pickContextItem(FragmentActivity activity, int groupId) {
        ListView items = contextMenu(activity);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by group id rather than position, so an item is still found when
            // other items are left out of the menu.
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == groupId) {
                // Clicks row i, passing i as both position and id.
                items.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no item in the menu has that group.
        throw new AssertionError("no context item of group " + groupId);
    }
}
