/*
 * Checks, per gallery, that sharing from the toolbar action or from the long-press menu starts a
 * chooser wrapping an ACTION_SEND. Its stream must be a content URI of the app's FileProvider with
 * read permission granted, and reading that URI must return the exact bytes of the shown asset.
 * When the copy cannot be written, no activity may start at all.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collection;
import java.util.Map;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}")
    public static Collection<Object[]> galleries() {
        return GalleryScreen.all();
    }

    private final GalleryScreen gallery;

    public ShareTest(String id) {
        gallery = new GalleryScreen(id);
    }

    /** FileProvider keeps each authority's roots for the process; every test has a files folder of its own. */
    @Before
    public void forgetTheFileProviderRoots() {
        // Reflection is needed because the map is private and static, with no public way to reset
        // it.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void shareActionSendsTheShownPhotoThroughTheFileProvider() throws Exception {
        // Index 1 is opened so that the shared photo differs from the default first page.
        AndromoActivity activity = gallery.open(1).get();

        shadowOf(activity).clickMenuItem(R.id.share);

        assertSharesPhoto(activity, 1);
    }

    @Test
    public void longPressShareItemSendsTheShownPhoto() throws Exception {
        AndromoActivity activity = gallery.open(1).get();

        // Picks the long-press item in group 3, the one this test expects to share.
        GalleryScreen.pickContextItem(activity, 3);

        assertSharesPhoto(activity, 1);
    }

    @Test
    public void shareActionStartsNothingWhenThePhotoCannotBeCopied() throws Exception {
        AndromoActivity activity = gallery.open(1).get();
        // A plain file where the files folder should be, so the copy cannot be written.
        File files = activity.getFilesDir();
        // Both steps must succeed, or the test fails before the share click is made.
        assertTrue(files.delete() && files.createNewFile());

        shadowOf(activity).clickMenuItem(R.id.share);

        // A failed copy must leave no started activity, not even the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void assertSharesPhoto(AndromoActivity activity, int index) throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title must be the share_using string.
        assertEquals(activity.getString(R.string.share_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());

        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // Without this flag, the app that receives the content URI could not read the file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", photo.getScheme());
        // The authority is the package name plus the .provider suffix.
        assertEquals(activity.getPackageName() + ".provider", photo.getAuthority());
        // Reading back through the ContentResolver goes through the provider, so this proves that
        // the copy served is byte-for-byte the asset.
        assertArrayEquals(gallery.assetBytes(index),
                GalleryScreen.readAll(activity.getContentResolver().openInputStream(photo)));
    }
}
