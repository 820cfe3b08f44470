/*
 * Shows the bundled gallery photos as swipeable pages and offers three actions on the current
 * page: share it, set it as wallpaper, and toggle captions. PhotoPagerAdapter builds one
 * PhotoViewerFragment per entry of the photo file array and keeps weak references to the fragments
 * it instantiates, so a caption toggle can reach pages that are already built. Sharing copies the
 * asset into private storage and sends a provider URI through a chooser. Setting a wallpaper first
 * asks for storage write permission, then exports the asset to a public Pictures folder and offers
 * it through ACTION_ATTACH_DATA. It falls back to a system picker or to WallpaperManager when
 * needed. Caption visibility is the shared state, and it is saved and restored when the activity
 * is recreated.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lannotra.anime.boy.wallpaper.offline.ads.AdPlacement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery171056_Content
        extends AndromoActivity
        implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate and read by refreshFragment and the caption toggle, so those paths must
     * not run before onCreate has finished.
     */
    PhotoPagerAdapter pagerAdapter;
    int pendingIndex = -1;
    PhotoViewPager viewPager;
    /**
     * Set to 2 by setWallpaper and passed as the request code from the rationale dialog; the
     * direct request also uses the literal 2, and onRequestPermissionsResult handles only case 2.
     */
    private int storageRequestCode;
    private boolean restoreIndexFromIntent = true;
    /**
     * Computed once when the activity is constructed. When false, the wallpaper menu and context
     * items are not offered, and applyWallpaper returns without doing anything.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    private boolean canShare = true;
    private boolean captionsAvailable = true;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * by WallpaperSetReceiver. The attach-data chooser path never sets it, so no success toast
     * follows that path.
     */
    private boolean wallpaperPending = false;
    /**
     * Initial value only; onCreate and onRestoreInstanceState overwrite it, and getItem passes it
     * to each fragment when the fragment is built.
     */
    private boolean captionsVisible = captionsAvailable;
    /**
     * Obtained in onCreate and handed to every fragment that getItem builds.
     */
    private PhotoLoader photoLoader = null;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart and passes any other style
        // through unchanged. For example, UnpinnedNoImage becomes PinnedNoImage.
        int baseOverrideStyleResId = super.getDetailOverridesResId();
        if (baseOverrideStyleResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (baseOverrideStyleResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return baseOverrideStyleResId;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery171056_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain the pager and contentAdLayout views that onCreate
        // looks up by id.
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery171056_activity_title);

        // On recreation the saved toggle wins, and it defaults to true when the key is missing; a
        // fresh launch starts from captionsAvailable.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAvailable;
        }

        // The receiver registered here is unregistered in onDestroy; it must be registered only
        // once, because unregistering a receiver twice throws.
        photoLoader = PhotoLoader.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = (PhotoViewPager) findViewById(R.id.pager);

        // Set the page margin
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16,
                getResources().getDisplayMetrics());

        // 16 dp converted to pixels at the screen density and truncated by the cast. For example,
        // a density of 2.0 gives a 32 px gap between pages.
        viewPager.setPageMargin(pageMargin);

        // The adapter must be attached before setCurrentItem below, otherwise the pager has no
        // pages to move to.
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // The launching intent may name a starting page under "index_position". The default of -1
        // leaves the pager on page 0, and false jumps to the page without a scroll animation.
        if (restoreIndexFromIntent) {
            // If we're restoring a specific index
            int index = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                index = extras.getInt("index_position", -1);
            }
            if (index != -1) {
                viewPager.setCurrentItem(index, false);
            }
        }

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call for a
        // deferred load.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout, AdPlacement.CONTENT);
    }

    /**
     * Copies the asset at position into getFilesDir() under a timestamp name that keeps the
     * asset's extension. For example, "beach.png" copied at millisecond 12345 becomes "12345.png".
     * Each call writes a new file. The intent carries a content URI to that file and a read grant.
     * The result is null when sharing is off or any step fails.
     */
    private Intent createShareIntent(int position) {
        if (!canShare) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        String assetFilePath = getPhotoAssetPath(position);
        if (assetFilePath != "") {
            final String filetype = assetFilePath.substring(assetFilePath.lastIndexOf("."));
            File outputFile = new File(getFilesDir(), System.currentTimeMillis() + filetype);
            InputStream in = null;
            FileOutputStream out = null;
            try {
                in = getAssets().open(assetFilePath);
                byte[] buff = new byte[1024];

                out = new FileOutputStream(outputFile);

                int read = 0;

                // Copies the asset in 1024-byte chunks and stops once read returns 0 or -1.
                while ((read = in.read(buff, 0, buff.length)) > 0) {
                    out.write(buff, 0, read);
                }
                // Both streams are closed before the URI is handed out, so the receiving app sees
                // a fully written file.
                out.close();
                in.close();

                // The authority is the package name followed by ".provider". The read grant below
                // lets the chosen app open this content URI without holding storage permission
                // itself.
                Uri contentUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                return shareIntent;
            } catch (Exception exc) {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException closeExc) {
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using. A null from createShareIntent
     * passes straight through, and callers then show nothing.
     */
    private Intent createShareChooser(int position) {
        if (!canShare) {
            return null;
        }
        Intent shareIntent = createShareIntent(position);
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Joins the fixed gallery asset folder with the file name at position. A position outside the
     * array returns "", for example position 3 in an array of 3 names.
     */
    private String getPhotoAssetPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery171056_photo_files);
        if (position < 0 || position >= photoFiles.length || photoFiles[position] == "") {
            return "";
        }
        return "Gallery171056/gallery_846944_724619_171056/" + photoFiles[position];
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for that position or creates
     * one. The bounds check lets callers pass position + 1 on the last page safely.
     */
    private void refreshFragment(int position, final boolean showCaptions, final boolean animate) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            final PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Both the page on the left and the one sliding in from the right get the current caption
        // state without animation. A page built before a toggle therefore shows the right state as
        // soon as it comes into view.
        refreshFragment(position, captionsVisible, false);
        refreshFragment(position + 1, captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // not implemented
    }

    @Override
    public final void onPageSelected(int position) {
        // Drops the pager's cachedPage reference before the newly selected page is refreshed.
        viewPager.cachedPage = null;
        refreshFragment(position, captionsVisible, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu loses any item whose feature is off. The share item is then added in
        // code, with an icon, as an always-visible action.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (canShare) {
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                // Shares the page currently showing. The item counts as handled even when no
                // chooser could be built.
                Intent chooser = createShareChooser(viewPager.getCurrentItem());
                if (chooser != null) {
                    startActivity(chooser);
                }
                return true;
            }
            case R.id.set_as_wallpaper: {
                setWallpaper();
                return true;
            }
            case R.id.captions: {
                // Flips the shared flag first. The current page then animates its change, and
                // every other live fragment in fragmentRefs switches without animation. A
                // reference that was cleared or collected yields null and is skipped. Pages built
                // later pick up the new state through getItem.
                captionsVisible = !captionsVisible;
                final int currentItem = viewPager.getCurrentItem();
                refreshFragment(currentItem, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        cached = ref.get();
                    }
                    final PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void setWallpaper() {
        // Without write permission: if a rationale is due, a dialog requests the permission on OK
        // and does nothing on Cancel; otherwise the permission is requested at once. With
        // permission, the current page goes straight to applyWallpaper.
        storageRequestCode = 2;
        // Check for permissions
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationaleText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery171056_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(rationaleText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only the first grant result is checked. A denial, or an empty result from a
                // cancelled request, does nothing. The page used is whichever is current when the
                // result arrives, which may differ from the page where the request started.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyWallpaper(viewPager.getCurrentItem());
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both entries use item id 0 and are told apart by group id: 1 for wallpaper and 3 for
        // share. onContextItemSelected dispatches on the group id.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int currentItemIndex = viewPager.getCurrentItem();
        // Falls back to the base handler when the pager reports no current item.
        if (currentItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                if (canSetWallpaper) {
                    setWallpaper();
                }
                return true;
            }
            // Group 2 is consumed without any action; no entry in this menu is added with that
            // group.
            case 2: {
                return true;
            }
            case 3: {
                if (canShare) {
                    Intent chooser = createShareChooser(currentItemIndex);
                    if (chooser != null) {
                        startActivity(chooser);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Two paths. Below Gingerbread, when attach-data is unsupported, the asset stream goes
     * straight to WallpaperManager. Otherwise the image is exported to Pictures, a MediaStore
     * content URI is found or created for it, and an ACTION_ATTACH_DATA chooser lets the user pick
     * the app that sets it.
     */
    private void applyWallpaper(int itemIndex) {
        if (!canSetWallpaper) {
            return;
        }
        // Old platforms set the wallpaper directly from the asset stream
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.supportsAttachData()) {
            final String assetPath = getPhotoAssetPath(itemIndex);
            if (assetPath != "") {
                try {
                    // The flag is raised before setStream, so the wallpaper-changed broadcast that
                    // follows shows the success toast; an IOException lowers it again and shows
                    // the failure toast.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(is);
                    } finally {
                        // The finally block closes the asset stream even when setStream throws.
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                    return;
                } catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                return;
            }
        }

        if (!canSetWallpaper) {
            return;
        }
        final String assetPath = getPhotoAssetPath(itemIndex);
        if (assetPath != "") {
            Uri exportedImage = exportImageToPictures(itemIndex, canSetWallpaper);
            File wallpaperFile = new File(exportedImage.getPath());
            Uri imageUri = null;
            String wallpaperFilePath = wallpaperFile.getAbsolutePath();
            // Looks up an existing MediaStore row whose DATA column equals the exported path. If
            // one is found, its _ID is appended to the images URI; for example, id 42 gives
            // EXTERNAL_CONTENT_URI/42.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{wallpaperFilePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                imageUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
            } else if (wallpaperFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, wallpaperFilePath);
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
                cursor.close();
            }

            if (imageUri != null) {
                Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                wallpaperIntent.setDataAndType(imageUri, "image/*");
                wallpaperIntent.putExtra("mimeType", "image/*");
                // The grants and the mimeType extra let the receiving app read the image. NEW_TASK
                // is set on the chooser.
                wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivityTitleForAnalytics();
                try {
                    startActivity(chooser);
                } catch (ActivityNotFoundException e) {
                    if (WallpaperCompat.hasWallpaperPicker(this)) {
                        WallpaperCompat.openWallpaperPicker(this);
                    } else {
                        try {
                            if (assetPath != "") {
                                try {
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(assetPath);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    } finally {
                                        is.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException e1) {
                        }
                    }
                }
            }
        }
    }

    private Uri exportImageToPictures(int position, boolean setAsWallpaper) {
        final String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            File exportedImage = null;
            if (uri != null) {
                String lastSegment = uri.getLastPathSegment();
                String type = lastSegment.substring(lastSegment.lastIndexOf("."));
                String name = lastSegment;
                if (setAsWallpaper) {
                    if (lastSegment == null || "".equals(lastSegment)) {
                        type = ".jpg";
                        name = "wallpaper";
                    } else {
                        name = "wallpaper";
                        type = lastSegment.substring(lastSegment.lastIndexOf("."));
                    }
                } else if (lastSegment == null || "".equals(lastSegment)) {
                    name = "image";
                    type = ".jpg";
                }

                String export_file = null;
                String picturesPath;
                // Froyo and later use the public Pictures directory; older builds append
                // "Pictures" to the external storage root. Both use the same app subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "90 Anime Boy Wallpaper";
                } else {
                    picturesPath = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "90 Anime Boy Wallpaper";
                }
                File baseDir = new File(picturesPath);
                // Creates the whole folder chain when it is missing, so uniqueFilePath and the
                // copy have a place to write.
                if (!baseDir.exists()) {
                    baseDir.mkdirs();
                }
                String dirPath = baseDir.getAbsolutePath();
                if (dirPath != null) {
                    export_file = uniqueFilePath(dirPath, name, type);
                }
                Uri result = null;
                if (export_file != null) {
                    result = Uri.parse(export_file);
                    if (result != null) {
                        exportedImage = new File(result.getPath());
                    }
                }

                if (exportedImage != null) {
                    try {
                        // openFd works only for assets stored uncompressed; otherwise it throws an
                        // IOException, which is handled by the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), exportedImage);
                        // Asks the media scanner to index the new file so gallery apps can list
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // No partial copy is left to be offered as the wallpaper.
                        exportedImage.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return result;
            }
        }
        return null;
    }

    private static String uniqueFilePath(String dir, String name, String extension) {
        int copyValue = 0;
        String filename = name + extension;
        File candidate = new File(dir, filename);

        while (candidate.exists()) {
            copyValue++;
            filename = name + copyValue + extension;
            candidate = new File(dir, filename);
        }
        return "file://" + dir + File.separator + filename;
    }

    /**
     * Streams the asset to dest through 8 KB buffers. Failures are printed and rethrown to the
     * caller. The finally block closes the input first and then the output, and closing the output
     * flushes its buffer; an error while closing is rethrown as well.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            byte[] buf = new byte[8192];
            in = new BufferedInputStream(src.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);

            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the caption toggle under "CaptionState", which both onCreate and
        // onRestoreInstanceState read back with a default of true.
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Reads the same saved toggle again, after onStart, before the base class restores the
        // view state.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // This override and the lifecycle overrides after it only call through to the base class.
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     * fragmentRefs maps each position to a weak reference to the last fragment instantiated there,
     * and the caption toggle reads it.
     */
    public final class PhotoPagerAdapter
            extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the photo file array, read again from resources on
            // every call.
            return getResources().getStringArray(R.array.Gallery171056_photo_files).length;
        }

        @Override
        public final android.support.v4.app.Fragment getItem(int position) {
            // Returns null when resources or any of the three arrays are unavailable. The title
            // and caption arrays must have at least as many entries as the file array, or indexing
            // by position fails.
            Fragment frag = null;
            Resources res = getResources();
            if (res == null) {
                return frag;
            }
            final String[] photoFiles = res.getStringArray(R.array.Gallery171056_photo_files);
            final String[] photoTitles = res.getStringArray(R.array.Gallery171056_photo_titles);
            final String[] photoCaptions = res.getStringArray(R.array.Gallery171056_photo_captions);
            if (photoFiles == null || photoTitles == null || photoCaptions == null) {
                return frag;
            }
            frag = PhotoViewerFragment.newInstance("Gallery171056" + "/" +
                            "gallery_846944_724619_171056" + "/" +
                            photoFiles[position], photoTitles[position],
                    photoCaptions[position],
                    captionsVisible,
                    photoLoader);

            return frag;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference but keeps the map entry, so later lookups for this
            // position yield null until the page is instantiated again.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null)
                ref.clear();
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns either the fragment it already holds or a newly created one;
            // the old reference for this position is cleared and replaced.
            Object obj = super.instantiateItem(container, position);
            if (obj != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) ref.clear();
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return obj;
        }
    }

    /**
     * Receives every wallpaper-changed broadcast but shows the success toast only while a direct
     * set is pending. It then clears the flag, so each direct set produces at most one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context c, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }


    }
}
