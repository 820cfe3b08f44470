/*
 * Runs each behaviour check once per gallery id, with native graphics so that Glide's decoded
 * bitmaps can be compared with the bundled asset. Each test opens the screen through
 * GalleryScreen, which waits for images, then acts through menu clicks or the pager and settles
 * again before reading pages. assertPage ties a page's shown title, caption and photo to the
 * gallery's resource arrays at the same index.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * The name pattern labels each run with its id, for example Gallery171020.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Gallery{0}")
    public static Collection<Object[]> galleries() {
        return GalleryScreen.all();
    }

    private final GalleryScreen gallery;

    public GalleryTest(String id) {
        gallery = new GalleryScreen(id);
    }

    @Test
    public void opensOnTheFirstPhotoWithItsTitleAndCaption() throws Exception {
        // -1 opens the screen without the index extra, so page 0 is the one expected.
        AndromoActivity activity = gallery.open(-1).get();

        assertEquals(gallery.title(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertPage(GalleryScreen.currentPage(activity), 0);
    }

    @Test
    public void indexPositionOpensThatPage() throws Exception {
        AndromoActivity activity = gallery.open(2).get();

        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertPage(GalleryScreen.currentPage(activity), 2);
    }

    @Test
    public void captionsItemHidesTheCaptionsOfLivePagesAndOfPagesMadeLater() throws Exception {
        AndromoActivity activity = gallery.open(-1).get();
        // Two live pages are expected at the start, the shown page and its neighbour, and both are
        // checked after the click.
        assertEquals(2, GalleryScreen.livePages(activity).size());

        shadowOf(activity).clickMenuItem(R.id.captions);
        for (View page : GalleryScreen.livePages(activity)) {
            assertEquals(View.GONE, page.findViewById(R.id.photo_captions).getVisibility());
        }

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        // Settling lets the newly made page at index 2 load. Its captions must come out hidden,
        // which shows the state reaches pages built after the click.
        GalleryScreen.settle(activity);
        assertCaptions(GalleryScreen.currentPage(activity), View.GONE);

        // A second click of the same item must make the captions visible again on every live page.
        shadowOf(activity).clickMenuItem(R.id.captions);
        for (View page : GalleryScreen.livePages(activity)) {
            assertEquals(View.VISIBLE, page.findViewById(R.id.photo_captions).getVisibility());
        }
    }

    @Test
    public void hiddenCaptionsStayHiddenWhenTheScreenIsRecreated() throws Exception {
        ActivityController<? extends AndromoActivity> controller = gallery.open(-1);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);

        // recreate tears down the activity and rebuilds it from its saved state. The checks that
        // follow need the hidden state to outlive that.
        controller.recreate();
        AndromoActivity activity = controller.get();
        GalleryScreen.settle(activity);
        assertCaptions(GalleryScreen.currentPage(activity), View.GONE);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        GalleryScreen.settle(activity);
        assertCaptions(GalleryScreen.currentPage(activity), View.GONE);
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        AndromoActivity activity = gallery.open(-1).get();

        shadowOf(activity).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(activity).getNextStartedActivity();
        // Up is expected to start the launcher, with CLEAR_TOP set and the gallery finishing.
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    private void assertPage(View page, int index) throws Exception {
        // Title and caption must equal the entries at the page's index in the gallery's titles and
        // captions arrays.
        assertEquals(gallery.array("titles")[index], ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals(gallery.array("captions")[index], ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());
        assertCaptions(page, View.VISIBLE);

        // Cast to Glide's bitmap drawable to reach the decoded bitmap that is actually shown.
        Bitmap shown = ((GlideBitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, shown.getConfig());
        byte[] asset = gallery.assetBytes(index);
        Bitmap photo = BitmapFactory.decodeByteArray(asset, 0, asset.length);
        // The source's top-left pixel is compared with the centre pixel of the shown bitmap, whose
        // size may differ from the asset's.
        int expected = photo.getPixel(0, 0);
        int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Checks each 8-bit channel in turn by shifting 0, 8, 16 and 24 bits. For example,
        // 0xFF336699 >> 8 & 0xff gives 0x66. Each channel may differ by up to 4.
        for (int shift = 0; shift < 32; shift += 8) {
            // Scaling may dither a channel by a step or two.
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 4);
        }
    }

    private static void assertCaptions(View page, int visibility) {
        assertEquals(visibility, page.findViewById(R.id.photo_captions).getVisibility());
    }
}
