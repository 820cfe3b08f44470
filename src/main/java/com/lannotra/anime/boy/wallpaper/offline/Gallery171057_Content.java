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

public class Gallery171057_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
  PhotoViewPager viewPager;
  PhotoPagerAdapter pagerAdapter;
  private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
  int currentIndex = -1;
  private boolean openAtIndex = true;
  /**
   * Evaluated once when the activity is created. The wallpaper menu and context items depend on
   * it.
   */
  private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperDisabled();
  private boolean shareEnabled = true;
  private int storagePermissionRequest;
  private boolean captionsEnabled = true;
  private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
  private boolean wallpaperPending = false;
  /**
   * Field initializers run in declaration order, so captionsEnabled is already true here. onCreate
   * overwrites this value anyway.
   */
  private boolean captionsShown = captionsEnabled;
  private PhotoLoader mediaLoader = null;

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isParentReachable(this, "material");
  }

  @Override
  protected int getDetailOverridesResId() {
    int defaultTheme = super.getDetailOverridesResId();
    int theme = defaultTheme;
    // Unpinned detail themes become their pinned counterparts; any other theme is returned
    // unchanged.
    if (defaultTheme == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      theme = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (defaultTheme == R.style.DetailOverrides_UnpinnedNoImage) {
      theme = R.style.DetailOverrides_PinnedNoImage;
    }
    return theme;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Construct array of parent activity class names
    Resources r = getResources();
    return r.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery171057_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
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
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the photo viewer title
    setToolbarTitle(R.string.Gallery171057_activity_title);

    // Obtain caption submenu option check state from savedInstanceState or
    // default property value
    if (savedInstanceState != null) {
      // A bundle without the key falls back to true, shown captions.
      captionsShown = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsShown = captionsEnabled;
    }

    // Obtain the media loader that gets provided to the fragments
    mediaLoader = PhotoLoader.getInstance(this);

    // Register the WallpaperSetReceiver
    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy. Both calls must stay paired, because
    // unregistering a receiver that was never registered throws IllegalArgumentException.
    registerReceiver(wallpaperChangedReceiver, wallpaperFilter);

    // Create the pager adapter
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    // The pager view in photo_main must be a PhotoViewPager, or this cast fails.
    viewPager = (PhotoViewPager) findViewById(R.id.pager);

    // Set a fixed gap between the pages
    viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics()));

    // Set viewPager to the adapter
    viewPager.setAdapter(pagerAdapter);

    // Set the PageChangeListeners
    viewPager.setOnPageChangeListener(this);

    // Start the pager at the position in index_position intent property if it
    // had one passed in
    if (openAtIndex) {
      Bundle b = getIntent().getExtras();
      // -1 means no starting page was passed. Any other value is handed to the pager without a
      // range check.
      int index = -1;
      if (b != null) {
        index = b.getInt("index_position", -1);
      }
      if (index != -1) {
        viewPager.setCurrentItem(index, false);
      }
    }

    // Start the ad
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
        AdPlacement.CONTENT);

  }

  /**
   * Cleanly disposes the BroadcastReceiver that is used to give feedback to the
   * user when they make a back button transition from the android wallpaper
   * setter.
   * 
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(wallpaperChangedReceiver);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
        AdPlacement.CONTENT);
  }

  /**
   * This method builds an ACTION_SEND Intent to enable the user to share a
   * photo. This intent includes the Uri of a copy of the photo at the given
   * position. If sharing is disabled, the position has no photo or the copy
   * fails, the intent is null.
   * 
   * @return The sharing Intent or null if there is no shareable image.
   */
  private Intent createShareIntent(int index) {
    String url = "";
    Intent sendIntent = null;
    // Check global enable shareable images first
    if (shareEnabled) {
      // Initialise the sharing intent
      sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("image/*");

      // Obtain file name and extension
      url = getPhotoPath(index);

      // Check the photoPath for empty string which indicates one of the
      // non-shareable types of item
      if (url != "") {

        // The extension keeps its dot, so "a/b/photo.jpg" gives ".jpg". Asset names are expected
        // to contain a dot.
        String ext = url.substring(url.lastIndexOf("."));
        // A millisecond timestamp gives each share its own file in the private files directory,
        // such as "<millis>.png". Earlier copies are not removed here.
        String fileName = System.currentTimeMillis() + ext;
        // getFilesDir is private to the app. Other apps reach this copy only through the
        // FileProvider uri and the read grant added below.
        File file = new File(getFilesDir(), fileName);

        InputStream in = null;
        FileOutputStream out = null;
        try {

          in = getAssets().open(url);
          byte[] buffer = new byte[1024];
          out = new FileOutputStream(file);
          int read = 0;
          // Copies in 1 KB chunks until read returns 0 or -1.
          while ((read = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, read);
          }
          out.close();
          in.close();

          // Cannot use Uri.fromFile, because it is not accessible to other apps
          Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
              getApplicationContext().getPackageName() + ".provider", file);

          // Add stream to sharing intent
          sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The stream extra carries the content uri, and the read grant set just above applies to
          // it.
          sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        } catch (Exception e) {
          // Return null if the photo could not be copied, closing what was opened
          sendIntent = null;
          try {
            if (out != null) {
              out.close();
            }
            if (in != null) {
              in.close();
            }
          } catch (IOException closeError) {
          }
        }
      } else {
        // Items with no asset path cannot be shared, so the intent is discarded.
        sendIntent = null;
      }
    }
    // Return the sharing intent, or null if the photo is not shareable
    return sendIntent;
  }

  /**
   * Wraps the sharing intent for the given position in a chooser.
   * 
   * @return The chooser Intent or null if there is no shareable image.
   */
  private Intent createShareChooser(int index) {
    Intent shareChooser = null;
    if (shareEnabled) {
      Intent i = createShareIntent(index);
      if (i != null) {
        shareChooser = Intent.createChooser(i,
            getString(R.string.share_using));
      }
    }
    return shareChooser;
  }

  /**
   * This helper method retrieves the path of the photo that is in the viewpager
   * position passed in from the corresponding string array resource.
   * 
   * @param index The current viewpager position.
   * @return The photo path corresponding to the photo in that position.
   */
  private String getPhotoPath(int index) {
    // Obtain file name and extension
    String[] resArray = getResources().getStringArray(R.array.Gallery171057_photo_files);

    // Dynamically set the photo path for the photo made visible
    String photoPath = "";
    // Out-of-range positions and empty entries both yield "", which callers treat as "no photo".
    if (index >= 0 && index < resArray.length) {
      if (resArray[index] != "") {
        // This prefix must stay identical to the one PhotoPagerAdapter.getItem prepends. Sharing
        // and wallpaper read the asset through this path, while the pager displays it through
        // getItem.
        photoPath = "Gallery171057/gallery_846944_724619_171057/" + resArray[index];
      }
    }
    return photoPath;
  }

  /**
   * This method allows the host activity to control the show/hide caption state
   * of each fragment currently in memory. It ensures that any fragments that
   * are created consult this state as well.
   * 
   * @param pos The viewpager position of the PhotoViewerFragment to change the
   *            state of.
   * @param visible True if the captions should be shown, false if hidden.
   */
  private void setFragmentState(int pos, boolean visible, boolean animate) {

    // The bound is the adapter count, which is the files array length. Negative positions and pos
    // + 1 past the end are ignored.
    if (pos >= 0 && pos < pagerAdapter.getCount()) {
      // instantiateItem returns the fragment already attached at this position or creates one via
      // getItem. In this adapter it also refreshes fragmentCache. The cast assumes every page is a
      // PhotoViewerFragment.
      PhotoViewerFragment viewerFragment =
          (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, pos);
      if (viewerFragment != null) {
        viewerFragment.setCaptionsVisible(visible, animate);
      }
    }
  }

  /**
   * Both this page and the next one can be on screen at the same time, so both receive the caption
   * state. When pos + 1 equals the count, setFragmentState skips it.
   */
  @Override
  public final void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
    // Allow the fragment for this position and the fragment for the next
    // position to communicate visible captions state
    setFragmentState(pos, captionsShown, false);
    setFragmentState(pos + 1, captionsShown, false);
  }

  @Override
  public final void onPageScrollStateChanged(int pos) {
  }

  @Override
  public final void onPageSelected(int pos) {
    viewPager.cachedPage = null;
    // The new PhotoViewerFragment is being shown, so share its state with the
    // settings
    setFragmentState(pos, captionsShown, false);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);
    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }

      // Hide the wallpaper option if setting wallpapers is not supported
      if (!wallpaperSupported) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    // Share is added in code rather than from the menu resource, and it always stays in the action
    // bar.
    if (shareEnabled) {
      // Add the share button to the action bar
      MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.set_as_wallpaper:
        setAsWallpaper();
        return true;
      // Only the current page animates its caption change. Cached pages switch without animation.
      case R.id.captions:
        // Toggle boolean state
        captionsShown = !captionsShown;

        // Retrieve the page that is currently being displayed
        int pos = viewPager.getCurrentItem();

        // Allow the current PhotoViewerFragment to communicate visible captions
        // state to its respective Photo
        setFragmentState(pos, captionsShown, true);

        // Find the cached PhotoFragments and update their captions state
        for (int i = 0; i < pagerAdapter.getCount(); i++) {

          // Cache entries hold weak references. Positions never instantiated, entries cleared by
          // destroyItem and fragments already collected all come back as null and are skipped.
          Fragment oldFragment = pagerAdapter.fragmentCache.get(i) == null ? null
              : pagerAdapter.fragmentCache.get(i).get();

          PhotoViewerFragment photoFragment = (PhotoViewerFragment) oldFragment;

          // Don't update the current page, it was just updated via the setFragmentState method above
          if (i != pos && photoFragment != null) {
            // Allow the PhotoViewerFragment to communicate visible captions
            // state to its respective Photo
            photoFragment.setCaptionsVisible(captionsShown,
                false);
          }
        }
        return true;
      case R.id.share:
        // Launch the share intent
        Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
        if (shareChooser != null) {
          startActivity(shareChooser);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * This method is responsible for the Activity level logic involved in
   * setting the photo the activity is currently displaying as wallpaper. It
   * first makes sure the external storage write permission is granted, asking
   * for it if needed.
   */
  private void setAsWallpaper() {
    storagePermissionRequest = 2;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Both dialog listeners request the permission only when the reported button is
      // BUTTON_POSITIVE.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String dialogText = getString(R.string.file_save_permission_request);
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialogText).setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Gallery171057_Content.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      storagePermissionRequest);
                }
              }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  ActivityCompat.requestPermissions(Gallery171057_Content.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      storagePermissionRequest);
                }
              }
            }).create().show();
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            2);
      }
    } else {
      setWallpaper(viewPager.getCurrentItem());
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 2:
        // grantResults is empty when the request is interrupted. The wallpaper uses the page
        // current when the result arrives, not the page current at request time.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setWallpaper(viewPager.getCurrentItem());
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Handles the creation of a context menu. This menu appears in response to a
   * tap-and-hold event somewhere on the photo and offers the wallpaper and
   * share actions that are enabled.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperSupported) {
      // Every context item has id 0, so onContextItemSelected dispatches on the group id: 1 is
      // wallpaper and 3 is share. Group 2 is never added, and its case does nothing.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;

    // Get the currently displaying photo position
    int currentPhotoPosition = viewPager.getCurrentItem();
    // A position of -1 sends the event to the parent class instead of handling it here.
    if (currentPhotoPosition != -1) {

      switch (item.getGroupId()) {
        case 1:
          if (wallpaperSupported) {
            setAsWallpaper();
          }
          break;
        case 2:
          break;
        case 3:
          // Share the photo
          if (shareEnabled) {
            // Create a share intent
            Intent sendIntent = createShareChooser(currentPhotoPosition);

            // Check that the intent is not null, then launch it
            if (sendIntent != null) {
              startActivity(sendIntent);
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
      }
    } else {
      // Execute the parent class context menu event
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Sets the photo at the given position as wallpaper. Devices older than
   * Android 2.3 that do not support the ACTION_ATTACH_DATA chooser get the
   * wallpaper set directly through the WallpaperManager. Other devices get a
   * chooser for ACTION_ATTACH_DATA; if no activity handles it, the
   * WallpaperManager is used as a fallback.
   * 
   * @param index The current viewpager position.
   */
  private void setWallpaper(int index) {

    if (wallpaperSupported) {

      // The direct WallpaperManager path is taken only below API 9 and only when
      // ACTION_ATTACH_DATA is not supported. All other devices use the chooser.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
          && !WallpaperCompat.supportsAttachData()) {

        // Set the wallpaper directly through the WallpaperManager
        String mediaPath = getPhotoPath(index);
        if (mediaPath != "") {
          try {
            // The flag is raised before setStream so that WallpaperSetReceiver shows its toast for
            // this change. It is lowered again when opening the asset fails.
            wallpaperPending = true;
            InputStream is = getResources().getAssets().open(mediaPath);
            try {
              WallpaperManager.getInstance(this).setStream(is);
            } finally {
              is.close();
            }
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                Toast.LENGTH_LONG).show();
          }
        }
      } else {

        if (wallpaperSupported) {

          // Copy the photo to external storage and obtain its uri
          String mediaPath = getPhotoPath(index);
          if (mediaPath != "") {
            Uri wallpyUri = createWallpaperUri(index, wallpaperSupported);

            File file = new File(wallpyUri.getPath());
            String absolutePath = file.getAbsolutePath();
            // The MediaStore is searched by the absolute file path. An existing row is reused by
            // id; otherwise a row is inserted only if the copy exists. If neither applies,
            // targetUri stays null and nothing is launched.
            Cursor cursor =
                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                      MediaStore.Images.ImageColumns._ID
                    }, MediaStore.Images.ImageColumns.DATA + "=? ",
                    new String[] {
                      absolutePath
                    }, null);
            Uri targetUri = null;
            if (cursor != null && cursor.moveToFirst()) {
              int id =
                  cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
              targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  String.valueOf(id));
            } else if (file.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, absolutePath);
              targetUri =
                  getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
              cursor.close();
            }
            if (targetUri != null) {
              // Construct intent
              Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              wallpaperIntent.setDataAndType(targetUri, "image/*");
              wallpaperIntent.putExtra("mimeType", "image/*");
              // Read and write grants let the chosen activity open the MediaStore uri.
              wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                  | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              Intent chooser = Intent.createChooser(wallpaperIntent,
                  getString(R.string.set_as_chooser_title));
              // The chooser is started with FLAG_ACTIVITY_NEW_TASK.
              chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

              getActivityTitleForAnalytics();

              try {
                // Start the activity using a chooser
                startActivity(chooser);
              } catch (final android.content.ActivityNotFoundException e) {

                // No activity handles ACTION_ATTACH_DATA: open the wallpaper picker if
                // there is one, otherwise fall back to the WallpaperManager
                if (WallpaperCompat.hasWallpaperPicker(this)) {
                  // When the picker is opened, the WallpaperManager fallback is skipped entirely.
                  WallpaperCompat.openWallpaperPicker(this);
                  return;
                }

                try {
                  try {
                    if (mediaPath != "") {
                      wallpaperPending = true;
                      InputStream gis = getResources().getAssets().open(mediaPath);
                      try {
                        WallpaperManager.getInstance(this).setStream(gis);
                      } finally {
                        gis.close();
                      }
                      getActivityTitleForAnalytics();
                    }
                  } catch (IOException ioe) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).show();
                  }
                } catch (NullPointerException npe) {
                  // Give up silently
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Copies the photo at the given position to the public external storage
   * picture folder under a unique name and returns the file uri of the copy.
   * 
   * @param index The current viewpager index.
   * @param isWallpaperCreator true if the copy should be named "wallpaper".
   */
  private Uri createWallpaperUri(int index, boolean isWallpaperCreator) {

    // Null is returned when the position has no photo path.
    Uri tmpWallpyUri = null;

    String mediaPath = getPhotoPath(index);
    if (mediaPath != "") {
      // Parse the asset path
      Uri imageUri = Uri.parse(mediaPath);

      if (imageUri != null) {

        // Obtain a default name for the image
        String imageName = imageUri.getLastPathSegment();
        String imageExtension = imageName.substring(imageName.lastIndexOf("."));

        // Adjust the file name and ext for caller
        if (isWallpaperCreator) {

          if (imageName != null && !"".equals(imageName)) {
            imageExtension = imageName.substring(imageName.lastIndexOf("."));
            imageName = "wallpaper";
          } else {
            imageName = "wallpaper";
            imageExtension = ".jpg";
          }
        } else if (imageName == null || "".equals(imageName)) {
          imageName = "image";
          imageExtension = ".jpg";
        }

        // Create the target folder in the public pictures directory
        File file = null;
        // getExternalStoragePublicDirectory exists only from API 8. Older devices build the
        // Pictures path by hand under the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              File.separator + "90 Anime Boy Wallpaper");
        } else {
          file = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + "90 Anime Boy Wallpaper");
        }
        if (!file.exists()) {
          file.mkdirs();
        }

        // Obtain a unique name for the file so it does not collide
        String path = file.getAbsolutePath();
        if (path != null) {

          // Calculate a unique name for the wallpaper file
          path = uniqueFileName(path, imageName, imageExtension);
        }
        Uri targetUri = path != null ? Uri.parse(path) : null;
        File targetFile = targetUri != null ? new File(targetUri.getPath()) : null;

        if (targetFile != null) {
          try {

            // Copy the asset to external storage
            AssetFileDescriptor afd = getResources().getAssets().openFd(mediaPath);
            // The returned uri is the same whether or not the copy succeeded. On an IOException
            // the partial copy is removed, so the uri names no file, and the user is told.
            copyStream(afd, targetFile);

            // Ask the media scanner to index the new file
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
          } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }

        tmpWallpyUri = targetUri;
      }
    }

    return tmpWallpyUri;
  }

  /**
   * This method generates a unique name for the wallpaper to ensure there are
   * no conflicts during the set as wallpaper process due to non-unique naming.
   * 
   * @param path The path to ensure a unique file name on, such as external
   *        picture storage.
   * @param fileName The base name of the file that will serve as the prefix.
   * @param ext The extension, such as .jpg, .jpeg, .png, etc.
   * @return A file uri string for a name that does not exist yet in the path.
   */
  private static String uniqueFileName(String path, String fileName, String ext) {

    // Start with the plain file name
    String wallpy = fileName + ext;

    // Create a new empty file object
    File wallpyFile = new File(path, wallpy);

    // Instantiate the iterator
    int index = 0;

    // Iterate until the file is non-existant
    while (wallpyFile.exists()) {

      // Increase the iteration index
      index++;

      // Create a suffixed file
      wallpy = fileName + index + ext;
      // The counter is appended with no separator. If "wallpaper.jpg" and "wallpaper1.jpg" exist,
      // the loop stops at "wallpaper2.jpg".
      wallpyFile = new File(path, wallpy);
    }

    // Return the prepended path
    return "file://" + path + File.separator + wallpy;
  }

  /**
   * Copies the contents of an asset file descriptor to a file through buffered
   * streams.
   * 
   * @param source The asset file descriptor to copy from.
   * @param dest The file to copy to.
   */
  private static void copyStream(AssetFileDescriptor source, File dest) throws IOException {

    InputStream is = null;
    OutputStream os = null;
    try {
      // An 8 KB buffer is used. Errors are printed and rethrown so the caller decides what to do,
      // and closing the output flushes the buffered bytes.
      byte[] buffer = new byte[8192];
      is = new BufferedInputStream(source.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(dest));
      int count = -1;
      while ((count = is.read(buffer)) != -1) {
        os.write(buffer, 0, count);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw ioe;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (IOException ioe2) {
        ioe2.printStackTrace();
        throw ioe2;
      }
    }
  }

  /**
   * Saves the current caption show hide state to the savedInstanceState passed
   * in.
   * 
   * @param savedInstanceState The bundle that the caption show/hide state will
   *        be saved to.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The key "CaptionState" must match the reads in onCreate and onRestoreInstanceState.
    if (savedInstanceState != null) {
      savedInstanceState.putBoolean("CaptionState", captionsShown);
    }
  }

  /**
   * Override of the parent processing of the OnRestoreInstanceState bundle
   * import that allows custom restoration of the caption show/hide state.
   * 
   * @param savedInstanceState The bundle that contains the saved instance state
   *        and captionsShown state for this activity.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    // Obtain caption submenu option check state from savedInstanceState
    if (savedInstanceState != null) {
      // Restored before super so that the state is already set when the parent restores the rest.
      captionsShown = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change. wallpaperPending limits the toast
   * to changes this activity started, and it is cleared after a single toast.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {

      // Confirm a wallpaper change started by this activity
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }

  }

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
  public void onBackPressed() {
    super.onBackPressed();
  }

  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Keyed by pager position. Weak references keep the cache from holding fragments the adapter
     * has dropped.
     */
    Map<Integer, WeakReference<Fragment>> fragmentCache = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    /**
     * The page count is the length of the files array, so titles and captions never affect paging.
     */
    @Override
    public final int getCount() {
      // Return the number of photos using the photo_files string array of file
      // paths from strings.xml
      return getResources().getStringArray(R.array.Gallery171057_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position) {

      Resources r = getResources();
      if (r != null) {

        // Obtain the appropriately edited strings from their arrays
        String[] photoFiles = r.getStringArray(R.array.Gallery171057_photo_files);
        // The title and caption arrays must be at least as long as the files array, because the
        // same position indexes all three.
        String[] photoTitles = r.getStringArray(R.array.Gallery171057_photo_titles);
        String[] photoCaptions = r.getStringArray(R.array.Gallery171057_photo_captions);
        if (photoFiles != null && photoTitles != null && photoCaptions != null) {

          // Returns a new instance of PhotoViewerFragment for the
          // photo at index
          return PhotoViewerFragment.newInstance("Gallery171057/gallery_846944_724619_171057/" + photoFiles[position],
              photoTitles[position], photoCaptions[position], captionsShown, mediaLoader);
        }
      }
      // Return null if we were not able to create the fragment
      return null;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Only the reference is cleared; the map entry stays. A later lookup of this position yields
      // a reference whose get() is null.
      WeakReference<Fragment> oldFragment = fragmentCache.get(position);
      if (oldFragment != null) {
        oldFragment.clear();
      }
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object obj = super.instantiateItem(container, position);
      if (obj != null) {
        PhotoViewerFragment newFragment = (PhotoViewerFragment) obj;
        WeakReference<Fragment> oldFragment = fragmentCache.get(position);
        if (oldFragment != null) {
          oldFragment.clear();
        }
        // Replaces any earlier reference for this position with the fragment now returned.
        fragmentCache.put(position, new WeakReference<Fragment>(newFragment));
      }
      return obj;
    }

  }

}
