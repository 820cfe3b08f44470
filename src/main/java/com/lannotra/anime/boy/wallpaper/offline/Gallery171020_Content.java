/*
 * Shows the bundled asset photos in a swipeable pager and lets the user toggle captions, share the
 * current photo, or apply it as the device wallpaper. A FragmentStatePagerAdapter builds one
 * PhotoViewerFragment per entry in the photo-file string array. The activity pushes the shared
 * captionsShown flag into live fragments on scroll, on page selection and from the captions menu
 * item. Sharing copies the asset into the app's files directory and hands out a FileProvider URI.
 * Setting a wallpaper first checks the storage permission, exports the asset to public Pictures
 * and offers a MediaStore URI through ACTION_ATTACH_DATA, falling back to the wallpaper picker or
 * WallpaperManager. A broadcast receiver turns the wallpaperPending flag into a success toast.
 */
package com.lannotra.anime.boy.wallpaper.offline;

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

/**
 * Implements ViewPager.OnPageChangeListener itself, so the pager's scroll and selection callbacks
 * land in this activity and can reach the adapter and the caption flag directly.
 */
public class Gallery171020_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Static, so every instance of this activity shares one helper; in this class it is used only
     * for the parent-reachability check.
     */
    private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();
    PhotoViewPager pager;
    PhotoPagerAdapter adapter;
    int lastPosition = -1;
    /**
     * When true, onCreate reads the "index_position" extra from the launching intent and opens the
     * pager on that photo.
     */
    private boolean useIntentIndex = true;
    /**
     * Computed once, when the activity object is constructed; it hides the wallpaper menu and
     * context items and turns applyWallpaper into a no-op when the device reports wallpapers as
     * disabled.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsEnabled = true;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregistering throws or the receiver leaks.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * Set to true just before WallpaperManager.setStream is called and cleared on an IOException,
     * or when the receiver sees ACTION_WALLPAPER_CHANGED. The ACTION_ATTACH_DATA path never sets
     * it, so a wallpaper chosen in another app produces no toast here.
     */
    private boolean wallpaperPending = false;
    /**
     * Single source of caption visibility: passed to each new fragment in getItem, toggled by the
     * captions menu item and saved under "CaptionState" across recreation.
     */
    private boolean captionsShown = captionsEnabled;
    /**
     * Null until onCreate runs; getItem hands it to every fragment it creates, so it must be
     * assigned before the adapter is attached to the pager.
     */
    private PhotoLoader photoLoader = null;

    // variables used for permissions
    private int permissionRequestCode;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this,"material");
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, so the photo viewer always
        // uses the pinned toolbar variant; any other style is returned unchanged.
        int retValue = super.getDetailOverridesResId();
        if (retValue == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            retValue = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (retValue == R.style.DetailOverrides_UnpinnedNoImage) {
            retValue = R.style.DetailOverrides_PinnedNoImage;
        }

        return retValue;
    }



    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        // Both branches return an array, so callers never see null; an empty resource array is
        // replaced by a new zero-length array.
        if (parentClassNames.length > 0) {
            return parentClassNames;
        }
        else {
            return new String[0];
        }
    }

    /**
     * Gets the title that the tracker will use for this activity
     *
     * @return the title that the tracker will use for this activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery171020_activity_title);
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain the pager and contentAdLayout views that onCreate
        // looks up by id.
        setContentView(R.layout.photo_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Do basic inits
        super.onCreate(savedInstanceState);

        // Set the toolbar title.
        setToolbarTitle(R.string.Gallery171020_activity_title);

        // Saved state takes priority over the default; if the key is missing, getBoolean falls
        // back to true rather than to captionsEnabled.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsEnabled;
        }

        // Fetched before the adapter is created so that getItem can pass a non-null loader to each
        // fragment.
        photoLoader = PhotoLoader.getInstance(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
        // Listens for ACTION_WALLPAPER_CHANGED for the whole life of the activity, so a direct
        // WallpaperManager set can be confirmed asynchronously.
        this.registerReceiver(wallpaperChangeReceiver, filter);

        this.adapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager) findViewById(R.id.pager);

        // Set the padding such that there's a small margin on each side
        int pixelsBetween = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // 16 dp converted to pixels for the current screen density; for example, at density 2.0
        // the gap between pages becomes 32 px.
        pager.setPageMargin(pixelsBetween);

        // The adapter must be attached before setCurrentItem below, otherwise the pager has no
        // pages to move to.
        this.pager.setAdapter(this.adapter);
        this.pager.setOnPageChangeListener(this);

        // Choose the current index
        int currentIndex = -1;
        if (useIntentIndex) {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                // A missing extras bundle or a missing key leaves currentIndex at -1, so the pager
                // stays on the first photo.
                currentIndex = extras.getInt("index_position", -1);
            }

            if (currentIndex != -1) {
                // false jumps straight to the page without the smooth-scroll animation.
                this.pager.setCurrentItem(currentIndex, false);
            }
        }

        // Set up the ads for the activity
        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content-placement ad into the layout's ad container; onDelayedAdLoad repeats
        // the same call when the base class defers ad loading.
        AdLoader.loadAd(this, adViewLayout, AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registerReceiver call in onCreate; each created activity registers exactly
        // once, so it unregisters exactly once here.
        this.unregisterReceiver(this.wallpaperChangeReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adViewLayout, AdPlacement.CONTENT);
    }

    /**
     * Creates an intent for sharing loaded image.
     *
     * @param index
     *            Index of the image to be shared.
     */
    private Intent createShareIntent(int index) {
        // The result stays null when sharing is disabled, when the index maps to no asset, or when
        // copying or building the URI fails; createShareChooser passes that null on, and callers
        // then start nothing.
        Intent intent = null;

        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String assetPath = getPhotoAssetPath(index);
            if (assetPath != "") {
                // Keep the extension of the asset, but replace its filename with a timestamp
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                // Assets cannot be read by other apps, so a uniquely named copy, for example
                // "<millis>.jpg", is written into the app's files directory on every share.
                String fileName = System.currentTimeMillis() + extension;
                File cacheFile = new File(getFilesDir(), fileName);
                InputStream phAsset = null;
                FileOutputStream fOutput = null;
                try {
                    // Copy the asset to the files directory so that it can be read by external apps
                    phAsset = this.getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    int offset;
                    fOutput = new FileOutputStream(cacheFile);

                    // Copies in 1 KB chunks; the loop ends when read returns -1 at end of stream,
                    // and also if it returns 0.
                    while ((offset = phAsset.read(buffer, 0, buffer.length)) > 0) {
                        fOutput.write(buffer, 0, offset);
                    }

                    // Both streams are closed before the URI is built, so the file is complete by
                    // the time a receiving app opens it.
                    fOutput.close();
                    phAsset.close();

                    // The authority is the package name plus ".provider"; it has to match a
                    // FileProvider declared in the manifest, or getUriForFile throws and the catch
                    // below returns null.
                    Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", cacheFile);

                    // Grants the receiving app temporary read access to the content URI placed in
                    // EXTRA_STREAM.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception ex) {
                    // Any failure discards the whole intent and best-effort closes whichever
                    // streams were opened; errors from closing are ignored.
                    intent = null;
                    try {
                        if (fOutput != null) {
                            fOutput.close();
                        }
                        if (phAsset != null) {
                            phAsset.close();
                        }
                    } catch (IOException closeEx) {
                    }
                }
            } else {
                intent = null;
            }
        }

        return intent;
    }

    /**
     * Wraps the share intent in a system chooser titled with share_using; a null share intent
     * stays null, so no chooser is shown.
     */
    private Intent createShareChooser(int index) {
        Intent retValue = null;
        if (shareEnabled) {
            retValue = createShareIntent(index);
            if (retValue != null) {
                retValue = Intent.createChooser(retValue, getString(R.string.share_using));
            }
        }

        return retValue;
    }

    /**
     * Maps a pager index to a path inside the fixed asset folder; an index outside the photo-file
     * array yields the empty string, which callers check before opening anything.
     */
    private String getPhotoAssetPath(int index) {
        String assetPath = "";
        final String basePath = "Gallery171020/gallery_846944_724619_171020/";

        String[] photoFilenames = getResources().getStringArray(R.array.Gallery171020_photo_files);
        if (index >= 0 && index < photoFilenames.length && photoFilenames[index] != "") {
            assetPath = basePath + photoFilenames[index];
        }

        return assetPath;
    }

    /**
     * The bounds check lets callers pass position + 1 on the last page without error.
     * instantiateItem returns the fragment already held for that position, or creates it, and also
     * refreshes its weak reference in fragmentRefs.
     */
    private void updateFragmentState(int fragmentPosition, boolean captionsShown, boolean fade) {
        if (fragmentPosition >= 0 && fragmentPosition < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, fragmentPosition);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsShown, fade);
            }
        }
    }

    /**
     * Page scroll callback: refreshes the caption state of the current and the next page.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updates both the page being left and the one sliding in, so the neighbour already shows
        // the right caption state while it is partly visible; no fade is used mid-drag.
        updateFragmentState(position, captionsShown, false);
        updateFragmentState(position + 1, captionsShown, false);
    }

    /**
     * Page selection callback: refreshes the caption state of the selected page.
     */
    @Override
    public final void onPageSelected(int position) {

        this.pager.cachedPage = null;

        updateFragmentState(position, captionsShown, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated first, then entries for disabled features are removed, so the XML
        // can always list them.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {

            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add a share action button on the action bar
        if (shareEnabled) {
            // The share action is added in code under R.id.share, so onOptionsItemSelected handles
            // it the same way as an inflated item.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentPhoto = -1;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.set_as_wallpaper:
                setAsWallpaper();
                return true;
            case R.id.captions:
                // The visible page fades its captions; the other live pages switch instantly in
                // the loop below.
                captionsShown = !captionsShown;
                int index = pager.getCurrentItem();
                updateFragmentState(index, captionsShown, true);

                // Make sure that the captions state is updated in all photo fragments of the adapter
                PhotoViewerFragment fragment;
                // Only fragments still reachable through weak references are updated. Destroyed
                // pages are rebuilt by getItem, which reads the new captionsShown value, so they
                // come back in the right state.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment cachedFragment = null;
                    // A position that was never instantiated has no map entry and returns null; a
                    // cleared reference returns null from get, and both are skipped.
                    WeakReference<Fragment> weakRef = adapter.fragmentRefs.get(i);
                    if (weakRef != null) {
                        cachedFragment = weakRef.get();
                    }
                    fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != index && fragment != null) {
                        fragment.setCaptionsVisible(captionsShown, false);
                    }
                }

                return true;
            case R.id.share:
                // Always shares the page the pager is showing, not the page on which the menu was
                // opened.
                currentPhoto = pager.getCurrentItem();
                Intent shareChooser = createShareChooser(currentPhoto);
                if (shareChooser != null) {
                    startActivity(shareChooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setAsWallpaper() {

        permissionRequestCode = 2; // Permission request code for setting the wallpaper

        // Exporting writes to public external storage, so this permission is checked first. If
        // granted, the photo is applied now. If the user declined before, a rationale dialog is
        // shown; otherwise the system is asked directly, and the answer arrives in
        // onRequestPermissionsResult under code 2.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            /*
            * Check if the user explicitly denied the permission in the past
            */
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
            if (showRationale)
            {
                // The user explicitly denied the permission. Make sure they know what they are missing
                String text = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Both dialog buttons share this listener; only the positive button asks
                        // again, and cancel leaves the wallpaper unset.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // The user acknowledged that they want wallpaper functionality.
                            // Request the permission again
                            ActivityCompat.requestPermissions(Gallery171020_Content.this,
                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .create()
                        .show();
            }
            else
            {
                // Request the permission from the OS
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        }
        else
        {
            // Permission is granted
            int currentPhoto = pager.getCurrentItem();
            // The photo is read from the pager at the moment of the tap, the same way as in the
            // permission-result path.
            applyWallpaper(currentPhoto);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: // Wallpaper access request
                // An empty result array, as from an interrupted request, does nothing; on a grant
                // the wallpaper is taken from the page current when the result arrives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    applyWallpaper(pager.getCurrentItem());
                }
                break;
            default:
                // Any other request code goes to the base class, which may have issued it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The items are told apart by group id, 1 for wallpaper and 3 for share, with item id 0
        // for both; onContextItemSelected switches on these group ids.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPhoto = pager.getCurrentItem();

        // Guards against an empty pager, where getCurrentItem can report -1.
        if (currentPhoto != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        setAsWallpaper();
                    }

                    return true;
                // Group 2 is consumed without any action; onCreateContextMenu never adds an item
                // to that group.
                case 2:
                    return true;
                case 3:
                    // Handle share option
                    if (shareEnabled) {
                        Intent shareIntent = createShareChooser(currentPhoto);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    return true;
            }

            // Group ids not handled above fall through to the base class.
            return super.onContextItemSelected(item);

        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Applies a wallpaper for a photo at a given index.
     *
     * @param index
     *            Index of the photo to apply as a wallpaper.
     */
    private void applyWallpaper(int index) {

        if (wallpaperEnabled) {
            String assetPath;

            // On API levels below Gingerbread the photo goes straight to WallpaperManager, unless
            // WallpaperCompat reports that ACTION_ATTACH_DATA is supported. Otherwise the photo is
            // first exported to public storage so another app can open it through MediaStore.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.supportsAttachData()) {
                if (wallpaperEnabled) {
                    assetPath = getPhotoAssetPath(index);
                    if (assetPath != "") {
                        Uri photoUri = exportPhotoToPictures(index, wallpaperEnabled);
                        File fFile = new File(photoUri.getPath());
                        String path = fFile.getAbsolutePath();
                        ContentResolver cr = getContentResolver();
                        // Queries for an existing media row for the exported file, so a file that
                        // is already indexed is not inserted twice.
                        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, "_data=? ", new String[] {path}, null);
                        Uri contentUri = null;

                        // An existing row is addressed by its id; for example, id 42 gives
                        // EXTERNAL_CONTENT_URI with "/42" appended.
                        if (c != null && c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            contentUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
                        } else {
                            // With no row yet, one is inserted for the file if it exists. A
                            // deleted file, as after a failed copy in exportPhotoToPictures,
                            // leaves contentUri null, and no intent is sent.
                            if (fFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put("_data", path);
                                Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                contentUri = cr.insert(baseUri, values);
                            } else {
                                contentUri = null;
                            }
                        }
                        // The cursor is closed on both branches, whether or not a row was found.
                        if (c != null) {
                            c.close();
                        }

                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA asks another app to use the image, for example as
                            // a wallpaper; the "mimeType" extra repeats the type for handlers that
                            // read it from extras, and both grant flags let the chosen app open
                            // the content URI.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chosen app start in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();

                            boolean nativeWallpaperAppLaunched = false;
                            // startActivity throws ActivityNotFoundException when nothing can
                            // handle the chooser; the flag records whether that happened.
                            try {
                                startActivity(chooser);
                                nativeWallpaperAppLaunched = true;
                            } catch (ActivityNotFoundException exception) {
                                nativeWallpaperAppLaunched = false;
                            }

                            // When no app can take ACTION_ATTACH_DATA, the wallpaper picker is
                            // tried first, and only then is the asset streamed to WallpaperManager
                            // directly.
                            if (!nativeWallpaperAppLaunched) {
                                if (WallpaperCompat.hasWallpaperPicker(this)) {
                                    WallpaperCompat.openWallpaperPicker(this);
                                } else {
                                    // Set the wallpaper directly from the asset
                                    try {
                                        try {
                                            // The flag is raised before setStream, so the
                                            // ACTION_WALLPAPER_CHANGED broadcast that follows a
                                            // successful set finds it true and shows the success
                                            // toast.
                                            wallpaperPending = true;
                                            InputStream in = getResources().getAssets().open(assetPath);
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            try {
                                                wm.setStream(in);
                                            } finally {
                                                // The asset stream is closed even when setStream
                                                // throws.
                                                in.close();
                                            }
                                            getActivityTitleForAnalytics();
                                        } catch (IOException e) {
                                            // On failure the flag is lowered so that a later,
                                            // unrelated wallpaper change does not show a success
                                            // toast.
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (java.lang.NullPointerException exception) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // This branch streams the asset straight into WallpaperManager, without exporting
                // a file or asking the permission-dependent MediaStore path.
                assetPath = getPhotoAssetPath(index);
                if (assetPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream in = getResources().getAssets().open(assetPath);
                        WallpaperManager wm = WallpaperManager.getInstance(this);
                        try {
                            wm.setStream(in);
                        } finally {
                            in.close();
                        }
                        getActivityTitleForAnalytics();

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private Uri exportPhotoToPictures(int index, boolean wallpaper) {
        String assetPath = getPhotoAssetPath(index);
        String fileName = "image";
        String fileExt = ".jpg";
        File baseDir;

        if (assetPath != "") {
            Uri parsedUri = Uri.parse(assetPath);
            if (parsedUri != null) {
                fileName = parsedUri.getLastPathSegment();
                // The extension runs from the last dot of the asset's file name; for example,
                // "b.png" gives ".png".
                fileExt = fileName.substring(fileName.lastIndexOf("."));
                if (wallpaper) {
                    fileName = (fileName == null || "".equals(fileName)) ? "wallpaper" : fileName;
                    fileExt = (fileName == null || "".equals(fileName)) ? ".jpg" : fileName
                            .substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                } else {
                    fileName = (fileName == null || "".equals(fileName)) ? "image" : fileName;
                    fileExt = (fileName == null || "".equals(fileName)) ? ".jpg" : fileName
                            .substring(fileName.lastIndexOf("."));
                }
            } else {
                return null;
            }
        } else {
            return null;
        }

        Uri imageUri = null;

        // Set up a directory for the image in public pictures
        File photosDir;
        // Newer builds ask the system for the public Pictures directory; older ones build
        // ".../Pictures" by hand under the external storage root. Both end in the same app-named
        // subfolder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            photosDir = new File(baseDir, java.io.File.separator + "90 Anime Boy Wallpaper");
        } else {
            baseDir = Environment.getExternalStorageDirectory();
            photosDir = new File(baseDir + java.io.File.separator + "Pictures" +
                    java.io.File.separator + "90 Anime Boy Wallpaper");
        }

        // Create the directory if it has not already been created
        if (!photosDir.exists()) {
            // mkdirs also creates missing parent directories.
            photosDir.mkdirs();
        }

        // Find an available filename
        String imagePath = photosDir.getAbsolutePath();
        if (imagePath != null) {
            imagePath = findAvailableFilePath(imagePath, fileName, fileExt);
        }

        File photoFile = null;
        if (imagePath != null) {
            imageUri = Uri.parse(imagePath);
            if (imageUri != null) {
                photoFile = new File(imageUri.getPath());
            }
        }

        // Copy the asset to the available image path
        if (photoFile != null) {
            try {
                // openFd works only for assets stored uncompressed in the package; a compressed
                // asset makes it throw an IOException, which is handled below like any other copy
                // failure.
                copyAssetToFile(getResources().getAssets().openFd(assetPath), photoFile);

                Intent scanningIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                // Asks the media scanner to index the new file so it shows up in MediaStore and in
                // gallery apps.
                sendBroadcast(scanningIntent);
            } catch (IOException e) {
                e.printStackTrace();
                // No partial copy is left to be offered as the wallpaper.
                photoFile.delete();
                // imageUri is still returned after this failure, but because the file was deleted,
                // applyWallpaper's exists check then produces no content URI.
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }

        return imageUri;
    }

    private static String findAvailableFilePath(String directory, String filename, String fileExt) {
        // Tries the bare name first and then appends a counter; for example, if wallpaper.jpg and
        // wallpaper1.jpg both exist, the result ends in wallpaper2.jpg.
        String searchFileName = filename + fileExt;
        File searchFile = new File(directory, searchFileName);

        int i = 0;
        while (searchFile.exists()) {
            i++;
            searchFileName = filename + i + fileExt;
            searchFile = new File(directory, searchFileName);
        }

        return "file://" + directory + java.io.File.separator + searchFileName;
    }

    private static void copyAssetToFile(AssetFileDescriptor assetFD, File toFile) throws IOException {

        InputStream fromAsset = null;
        OutputStream toSd = null;
        try {
            byte[] data = new byte[1024 * 8];
            // The asset is copied through buffered streams in 8 KB chunks until read returns -1.
            fromAsset = new BufferedInputStream(assetFD.createInputStream());
            toSd = new BufferedOutputStream(new FileOutputStream(toFile));

            int count;
            while ((count = fromAsset.read(data)) != -1) {
                toSd.write(data, 0, count);
            }
        } catch (IOException e) {
            // Errors are logged and rethrown so that exportPhotoToPictures can delete the partial
            // file and warn the user.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (fromAsset != null) {
                    fromAsset.close();
                }
                if (toSd != null) {
                    // Closing the buffered output stream flushes its last chunk to disk, so a
                    // failure while closing is also rethrown as a copy failure.
                    toSd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (state != null) {
            // The "CaptionState" key must match the key read back in onCreate and
            // onRestoreInstanceState.
            state.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Runs after onCreate and reads the same saved value again, with the same default of
            // true when the key is absent.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // These lifecycle overrides only call through to the base class.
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
     * Page scroll state callback; nothing to do here.
     */
    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Type label reported to analytics together with the activity title.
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * FragmentStatePagerAdapter destroys off-screen fragments and keeps only their saved state.
     * fragmentRefs lets the activity reach the fragments that are still alive without forcing new
     * ones to be created.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Keyed by pager position. Entries are cleared but never removed, so a lookup can return a
         * reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public final int getCount() {
            // Reads the resource array on every call; the page count equals the number of photo
            // files.
            return getResources().getStringArray(R.array.Gallery171020_photo_files).length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or builds a
            // new one through getItem.
            Object object = super.instantiateItem(container, position);

            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                //Save a reference to a safe fragment reference for this position
                WeakReference<Fragment> weakRef = fragmentRefs.get(position);
                // The previous reference for this position is cleared before being replaced, so
                // two entries never point at the same page.
                if (weakRef != null) {
                    weakRef.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // After the base class removes the fragment, its reference is cleared so the captions
            // toggle no longer reaches it.
            super.destroyItem(container, position, object);

            //Dereference a safe fragment reference for this position
            WeakReference<Fragment> weakRef = fragmentRefs.get(position);
            if (weakRef != null) {
                weakRef.clear();
            }
        }

        @Override
        public final Fragment getItem(int i) {
            Fragment retValue = null;
            String photoAssetPath;
            String photoTitle;
            String photoSnippet;

            // The same base path is used by getPhotoAssetPath; the two must stay equal, or the
            // page shown and the file shared or applied as wallpaper will differ.
            final String basePath = "Gallery171020/gallery_846944_724619_171020/";


            Resources res = getResources();
            if (res != null) {
                String[] photoFiles = res.getStringArray(R.array.Gallery171020_photo_files);
                String[] photoTitles = res.getStringArray(R.array.Gallery171020_photo_titles);
                String[] photoSnippets = res.getStringArray(R.array.Gallery171020_photo_captions);

                // The title and caption arrays are indexed with the same i as the file array, so
                // each needs at least getCount() entries.
                if (photoFiles == null || photoTitles == null || photoSnippets == null) {
                    retValue = null;
                } else {
                    photoAssetPath = basePath + photoFiles[i];
                    photoTitle = photoTitles[i];
                    photoSnippet = photoSnippets[i];
                    // captionsShown is read at creation time, so pages rebuilt after a toggle
                    // start in the current caption state.
                    retValue = PhotoViewerFragment.newInstance(photoAssetPath, photoTitle, photoSnippet,
                            captionsShown, photoLoader);
                }
            }

            return retValue;
        }
    }

    /**
     * An inner class, so it reads and resets the activity's wallpaperPending flag. Wallpaper
     * changes this activity did not start directly are ignored.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Lowered after one toast, so later wallpaper-changed broadcasts stay silent.
                wallpaperPending = false;
            }
        }

    }

}
