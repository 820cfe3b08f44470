/*
 * Shows a swipeable gallery of photos bundled as app assets, one page per entry of the
 * Gallery171055_photo_files string array, with options to toggle captions, share the current photo
 * and set it as wallpaper. onCreate builds the pager adapter, registers the wallpaper-changed
 * receiver and jumps to an index passed in the launching intent. Caption visibility lives in
 * captionsShown; it is pushed to page fragments on scroll, on page selection and on the menu
 * toggle, and it is saved across recreation. Sharing copies the asset into the app's private files
 * and hands it out through a file provider URI. Setting wallpaper first needs storage write
 * permission, then copies the asset into a public pictures folder, finds or inserts its media
 * store row and offers an attach-data chooser, falling back to the wallpaper picker or a direct
 * stream. wallpaperPending links a direct set to the receiver's success toast.
 */
package com.lannotra.anime.boy.wallpaper.offline;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

public class Gallery171055_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only used to
     * decide whether the parent screen is reachable.
     */
    private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    /**
     * Evaluated once when the activity object is built; it decides whether the wallpaper menu and
     * context items appear and guards every path in applyWallpaper.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
    private boolean captionsAvailable = true;
    /**
     * Copies captionsAvailable at construction, but onCreate overwrites it from the saved bundle
     * or from captionsAvailable again.
     */
    private boolean captionsShown = captionsAvailable;
    private boolean canShare = true;
    int initialPosition = -1;
    /**
     * When true, onCreate reads the starting page from the intent extra "index_position".
     */
    private boolean useIntentIndex = true;
    private PhotoLoader photoLoader = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * unregisterReceiver throws for an unknown receiver.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set true just before a direct WallpaperManager write, so the resulting wallpaper-changed
     * broadcast shows one success toast; cleared by the receiver or when the write fails.
     */
    private boolean wallpaperPending = false;
    /**
     * Set to 2 before a permission request; the rationale dialog passes this field, while the
     * direct request and onRequestPermissionsResult use the literal 2, so both must stay equal.
     */
    private int permissionRequestCode;

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps an unpinned detail style for its pinned counterpart and leaves any other style
        // unchanged, e.g. UnpinnedNoImage becomes PinnedNoImage.
        int i = super.getDetailOverridesResId();
        return i == R.style.DetailOverrides_UnpinnedWithBackgroundImage
                ? R.style.DetailOverrides_PinnedWithBackgroundImage
                : i == R.style.DetailOverrides_UnpinnedNoImage
                ? R.style.DetailOverrides_PinnedNoImage : i;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery171055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Gallery171055_activity_title);

        // After recreation the saved caption state wins; a bundle without the key falls back to
        // showing captions.
        if (bundle != null) {
            captionsShown = bundle.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsAvailable;
        }
        // The loader must exist before the adapter is set, because getItem hands it to every
        // fragment it creates.
        photoLoader = PhotoLoader.getInstance(this);
        registerReceiver(wallpaperChangeReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
        // The adapter is built before the pager is looked up and receives it next; page-change
        // events then come back to this activity.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager) findViewById(R.id.pager);
        // 16 dp becomes device pixels before the cast; at density 2.0 the page margin is 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // An absent extras bundle or a missing key both give -1, which leaves the pager on its
        // default first page; any other value jumps there without animation.
        if (useIntentIndex) {
            int startIndex;
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                startIndex = extras.getInt("index_position", -1);
            }
            else {
                startIndex = -1;
            }
            if (startIndex != -1) {
                viewPager.setCurrentItem(startIndex, false);
            }
        }

        // The content ad goes into contentAdLayout here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it does not outlive the activity.
        unregisterReceiver(wallpaperChangeReceiver);
    }

    /**
     * This and the following lifecycle overrides only call through to the base class.
     */
    @Override
    protected void onStart() {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used by onCreate when the base class signals
        // a delayed load.
        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, linearLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns null when sharing is off or the asset cannot be copied; otherwise the asset is
     * copied into the private files directory under a name made of the current time in
     * milliseconds plus the asset's extension, e.g. 123456 and "cat.png" give "123456.png", so
     * repeated shares do not overwrite each other.
     */
    private Intent createShareIntent(int photoIndex) {
        Intent shareIntent = null;
        if (canShare) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            String photoAssetPath = getPhotoAssetPath(photoIndex);
            if (photoAssetPath != "") {
                String extension = photoAssetPath.substring(photoAssetPath.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;

                File shareFile = new File(this.getFilesDir(), filename);
                InputStream assetStream = null;
                FileOutputStream shareStream = null;
                try {
                    assetStream = getAssets().open(photoAssetPath);
                    // Copies in 1 KB chunks; the loop ends when read returns 0 or -1 at end of
                    // stream.
                    byte[] buf = new byte[1024];
                    int len;
                    shareStream = new FileOutputStream(shareFile);
                    while ((len = assetStream.read(buf, 0, buf.length)) > 0) {
                        shareStream.write(buf, 0, len);
                    }
                    // Both streams are closed before the URI is built, so the file is complete
                    // when another app opens it.
                    shareStream.close();
                    assetStream.close();
                    // The provider authority is the package name followed by ".provider", e.g.
                    // "com.example" gives "com.example.provider".
                    Uri photoFileUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName()
                            + ".provider", shareFile);
                    // The read grant lets the chosen app open the content URI without holding
                    // storage permission itself.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoFileUri);
                }
                catch (Exception e) {
                    // Any failure to open, copy or wrap the asset closes what was opened and gives
                    // null, and createShareChooser passes that null on.
                    try {
                        if (shareStream != null) {
                            shareStream.close();
                        }
                        if (assetStream != null) {
                            assetStream.close();
                        }
                    } catch (IOException closeException) {
                    }
                    return null;
                }

            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled with share_using; a null share intent yields a
     * null chooser, which both callers skip.
     */
    private Intent createShareChooser(int photoIndex) {
        Intent chooser = null;
        Intent shareIntent;
        if (canShare) {
            shareIntent = createShareIntent(photoIndex);
            if (shareIntent != null) {
                chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));

            }
        }
        return chooser;
    }

    /**
     * Builds the asset path from two fixed folders and the file name at the given index, e.g.
     * index 0 with entry "a.jpg" gives "Gallery171055/gallery_846944_724619_171055/a.jpg" where
     * the separator is "/"; an index outside the array leaves the path as "".
     */
    private String getPhotoAssetPath(int photoIndex) {
        String path = "";
        final String[] photoFileNames = getResources().getStringArray(R.array.Gallery171055_photo_files);
        if (photoIndex >= 0 && photoIndex < photoFileNames.length && photoFileNames[photoIndex] != "") {
            path = "Gallery171055" + File.separator + "gallery_846944_724619_171055" + File.separator + photoFileNames[photoIndex];

        }
        return path;
    }

    /**
     * Out-of-range positions are ignored; instantiateItem returns the fragment already held for
     * that position or creates one, and the adapter override records it in fragmentRefs.
     */
    private void setFragmentCaptions(int position, boolean showCaptions, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // While scrolling, the page on the left and the one coming in on the right both get the
        // current caption state without animation; position + 1 past the last page is dropped by
        // the range check.
        setFragmentCaptions(position, captionsShown, false);
        setFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.cachedPage = null;
        setFragmentCaptions(position, captionsShown, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items for disabled features are removed from the inflated menu; the share item is added
        // in code instead.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }

            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }
        if (canShare) {
            // The share item is pinned to the action bar and given a share icon.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the wallpaper, captions and share items are handled here; any other item goes to
        // the base class.
        switch (itemId) {
            case R.id.set_as_wallpaper: {
                requestSetWallpaper();
                return true;
            }
            case R.id.captions: {
                // The current page animates its caption change, while every other fragment still
                // alive in fragmentRefs switches without animation; positions whose weak reference
                // is empty or was cleared are skipped.
                captionsShown = !captionsShown;
                int currentItem = viewPager.getCurrentItem();
                setFragmentCaptions(currentItem, captionsShown, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment cached = null;
                    WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(i);
                    if (reference != null) {
                        cached = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
                    if ((i != currentItem) && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }
                return true;
            }
            case R.id.share: {
                int currentItem = viewPager.getCurrentItem();
                Intent intent = createShareChooser(currentItem);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With the permission already granted the current photo is applied at once; otherwise
     * permission is requested, and the wallpaper is applied later in onRequestPermissionsResult if
     * the user grants it.
     */
    private void requestSetWallpaper() {
        permissionRequestCode = 2;
        final int hasExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button leaves the permission unrequested.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery171055_Content.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                };
                // The same listener serves both buttons; the cancel button closes the dialog
                // without asking for permission.
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();

            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);

            }

        } else {
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the base class; for code 2 a denial or an empty
        // result array does nothing.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Uses the page shown when the result arrives, which may differ from the page shown
            // when the request was made.
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
            // Context items are told apart by group id, 1 for wallpaper and 3 for share; every
            // item id is 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Groups 1, 2 and 3 report the item as handled even when their feature is off; group 2 has
        // no action. Other groups go to the base class.
        boolean success = true;
        int groupId = item.getGroupId();
        int photoIndex = viewPager.getCurrentItem();
        Intent intent;
        if (photoIndex != -1) {
            switch (groupId) {
                case 1: {
                    if (canSetWallpaper) {
                        requestSetWallpaper();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (canShare) {
                        intent = createShareChooser(photoIndex);
                        if (intent != null) {
                            startActivity(intent);

                        }
                    }
                    break;
                }
                default:
                    success = super.onContextItemSelected(item);
            }

        } else {
            success = super.onContextItemSelected(item);

        }
        return success;
    }

    /**
     * Applies the photo at the given index as wallpaper; the attach-data path first saves a public
     * copy named after "wallpaper", so other apps can read it through the media store.
     */
    private void applyWallpaper(int photoIndex) {
        // Every wallpaper path below depends on setting wallpaper being allowed.
        if (canSetWallpaper) {
            // On SDK 9 and up, or when WallpaperCompat supports attach data, the photo goes through
            // an ATTACH_DATA chooser. Otherwise its stream is written straight to WallpaperManager.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.supportsAttachData()) {
                if (canSetWallpaper) {
                    String photoAssetPath = getPhotoAssetPath(photoIndex);
                    if (photoAssetPath != "") {
                        // Passing true makes savePhotoToPictures name the copy "wallpaper" with
                        // the asset's extension, adding a number if such a file exists.
                        Uri photoFileUri = savePhotoToPictures(photoIndex, canSetWallpaper);
                        File photoFile = new File(photoFileUri.getPath());
                        String photoFilePath = photoFile.getAbsolutePath();
                        final ContentResolver cr = getContentResolver();
                        final Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        final String[] projection = { "_id" };
                        final String selection = "_data=? ";
                        final String[] selArgs = { photoFilePath };
                        // Looks up the image row whose _data column equals the saved file's path;
                        // a match with _id 42 gives the external images URI with "/42" appended.
                        Cursor cursor = cr.query(baseUri, projection, selection, selArgs, null);
                        Uri uri = null;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (photoFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put("_data", photoFilePath);
                            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        // The cursor is closed only after both branches, since the first branch
                        // reads from it.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The receiving app gets read and write access to the URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the chosen activity in its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException anfe) {
                                // If no app handles ATTACH_DATA, the wallpaper picker is preferred.
                                // Only without it is the asset set directly.
                                if (WallpaperCompat.hasWallpaperPicker(this)) { WallpaperCompat.openWallpaperPicker(this); return;
                                }
                                try {
                                    if (photoAssetPath != "") {
                                        try {
                                            // Set before setStream so that the wallpaper-changed
                                            // broadcast it triggers finds the flag and shows the
                                            // success toast.
                                            wallpaperPending = true;
                                            InputStream photoStream = getResources().getAssets().open(photoAssetPath);
                                            WallpaperManager manager = WallpaperManager.getInstance(this);
                                            try {
                                                manager.setStream(photoStream);
                                            } finally {
                                                photoStream.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException ime) {
                                            // A failed open or write clears the flag, so a later
                                            // wallpaper change made elsewhere does not show a
                                            // success toast.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    }
                                } catch (NullPointerException npe) {
                                }
                            }
                        }

                    }
                }
            } else {
                // This direct branch writes the asset stream to WallpaperManager with no public
                // copy and no media store entry.
                String photoAssetPath = getPhotoAssetPath(photoIndex);
                if (photoAssetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream photoStream = getResources().getAssets().open(photoAssetPath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(photoStream);
                        } finally {
                            photoStream.close();
                        }
                        getActivityTitleForAnalytics();
                    } catch (IOException ime) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    private Uri savePhotoToPictures(int position, boolean isWallpaper) {
        Uri photoFileUri = null;
        File photoFile = null;

        String photoPath = getPhotoAssetPath(position);
        Uri url;
        String filename;
        String fileExtension;
        String saveDirectoryPath;
        File saveDirectory;
        if (photoPath != "") {
            url = Uri.parse(photoPath);
            if (url != null) {
                filename = url.getLastPathSegment();
                // The extension includes the dot, e.g. "cat.png" gives ".png".
                fileExtension = filename.substring(filename.lastIndexOf("."));
                if (isWallpaper) {
                    if ((filename != null) && !"".equals(filename)) {
                        fileExtension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                    else {
                        filename = "wallpaper";
                        fileExtension = ".jpg";
                    }
                }
                else if ((filename == null) || "".equals(filename)) {
                    filename = "image";
                    fileExtension = ".jpg";
                }

                // From SDK 8 the system public Pictures directory is used; before that the folder
                // is built by hand under the external storage root.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                            , File.separator + "90 Anime Boy Wallpaper");
                }
                else {
                    saveDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "90 Anime Boy Wallpaper");

                }
                if (!saveDirectory.exists()) {
                    saveDirectory.mkdirs();
                }
                saveDirectoryPath = saveDirectory.getAbsolutePath();
                if (saveDirectoryPath != null) {
                    saveDirectoryPath = uniqueFilePath(saveDirectoryPath, filename, fileExtension);

                }
                if (saveDirectoryPath != null) {
                    photoFileUri = Uri.parse(saveDirectoryPath);
                    if (photoFileUri != null) {
                        photoFile = new File(photoFileUri.getPath());

                    }
                }
                if (photoFile != null) {
                    try {
                        // openFd needs the asset stored uncompressed, or it throws an IOException.
                        // On failure the stack trace is printed, the partial copy is removed and
                        // the user is told; the URI then names no file, so nothing is offered.
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), photoFile);
                        // The media scan broadcast asks the system to index the new file so
                        // gallery apps and the media store query can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoFileUri));

                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        photoFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }

                }

            }

        }
        return photoFileUri;
    }

    private static String uniqueFilePath(String parent, String filename, String fileExtension) {
        String previewFileName;
        File previewFile;
        int i = 0;
        previewFileName = filename + fileExtension;
        previewFile = new File(parent, previewFileName);

        while (previewFile.exists()) {
            previewFileName = filename + ++i + fileExtension;
            previewFile = new File(parent, previewFileName);

        }
        return "file://" + parent + File.separator + previewFileName;

    }

    /**
     * Copies through buffered streams in 8 KB reads until read returns -1; a copy or close failure
     * is printed and rethrown, so savePhotoToPictures deletes the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            final int BUFFER_SIZE = 8192;
            byte[] buffer = new byte[BUFFER_SIZE];
            inputStream = new BufferedInputStream(assetFd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();

            throw ioe;
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();

                throw ioe;
            }

        }
    }

    /**
     * Saves caption visibility under "CaptionState", the key read back in onCreate and
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the same key with the same default of true as onCreate, so both restore paths
            // agree.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every wallpaper change broadcast, but only toasts when this activity set the
     * wallpaper directly; clearing the flag limits it to one toast per set.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;

            }
        }
    }

    /**
     * One page per entry of the photo files array; each page is a PhotoViewerFragment.
     * fragmentRefs keeps a weak reference per position so the caption toggle can reach live pages
     * without keeping them from being freed.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the file array's length; titles and captions are indexed by the
            // same position in getItem.
            final String[] photoFileNames = getResources().getStringArray(R.array.Gallery171055_photo_files);
            return photoFileNames.length;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                final String[] photoFiles = res.getStringArray(R.array.Gallery171055_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery171055_photo_titles);
                String[] photoCaptions = res.getStringArray(R.array.Gallery171055_photo_captions);
                // The title and caption arrays must have at least as many entries as the file
                // array, or indexing them by position throws.
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) {
                    String photoFilePath = "Gallery171055" + File.separator + "gallery_846944_724619_171055" + File.separator + photoFiles[position];
                    String photoTitle = photoTitles[position];
                    String photoCaption = photoCaptions[position];
                    // Each new fragment starts with the caption state current at creation time and
                    // shares the activity's photo loader.
                    fragment = PhotoViewerFragment.newInstance(photoFilePath, photoTitle, photoCaption, captionsShown, photoLoader);
                }
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Only the referent is cleared; the map key stays, and the caption loop skips it
            // because get returns null.
            WeakReference<Fragment> oldRef = fragmentRefs.get(position);
            if (oldRef != null)
            {
                oldRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {

            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                // Any earlier reference for this position is cleared and replaced, so the map
                // holds at most one reference per position.
                WeakReference<Fragment> oldRef = fragmentRefs.get(position);
                if (oldRef != null)
                {
                    oldRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }
}
