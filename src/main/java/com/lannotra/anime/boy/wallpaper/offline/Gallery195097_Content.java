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
import android.content.res.AssetManager;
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

public class Gallery195097_Content
		extends AndromoActivity
		implements ViewPager.OnPageChangeListener
{
	PhotoPagerAdapter adapter;
	int selectedPosition = -1;
	private boolean restorePosition = true;
	/**
	 * Decided once per instance; it gates the menu item, the context menu entry and
	 * applyWallpaper.
	 */
	private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperDisabled();
	private boolean canShare = true;
	private boolean captionsEnabled = true;
	private int permissionRequestCode;
	private boolean awaitingWallpaperSet = false;
	PhotoViewPager pager;
	/**
	 * Field initializers run in textual order, so this reads captionsEnabled as true only because
	 * that field is declared above; moved higher, it would read the default false.
	 */
	private boolean captionsShown = captionsEnabled;
	private PhotoLoader photoLoader = null;
	private static AndromoActivity.AndromoHelper reachabilityHelper = new AndromoActivity.AndromoHelper();


	protected boolean isParentReachable()
	{
		return reachabilityHelper.isParentReachable(this, "material");
	}

	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();
		int styleId;
		// Unpinned detail styles are swapped for their pinned counterparts; any other style passes
		// through unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			styleId = R.style.DetailOverrides_PinnedNoImage;
		}
		else
		{
			styleId = resId;
		}
		return styleId;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery195097_activity_title);
	}

	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery195097_activity_title);

		// A saved state wins over the default; a missing "CaptionState" key falls back to showing
		// captions.
		if (savedInstanceState != null) {
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsShown = captionsEnabled;
		}

		photoLoader = PhotoLoader.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, since
		// unregistering a receiver that was never registered throws.
		registerReceiver(wallpaperChangedReceiver, intentFilter);

		// Create baseAdapter for collection of fragment instances. Set it in the viewPager
		adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// 16dp in pixels for the current density, e.g. 32 px at density 2.0.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());
		pager.setPageMargin(px);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(this);

		if (restorePosition) {
			Bundle extras = getIntent().getExtras();
			int selectedPosition = -1;
			if (extras != null) {
				selectedPosition = extras.getInt("index_position", -1);
			}
			// An absent extra yields -1, and then no starting position is applied.
			if (selectedPosition != -1) {
				pager.setCurrentItem(selectedPosition, false);
			}
		}

		// Ads.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(wallpaperChangedReceiver);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Try ads again.
		AdLoader.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout),
				AdPlacement.CONTENT);
	}
	
	/**
	 * Shows the success toast only while a direct set is pending, then clears the flag, so one
	 * request yields at most one toast and changes made elsewhere are ignored.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// If we're expecting the wallpaper to be set, show a confirmation
			// message.
			if (awaitingWallpaperSet) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				awaitingWallpaperSet = false;
			}
		}
		
	}
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	
	@Override
	public final void onPageScrollStateChanged(int state) { /*unused*/ }

	@Override
	public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// The page at position and the one after it are both updated; on the last page position+1
		// is out of range and updateFragment skips it.
		updateFragment(position, captionsShown, false);
		updateFragment(position+1, captionsShown, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.cachedPage = null;
		updateFragment(position, captionsShown, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!canSetWallpaper) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (canShare)
		{
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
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
		case R.id.captions:
			// The current page animates the change; other live pages are updated silently. Pages
			// without a live fragment read captionsShown when getItem creates them.
			captionsShown = !captionsShown;
			
			int currentPage = pager.getCurrentItem();
			updateFragment(currentPage, captionsShown, true);
			
			// Restore previous state to the other pages (they share the same variable).
			for (int i = 0; i < adapter.getCount(); i++) {
				Fragment fragment = null;
				// Entries stay in the map after destroyItem clears them, so ref.get() can return
				// null here; the null check skips those pages.
				WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
				if (ref != null) {
					fragment = ref.get();
				}
				PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
				if (i != currentPage && frag != null) {
					frag.setCaptionsVisible(captionsShown, false);
				}
			}
			
			return true;
		case R.id.set_as_wallpaper:
			requestSetWallpaper();
			return true;
		case R.id.share:
			Intent shareChooser = createShareChooser(pager.getCurrentItem());
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void requestSetWallpaper()
	{
		// The code 2 must match the case in onRequestPermissionsResult; the direct request below
		// passes the literal 2, so both must change together.
		permissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Not granted yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				// Show an explanation of why we need this permission.
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener promptClickListener = new DialogInterface.OnClickListener()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						// Any button other than the positive one leaves the permission
						// unrequested, so no wallpaper is applied.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							// Request permissions.
							ActivityCompat.requestPermissions(
									Gallery195097_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
						}
					}
				};
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(prompt)
						.setPositiveButton(android.R.string.ok, promptClickListener)
						.setNegativeButton(android.R.string.cancel, promptClickListener)
						.create()
						.show();
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		}
		else
		{
			applyWallpaper(pager.getCurrentItem());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// The page current when the result arrives is applied, which may differ from the
				// page shown when the request was made.
				applyWallpaper(pager.getCurrentItem());
			}
			break;
		}

		default: {
			// Fall back to the superclass.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (canSetWallpaper) {
			// All items have id 0, so the group id (1 wallpaper, 3 share) is the only thing
			// onContextItemSelected can dispatch on.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper); 
		}

		if (canShare) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int position = pager.getCurrentItem();
		if (position == -1)
			return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
		case 1:
			if (canSetWallpaper) {
				requestSetWallpaper();
			}
			break;
		// Group 2 is accepted and consumed without any action.
		case 2:
			break;
		case 3:
			if (canShare) {
				Intent intent = createShareChooser(position);
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	private Intent createShareIntent(int position) {
		if (!canShare) {
			return null;
		}
		
		// Do some magic to create the image to share.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");

		// Copy the asset to an internal storage file that can be shared
		String photoPath = getPhotoPath(position);
		if (photoPath != "")
		{
			// extract the extension (with dot) from the path
			String extension = photoPath.substring(photoPath.lastIndexOf("."));
			String outFilename = System.currentTimeMillis() + extension;
			File outputFile = new File(getFilesDir(), outFilename);
			InputStream is = null;
			OutputStream output = null;
			try {
				is = getAssets().open(photoPath);
				byte[] buffer = new byte[1024];
				output = new FileOutputStream(outputFile);

				int len;
				while ((len = is.read(buffer, 0, 1024)) > 0) {
					output.write(buffer, 0, len);
				}
				// Close the streams
				output.close();
				is.close();

				Uri outputUri = FileProviderWrapper.getUriForFile(getApplicationContext(),
						getPackageName() + ".provider",
						outputFile);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_STREAM, outputUri);
				return share;
			}
			catch (Exception ex) {
				// Close whatever the failed copy left open
				try {
					if (output != null) {
						output.close();
					}
					if (is != null) {
						is.close();
					}
				}
				catch (IOException closeEx) {
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Return an intent chooser for sharing the image at the given position.
	 * @return an intent chooser for sharing the image
	 */
	private Intent createShareChooser(int position) {
		if (canShare) {
			Intent share = createShareIntent(position);
			if (share != null) {	
				return Intent.createChooser(share, getString(R.string.share_using));
			}
		}
		return null;
	}

	private String getPhotoPath(int position) {
		String path = "";

		String[] files = getResources().getStringArray(R.array.Gallery195097_photo_files);
		// Out-of-range positions give an empty path, which callers treat as "nothing to do".
		if (position >= 0 && position < files.length) {
			if (files[position] != "") {

				path = "Gallery195097/gallery_846944_724619_195097/" + files[position];
			}
		}
		return path;
	}

	/**
	 * Called by the page change callbacks in order to inform the
	 * fragment at the given position to change the way it looks.
	 * @param position	fragment position.
	 * @param showCaptions	{@code true} to show the caption, {@code false} otherwise.
	 * @param animate {@code true} to use animations.
	 */
	private void updateFragment(int position, boolean showCaptions, boolean animate) {
		// Retrieve the fragment instance for this position from the adapter.
		if (position >= 0 && position < adapter.getCount()) {
			// The adapter returns the fragment already held for this position or creates one, and
			// the override also records it in fragmentRefs.
			PhotoViewerFragment frag = (PhotoViewerFragment)adapter
					.instantiateItem(pager, position);
			if (frag != null) {
				frag.setCaptionsVisible(showCaptions, animate);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			savedInstanceState.putBoolean("CaptionState", captionsShown);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// This runs after onCreate and reads the same "CaptionState" key, so both places must
			// use one key and one default.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by position and held weakly, so this map never keeps a fragment alive after the
		 * adapter drops it.
		 */
		Map<Integer, WeakReference<Fragment> > fragmentRefs = new HashMap<Integer, WeakReference<Fragment> >();


		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			// The page count comes from the files array alone, but getItem indexes titles and
			// captions with the same position, so both arrays must be at least as long as the
			// files array.
			return getResources().getStringArray(R.array.Gallery195097_photo_files).length;
		}

		@Override
		public final Fragment getItem(int position) {
			String[] files = null;
			String[] titles = null;
			String[] captions = null;

			// THIS CAN RETURN A NULL FRAGMENT!!!

			Resources res = getResources();
			if (res != null) {
				files = res.getStringArray(R.array.Gallery195097_photo_files);
				titles = res.getStringArray(R.array.Gallery195097_photo_titles);
				captions = res.getStringArray(R.array.Gallery195097_photo_captions);

				if (files != null && titles != null && captions != null) {
					// This asset prefix must stay identical to the one in getPhotoPath, or sharing
					// and wallpaper would use a different file than the one displayed.
					String path = "Gallery195097/gallery_846944_724619_195097/" + files[position];
					return PhotoViewerFragment.newInstance(path, titles[position], captions[position],
							captionsShown, photoLoader);
				}
			}
			return null;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Rid ourselves of references we hold to the fragment/object.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			// Check for null just in case.
			if (ref != null) {
				ref.clear();
			}
		}

		// Use {@code instantiateItem()} since we have the Fragment available. This is to maintain a
		// weak reference to Fragment instances so we can inform the Fragments of changes in state
		// (like toggling the captions).
		@Override
		public final Object instantiateItem(ViewGroup container, int position) {

			Object obj = super.instantiateItem(container, position);
			if (obj != null) {

				PhotoViewerFragment frag = (PhotoViewerFragment)obj;

				// We should not have a reference at any position before we create the Fragment
				// If we do, discard.
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				// Any older reference for this position is cleared before being replaced, so at
				// most one live reference exists per position.
				if (ref != null) {
					ref.clear();
				}

				// (re)make the weak reference to the caller.
				fragmentRefs.put(position, new WeakReference<Fragment>(frag));
			}
			return obj;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Apply the bundled resource as wallpaper. If Android version is below API level 9
	 * (and the compat helper reports no attach-data support), the wallpaper is set with the
	 * WallpaperManager using a stream from the Assets.
	 * Otherwise, it is first saved in the Pictures folder then an intent is called
	 * to Android system before being set as wallpaper.
	 * @param position position of the selected image in the gallery activity
	 */
	private void applyWallpaper(int position)
	{
		if (canSetWallpaper)
		{
			// API 9 and up, or when the compat helper supports attach data, the image is copied to Pictures
			// and offered through an ATTACH_DATA chooser; otherwise the asset stream goes straight
			// to WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.supportsAttachData()) {

				if (canSetWallpaper) {

					final String photoPath = getPhotoPath(position);
					if (photoPath != "")
					{
						Uri uri = saveToPicturesFolder(position, canSetWallpaper);

						// before passing the uri to a settings intent, look up the corresponding media entry
						File myFile = new File(uri.getPath());
						String filepath = myFile.getAbsolutePath();
						String[] projection = new String[] {android.provider.MediaStore.Images.Media._ID};
						// Looks the saved file up by its absolute path in the DATA column; a hit
						// yields a content URI ending in the row id, a miss inserts a new row, and
						// a missing file leaves uri null so nothing is launched.
						Cursor c = getContentResolver().query(
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								projection,
								android.provider.MediaStore.Images.Media.DATA + "=? ",
								new String[]{filepath},
								null);
						if (c != null && c.moveToFirst()) {
							int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
							uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else if (myFile.exists())
						{
							// media entry does not exist yet. Add it and get the uri.
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filepath);
							uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						else
						{
							uri = null;
						}
						if (c != null) {
							c.close();
						}
						if (uri != null) {

							Intent wallpaperSelectionIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							wallpaperSelectionIntent.setDataAndType(uri, "image/*");
							wallpaperSelectionIntent.putExtra("mimeType", "image/*");

							// allow the receiving activity to access the uri
							wallpaperSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooser = Intent.createChooser(wallpaperSelectionIntent, getString(R.string.set_as_chooser_title));
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();

							try {
								startActivity(chooser);
							}
							catch (ActivityNotFoundException e) {
								// When no activity accepts the chooser, the wallpaper picker gets the
								// first chance; otherwise the asset stream is set directly, as on
								// the pre-API-9 path.
								if (WallpaperCompat.hasWallpaperPicker(this)) {
									WallpaperCompat.openWallpaperPicker(this);
									return;
								}
								// No activity can take the image: set it directly.
								try {
									if (photoPath != "")
									{
										try {
											// The flag is raised before setStream so the
											// wallpaper-changed broadcast finds it set and shows
											// the success toast; it is lowered again on failure.
											awaitingWallpaperSet = true;
											InputStream stream = getResources().getAssets().open(photoPath);
											WallpaperManager wmanager = WallpaperManager.getInstance(this);
											try {
												wmanager.setStream(stream);
											} finally {
												stream.close();
											}
											getActivityTitleForAnalytics();
										}
										catch(IOException ioe) {
											awaitingWallpaperSet = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException npe) {
									return;
								}
							}

						}
					}
				}

			}
			else {
				String photoPath = getPhotoPath(position);
				if (photoPath != "")
				{
					try {
						awaitingWallpaperSet = true;
						InputStream stream = getResources().getAssets().open(photoPath);
						WallpaperManager wmanager = WallpaperManager.getInstance(this);
						try {
							wmanager.setStream(stream);
						} finally {
							stream.close();
						}
						getActivityTitleForAnalytics();
					}
					catch(IOException ioe) {
						awaitingWallpaperSet = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}

		}
	}

	/**
	 * Saves the image to the Pictures folder. Image name is gotten from the
	 * file name in the assets folder.
	 * @param setAsWallpaper flag indicating that the name should have give priority
	 *                       to 'wallpaper' in the file name (otherwise to 'image').
	 * @return URI of the copied file.
	 */
	private Uri saveToPicturesFolder(int position, boolean setAsWallpaper)
	{
		Uri imageUri = null;

		final String photoPath = getPhotoPath(position);
		if (photoPath != "")
		{
			// determine picture file name
			imageUri = Uri.parse(photoPath);
			if (imageUri != null)
			{
				String name = imageUri.getLastPathSegment();
				String filename = name;
				String extension = name.substring(name.lastIndexOf(".")); // with dot

				String outDirectory = "";
				String outFilename;
				String outFileExtension = ".jpg";

				// if the image uri has value, preserve the extension if any. If not, use jpg
				if (setAsWallpaper)
				{
					if (name == null || "".equals(name)) {
						filename = "wallpaper";
						extension = outFileExtension;
					}
					else {
						filename = "wallpaper";
						extension = name.substring(name.lastIndexOf(".")); // with dot
					}
				}
				else {
					if (name == null || "".equals(name)) {
						filename = "image";
						extension = outFileExtension;
					}
				}

				// We want to save the picture resource to the Pictures folder.
				// First we have to determine if the directory exists, and if not create it.
				File pictureDirectory;
				// Below API 8 the public Pictures directory is built by hand under external
				// storage.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					pictureDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "90 Anime Boy Wallpaper");
				}
				else {
					pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "90 Anime Boy Wallpaper");
				}
				if (!pictureDirectory.exists()) {
					pictureDirectory.mkdirs();
				}

				// Check that the file name alone does not exist. If so, add a number.
				outDirectory = pictureDirectory.getAbsolutePath();
				// An existing name gets a counter before the extension, e.g. wallpaper.jpg taken
				// gives wallpaper1.jpg, then wallpaper2.jpg.
				outFilename = uniqueFileUri(outDirectory, filename, extension);
				Uri outImageUri = null;
				File newFile = null;
				if (outFilename != null) {
					outImageUri = Uri.parse(outFilename);
					if (outImageUri != null) {
						newFile = new File(outImageUri.getPath());
					}
				}
				if (newFile != null)
				{
					// Take a byte copy of the file in the Assets folder to Sdcard
					try
					{
						AssetManager assets = getResources().getAssets();
						AssetFileDescriptor afd = assets.openFd(photoPath);

						copyAssetToFile(afd, newFile);

						// broadcast to the MediaScanner to add this new file to it
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outImageUri);
						sendBroadcast(mediaScanIntent);
					}
					catch (IOException e)
					{
						// A failed copy is logged, its partial file removed and the user told; the
						// URI is still returned, but names no file, so nothing is offered.
						e.printStackTrace();
						newFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				imageUri = outImageUri;
			}
		}
		return imageUri;
	}

	/**
	 * Returns a uri (as a string) that does not already exist in the filesystem.
	 * @param outDirectory the directory
	 * @param filename the file name (without extension)
	 * @param extension the file extension (with dot)
	 * @return a "file://" uri string for a file that does not exist yet
	 */
	private static String uniqueFileUri(String outDirectory, String filename, String extension) {
		int counter = 0;
		String outFilename = filename + extension;
		for (File file = new File(outDirectory, outFilename);
			 file.exists();
			 file = new File(outDirectory, outFilename))
		{
			counter++;
			outFilename = filename + counter + extension;
		}
		return "file://" + outDirectory + File.separator + outFilename;
	}

	private static void copyAssetToFile(AssetFileDescriptor fd, File outFile) throws IOException {
		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			byte[] data = new byte[8192]; // bufferSize size
			inputStream = new BufferedInputStream(fd.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(outFile));
			int count;
			while ((count = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, count);
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			// Rethrown after logging, so saveToPicturesFolder sees the failure.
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

	protected boolean isDetailActivity()
	{
		return true;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
