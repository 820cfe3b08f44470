/*
 * Shows a swipeable gallery of photos bundled as app assets, where the user can toggle captions,
 * share the current photo or set it as the wallpaper. The pager adapter builds one viewer fragment
 * per entry of the photo file, title and caption arrays, and it keeps weak references so that the
 * captions toggle can reach every live page. Sharing copies the asset into private storage and
 * sends it through a file-provider URI. Setting a wallpaper first asks for storage permission,
 * then copies the asset into the public Pictures folder, registers it with the media store and
 * offers an ATTACH_DATA chooser, or streams the asset straight to WallpaperManager. The
 * `wallpaperPending` flag is shared with the wallpaper-changed receiver, which is registered in
 * onCreate and unregistered in onDestroy.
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

public class Gallery195100_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener
{
    /**
     * Static, so every instance of this activity uses the same helper; in this class it serves
     * only the parent-reachability check.
     */
    private static AndromoActivity.AndromoHelper sharedHelper = new AndromoActivity.AndromoHelper();
    /**
     * When false, onCreateOptionsMenu removes the captions item, and captionsVisible starts from
     * this value whenever there is no saved state.
     */
    private boolean captionsEnabled = true;
    /**
     * Gates the share toolbar item, the share context item and both share-intent builders.
     */
    private boolean shareEnabled = true;
    /**
     * Computed once, when the activity object is constructed; it hides the wallpaper menu and
     * context items and makes applyWallpaper return at once.
     */
    private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
    int selectedPosition = -1;
    
    /**
     * When true, onCreate jumps to the page given by the "index_position" intent extra.
     */
    private boolean shouldRestorePosition = true;
    private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangedReceiver();
    /**
     * Set to true just before the asset is streamed to WallpaperManager, and cleared on an
     * IOException or once the receiver has shown its success toast. The ATTACH_DATA route never
     * sets it, so that route shows no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption state for every page; it is saved and restored under the "CaptionState" key,
     * with true as the default.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Stays null until onCreate sets it, which happens before the adapter is attached, so each
     * fragment built by getItem receives the loaded instance.
     */
    private PhotoLoader photoLoader = null;
    /**
     * Set to 2 by setAsWallpaper; onRequestPermissionsResult handles only that code.
     */
    private int permissionRequestCode;
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;
    
    @Override
    protected boolean isParentReachable(){
        return sharedHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned counterpart, for example UnpinnedNoImage
        // becomes PinnedNoImage; any other style passes through unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }
        return result;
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
    
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery195100_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }
    
    /**
     * Pages are indexed by position in the photo file array. fragmentRefs holds weak references,
     * so the captions toggle can reach pages that are still alive without keeping destroyed ones
     * in memory.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        
        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public final int getCount()
        {
            // The count is re-read from resources on each call. The title and caption arrays must
            // be at least this long, because getItem indexes all three arrays with the same
            // position.
            Resources resources = Gallery195100_Content.this.getResources();
            String[] photoFiles = resources.getStringArray(R.array.Gallery195100_photo_files);
            return photoFiles.length;
        }
        
        @Override
        public final Fragment getItem(int position)
        {
            Resources resources = Gallery195100_Content.this.getResources();
            if (resources != null)
            {
                String[] photoFiles = resources.getStringArray(R.array.Gallery195100_photo_files);
                
                String[] photoTitles = resources.getStringArray(R.array.Gallery195100_photo_titles);
                
                String[] photoCaptions = resources.getStringArray(R.array.Gallery195100_photo_captions);
                
                if ((photoFiles != null) && (photoTitles != null) && (photoCaptions != null))
                {
                    // This prefix must match the one in getPhotoPath, because sharing and
                    // wallpaper setting look up the same photo by position.
                    String assetPath = "Gallery195100/gallery_846944_724619_195100/" + photoFiles[position];
                    
                    String title = photoTitles[position];
                    String caption = photoCaptions[position];
                    // The fragment is created with the caption state that applies at this moment;
                    // later toggles reach it through setCaptionsVisible.
                    return PhotoViewerFragment.newInstance(assetPath, title, caption, Gallery195100_Content.this.captionsVisible, Gallery195100_Content.this.photoLoader);
                }
            }
            return null;
        }
        
        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object)
        {
            // The map entry stays in place but its reference is cleared, so the captions loop
            // reads null for this position and skips it.
            super.destroyItem(viewGroup, position, object);
            WeakReference<Fragment> oldRef = this.fragmentRefs.get(position);
            if (oldRef != null) {
                oldRef.clear();
            }
        }
        
        @Override
        public final Object instantiateItem(ViewGroup container, int position)
        {
            // FragmentStatePagerAdapter returns the fragment it already holds for a position when
            // there is one, which lets updatePage call this method to look a page up.
            Object item = super.instantiateItem(container, position);
            if (item != null)
            {
                // The cast holds because getItem only ever builds PhotoViewerFragment instances.
                PhotoViewerFragment f = (PhotoViewerFragment)item;
                WeakReference<Fragment> oldRef = this.fragmentRefs.get(position);
                if (oldRef != null) {
                    oldRef.clear();
                }
                // Replaces any earlier reference, so each position maps to its newest fragment.
                this.fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return item;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Gallery195100_activity_title);
        if (savedInstanceState != null) {
            // Saved state takes precedence; a fresh start falls back to captionsEnabled.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            this.captionsVisible = this.captionsEnabled;
        }
        this.photoLoader = PhotoLoader.getInstance(this);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(this.wallpaperChangedReceiver, filter);
        
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // A 16dp gap between pages, converted to pixels for this screen's density.
        this.viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, getResources().getDisplayMetrics()));
        
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        // The value -1 means no position was passed, and the pager then stays on its first page;
        // the jump is made without animation.
        int initialPosition = -1;
        if (this.shouldRestorePosition)
        {
            Bundle arguments = getIntent().getExtras();
            if (arguments != null) {
                initialPosition = arguments.getInt("index_position", -1);
            }
            if (initialPosition != -1) {
                this.viewPager.setCurrentItem(initialPosition, false);
            }
        }
        // The same placement is loaded again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(this.wallpaperChangedReceiver);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }
    
    /**
     * Returns null when sharing is off, when the position has no photo, or when any step of the
     * copy fails. Otherwise the intent carries a content URI for a fresh copy in private storage.
     */
    private Intent createShareIntent(int position)
    {
        Intent intent = null;
        if (this.shareEnabled)
        {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String assetPath = getPhotoPath(position);
            if (assetPath != "")
            {
                // The copy's name is the current time in milliseconds plus the asset's extension;
                // for example "cat.png" copied at 1234567 becomes "1234567.png", so each share
                // writes a new file.
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String filename = System.currentTimeMillis() + extension;
                
                // Copy the asset into private storage so it can be shared through the file provider.
                File shareFile = new File(getFilesDir(), filename);
                InputStream is = null;
                FileOutputStream fos = null;
                try
                {
                    is = getAssets().open(assetPath);
                    byte[] buffer = new byte[1024];
                    fos = new FileOutputStream(shareFile);
                    int size;
                    // read returns -1 at the end of the asset, which ends the loop.
                    while ((size = is.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, size);
                    }
                    fos.close();
                    is.close();
                    // The authority is the package name plus ".provider", and the URI comes from
                    // FileProviderWrapper for the copied file.
                    Uri fileProviderUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", shareFile);
                    // Lets the receiving app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, fileProviderUri);
                    return intent;
                }
                catch (Exception e)
                {
                    // Close whatever the failed copy left open
                    try
                    {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                    catch (IOException closeException) {}
                    // Any exception during the copy or the URI lookup ends up here, so callers
                    // receive null and start nothing.
                    return null;
                }
            }
        }
        return null;
    }
    
    private Intent createShareChooser(int position)
    {
        if (this.shareEnabled)
        {
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null)
            {
                // The chooser is titled with share_using; a null share intent gives a null
                // chooser, and callers then do nothing.
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }
    
    /**
     * Returns an empty string for a position outside the array or for an empty file entry, and
     * callers compare against that empty string. For example, if position 0 holds "a.jpg", the
     * result is the gallery folder prefix followed by "a.jpg".
     */
    private String getPhotoPath(int position)
    {
        String path = "";
        Resources resources = getResources();
        String[] photoFiles = resources.getStringArray(R.array.Gallery195100_photo_files);
        if ((position >= 0) && (position < photoFiles.length)) {
            if (photoFiles[position] != "") {
                path = "Gallery195100/gallery_846944_724619_195100/" + photoFiles[position];
            }
        }
        return path;
    }
    
    /**
     * Positions outside 0 to count−1 are ignored, which covers the -1 and one-past-the-end values
     * passed by the scroll callbacks.
     */
    private void updatePage(int position, boolean captionsVisible, boolean animate)
    {
        if (position < 0) {
            return;
        }
        if (position >= this.pagerAdapter.getCount()) {
            return;
        }
        Object item = this.pagerAdapter.instantiateItem(this.viewPager, position);
        if (item == null) {
            return;
        }
        PhotoViewerFragment page = (PhotoViewerFragment)item;
        page.setCaptionsVisible(captionsVisible, animate);
    }
    
    @Override
    public final void onPageScrollStateChanged(int state) {}
    
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        // During a swipe both the current page and the next one are on screen, so both get the
        // current caption state without animation; on the last page, position + 1 equals the count
        // and is ignored.
        updatePage(position, this.captionsVisible, false);
        updatePage(position + 1, this.captionsVisible, false);
    }
    
    @Override
    public final void onPageSelected(int position)
    {
        this.viewPager.cachedPage = null;
        updatePage(position, this.captionsVisible, false);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null)
        {
            // Items are removed from the inflated menu rather than hidden, so a disabled feature
            // leaves no entry at all.
            if (!this.captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperSupported) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled)
        {
            // The share item is added in code, and only when sharing is enabled.
            MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                // Keeps share in the toolbar rather than the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.captions: 
            // The current page animates its change, while other live pages switch instantly; pages
            // whose references have been cleared or were never created are skipped.
            this.captionsVisible = !this.captionsVisible;
            int currentPosition = this.viewPager.getCurrentItem();
            updatePage(currentPosition, this.captionsVisible, true);
            for (int i = 0; i < this.pagerAdapter.getCount(); i++)
            {
                WeakReference<Fragment> ref = this.pagerAdapter.fragmentRefs.get(i);
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)(ref == null ? null : ref.get());
                if ((i != currentPosition) && (photoViewerFragment != null)) {
                    photoViewerFragment.setCaptionsVisible(this.captionsVisible, false);
                }
            }
            break;

        case R.id.set_as_wallpaper: 
            setAsWallpaper();
            break;

        case R.id.share: 
            // Shares whichever page is showing; a null chooser means nothing is started.
            Intent shareChooser = createShareChooser(this.viewPager.getCurrentItem());
            if (shareChooser != null) {
                startActivity(shareChooser);
            }
            break;

        default: 
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * Storage permission is checked because the wallpaper route copies the asset into the public
     * Pictures directory. When it is already granted, the wallpaper is applied at once; otherwise
     * the result arrives later in onRequestPermissionsResult with code 2.
     */
    private void setAsWallpaper()
    {
        this.permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Only the positive button sends the request; Cancel just closes the
                        // dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery195100_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Gallery195100_Content.this.permissionRequestCode);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
            }
            else
            {
                // This literal 2 is the same value as permissionRequestCode, which
                // onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else {
            applyWallpaper(this.viewPager.getCurrentItem());
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults)
    {
        switch (code)
        {
        case 2: 
            // An empty result array means the request was cancelled; only a granted first result
            // applies the wallpaper.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Uses the page showing when the result arrives, which may differ from the page
                // showing when the request was made.
                applyWallpaper(this.viewPager.getCurrentItem());
            }
            break;

        default: 
            super.onRequestPermissionsResult(code, permissions, grantResults);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Each context item has id 0, so onContextItemSelected dispatches on the group: 1 for
        // wallpaper and 3 for share.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperSupported) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = this.viewPager.getCurrentItem();
        // With no current page, the item is handed to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
        case 1: 
            if (this.wallpaperSupported) {
                setAsWallpaper();
            }
            break;

        case 2: 
            break;

        case 3: 
            if (this.shareEnabled)
            {
                Intent shareIntent = createShareChooser(index);
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        default: 
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Takes one of two routes. Old devices without attach-data support stream the asset directly
     * into WallpaperManager. All other devices copy the photo to public storage, find or create
     * its media store entry and ask the user to choose an app through ATTACH_DATA.
     */
    private void applyWallpaper(int position)
    {
        if (!this.wallpaperSupported) {
            return;
        }
        Uri uri;
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperCompat.supportsAttachData()))
        {
            String assetPath = getPhotoPath(position);
            if (assetPath != "")
            {
                try
                {
                    // Set before setStream so that the wallpaper-changed broadcast, when it
                    // arrives, produces the success toast.
                    this.wallpaperPending = true;
                    InputStream photoStream = getResources().getAssets().open(assetPath);
                    try {
                        WallpaperManager.getInstance(this).setStream(photoStream);
                    } finally {
                        photoStream.close();
                    }
                    getActivityTitleForAnalytics();
                }
                catch (IOException e)
                {
                    this.wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            return;
        }
        if (!this.wallpaperSupported) {
            return;
        }
        String assetPath = getPhotoPath(position);
        if (assetPath == "") {
            return;
        }
        // prepareImageUri writes the copy to public storage and returns its file URI, whose path
        // is then used to match the media store entry.
        uri = prepareImageUri(position, this.wallpaperSupported);
        File imageFile = new File(uri.getPath());
        String imagePath = imageFile.getAbsolutePath();
        
        ContentResolver contentResolver = getContentResolver();
        Uri contentUri = null;
        Cursor cursor = null;
        try
        {
            // Reuse the existing media store entry for the file, or register a new one.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=? ", new String[] { imagePath }, null);
            if ((cursor != null) && (cursor.moveToFirst()))
            {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // For example, a row with id 42 gives the images content URI with "/42" appended.
                contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            }
            else if (imageFile.exists())
            {
                ContentValues values = new ContentValues();
                values.put("_data", imagePath);
                contentUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally
        {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no MediaStore entry there is nothing for ATTACH_DATA to point at, so the action
        // ends here; a failed copy has already told the user.
        if (contentUri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(contentUri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // The handling app gets read and write access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
        // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivityTitleForAnalytics();
        try
        {
            startActivity(chooser);
        }
        catch (ActivityNotFoundException anfe)
        {
            // With no ATTACH_DATA handler, the photo is set directly from the asset unless
            // a wallpaper picker can take it.
            if (!WallpaperCompat.hasWallpaperPicker(this))
            {
                try
                {
                    if (assetPath != "")
                    {
                        try
                        {
                            this.wallpaperPending = true;
                            InputStream photoStream = getResources().getAssets().open(assetPath);
                            try {
                                WallpaperManager.getInstance(this).setStream(photoStream);
                            } finally {
                                photoStream.close();
                            }
                            getActivityTitleForAnalytics();
                        }
                        catch (IOException e)
                        {
                            this.wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
                catch (NullPointerException npe) {}
            }
            else
            {
                // When a wallpaper picker exists, it opens instead of setting the photo directly.
                WallpaperCompat.openWallpaperPicker(this);
            }
        }
    }
    
    /**
     * Returns a file URI in the public Pictures folder after copying the asset there and
     * requesting a media scan. If the copy fails, the file is deleted and a toast is shown, but
     * the URI is still returned, so callers must check that the file exists. Returns null when the
     * position has no photo.
     */
    private Uri prepareImageUri(int position, boolean isWallpaper)
    {
        Uri uri = null;
        String assetPath = getPhotoPath(position);
        if (assetPath != "")
        {
            uri = Uri.parse(assetPath);
            if (uri != null)
            {
                String fileName = uri.getLastPathSegment();
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                // Wallpaper copies are always named "wallpaper" with the asset's extension, e.g.
                // "x/cat.png" becomes "wallpaper.png". Other copies keep the asset's own name.
                if (isWallpaper)
                {
                    if ((fileName == null) || ("".equals(fileName)))
                    {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                    else
                    {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                }
                else if ((fileName == null) || ("".equals(fileName)))
                {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
                File fileStorageDir;
                // The copies go into a fixed app folder under the public Pictures directory; older
                // releases build the same path by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    fileStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "90 Anime Boy Wallpaper");
                } else {
                    fileStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "90 Anime Boy Wallpaper");
                }
                if (!fileStorageDir.exists()) {
                    fileStorageDir.mkdirs();
                }
                String path = fileStorageDir.getAbsolutePath();
                if (path != null) {
                    // Avoids overwriting earlier copies; for example, if wallpaper.png already
                    // exists, the new copy becomes wallpaper1.png.
                    path = uniqueFileName(path, fileName, fileExtension);
                }
                if (path != null)
                {
                    uri = Uri.parse(path);
                    if (uri == null) {
                        return uri;
                    }
                }
                else
                {
                    uri = null;
                }
                File file = null;
                if (uri != null) {
                    file = new File(uri.getPath());
                }
                if (file != null)
                {
                    AssetFileDescriptor fd = null;
                    try
                    {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws IOException, which is logged here; the partial copy
                        // is removed and the user told.
                        fd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(fd, file);
                        // The scan broadcast asks the media scanner to index the new file so
                        // gallery apps can see it.
                        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(scanFileIntent);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return uri;
            }
        }
        return null;
    }
    
    // Appends a counter to the name until no file with that name exists.
    private static String uniqueFileName(String directory, String fileName, String extension)
    {
        String filename = fileName + extension;
        File f = new File(directory, filename);
        int i = 0;
        while (f.exists())
        {
            i++;
            filename = fileName + i + extension;
            f = new File(directory, filename);
        }
        return "file://" + directory + File.separator + filename;
    }
    
    /**
     * Copies in 8 KB chunks through buffered streams and closes both streams in the finally block.
     * Any IOException is printed and rethrown, so prepareImageUri can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File file)
        throws IOException
    {
        OutputStream out = null;
        InputStream in = null;
        try
        {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back in onCreate and onRestoreInstanceState, both of which default to true.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, so a toast appears only while
     * this activity has a direct set pending. Clearing the flag limits it to one toast per set.
     */
    private final class WallpaperChangedReceiver
        extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (Gallery195100_Content.this.wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery195100_Content.this.wallpaperPending = false;
            }
        }
    }
}
