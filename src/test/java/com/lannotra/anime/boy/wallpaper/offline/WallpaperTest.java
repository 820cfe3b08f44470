/*
 * Checks, per gallery, how setting a wallpaper reacts to storage permission and to what the device
 * offers. With permission, the photo is copied under Pictures and offered through a chooser of
 * ACTION_ATTACH_DATA on a media store URI. Without an attach handler the tests expect the system
 * picker. With neither, they expect a direct set confirmed by a single toast. Other tests cover
 * the rationale dialog, results for request code 2, and the manufacturer for which the wallpaper
 * items are left out. Permission grants and package manager entries are set before the screen
 * opens.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * The one permission that the wallpaper tests grant, request and answer.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}")
    public static Collection<Object[]> galleries() {
        return GalleryScreen.all();
    }

    private final GalleryScreen gallery;

    public WallpaperTest(String id) {
        gallery = new GalleryScreen(id);
    }

    @Test
    public void setAsWallpaperCopiesThePhotoToPicturesAndOffersItToAttachData() throws Exception {
        // Granted before opening, so the menu click goes straight to copying the photo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        AndromoActivity activity = gallery.open(1).get();
        // The copy's folder, a fixed subfolder of the public Pictures directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "90 Anime Boy Wallpaper");

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        // The first copy is written as wallpaper.png and must match the asset at index 1 byte for
        // byte.
        assertArrayEquals(gallery.assetBytes(1), Files.readAllBytes(new File(folder, "wallpaper.png").toPath()));
        assertAttachChooser(activity);

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        // A second set writes wallpaper1.png while wallpaper.png is still there, so an earlier
        // copy is not overwritten.
        assertArrayEquals(gallery.assetBytes(1), Files.readAllBytes(new File(folder, "wallpaper1.png").toPath()));
    }

    @Test
    public void withoutPermissionItAsksForStorage() throws Exception {
        AndromoActivity activity = gallery.open(-1).get();

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        // No rationale is due by default, so no dialog may show before the permission request.
        assertNull(ShadowDialog.getLatestDialog());
        assertStorageRequested(activity);
    }

    @Test
    public void aDueRationaleIsShownBeforeAskingForStorage() throws Exception {
        AndromoActivity activity = gallery.open(-1).get();
        // With a rationale due, the click must show the explanation dialog first and request
        // nothing yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Clicking the positive button and idling runs its handler, which must then make the
        // storage request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertStorageRequested(activity);
    }

    @Test
    public void onlyAGrantedStorageResultAppliesTheWallpaper() throws Exception {
        AndromoActivity activity = gallery.open(-1).get();
        String[] asked = {STORAGE};

        // An empty result, as the platform delivers for a cancelled request, must not apply the
        // wallpaper, and neither may a denial.
        activity.onRequestPermissionsResult(2, asked, new int[0]);
        activity.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A grant for request code 2 applies the wallpaper, which here means starting the attach
        // chooser.
        activity.onRequestPermissionsResult(2, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertAttachChooser(activity);
    }

    @Test
    public void withoutAnAttachDataAppThePickerOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With activity checking on, intents with no registered handler cannot be started, so
        // ACTION_ATTACH_DATA has no handler in this test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName picker = new ComponentName("com.example.picker", "com.example.picker.Picker");
        IntentFilter setWallpaper = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        // The filter needs CATEGORY_DEFAULT, because an implicit intent resolves only to
        // activities that declare it. This lets hasWallpaperPicker find the fake picker.
        setWallpaper.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, setWallpaper);
        AndromoActivity activity = gallery.open(-1).get();

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAnAttachDataAppOrPickerThePhotoIsSetDirectly() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AndromoActivity activity = gallery.open(-1).get();

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);

        // With no handler for either action, nothing may start, and the bitmap must reach
        // WallpaperManager directly.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // Two change broadcasts must produce exactly one toast, so the success message appears
        // once per direct set.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressWallpaperItemSetsTheWallpaper() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        AndromoActivity activity = gallery.open(-1).get();

        // Group 1 is the long-press item that this test expects to set the wallpaper.
        GalleryScreen.pickContextItem(activity, 1);

        assertAttachChooser(activity);
    }

    @Test
    public void amazonDevicesOfferNoWallpaperItems() throws Exception {
        // Setting the manufacturer through ShadowBuild makes
        // DeviceCapabilities.isWallpaperDisabled return true before the screen opens.
        ShadowBuild.setManufacturer("Amazon");
        AndromoActivity activity = gallery.open(-1).get();

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.captions));
        // The captions item stays in the toolbar menu while the wallpaper item is gone.
        assertNull(menu.findItem(R.id.set_as_wallpaper));

        ListView items = GalleryScreen.contextMenu(activity);
        // Only the share item may remain in the long-press menu.
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(activity.getString(R.string.photo_context_menu_share), items.getAdapter().getItem(0).toString());
    }

    private static void assertStorageRequested(AndromoActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage requests use request code 2, the same code that
        // onlyAGrantedStorageResultAppliesTheWallpaper answers.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
    }

    private static void assertAttachChooser(AndromoActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.set_as_chooser_title),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The data must be an item URI under the external images table, for example
        // EXTERNAL_CONTENT_URI followed by /42, with a non-empty last segment.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertFalse(attach.getData().getLastPathSegment().isEmpty());
    }
}
