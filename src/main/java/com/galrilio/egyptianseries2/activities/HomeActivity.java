/*
 * Hosts the main screen: a toolbar, a navigation drawer whose items choose a fragment, a banner
 * ad, and a pick-then-crop flow for a profile avatar and a window background. onCreate sets up the
 * language and window style before inflating the layout, then wires the toolbar, drawer and
 * toggle, and on a fresh start commits a fragment chosen through the Series drawer item into
 * flContent. Image requests chain through onActivityResult: a picker result starts UCrop, and the
 * crop result is either uploaded or saved and applied as the background. EventBus registration
 * spans onStart to onStop, so purchase and settings events arrive only while the activity is
 * started.
 */
package com.galrilio.egyptianseries2.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.ads.admob.AdHelper;
import com.galrilio.egyptianseries2.billing.PurchaseChecker;
import com.galrilio.egyptianseries2.billing.stub.BillingStub;
import com.galrilio.egyptianseries2.chatroom.ChatFriendsFragment;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;
import com.galrilio.egyptianseries2.fragments.AboutFragment;
import com.galrilio.egyptianseries2.fragments.AppsFragment;
import com.galrilio.egyptianseries2.fragments.CountriesFragment;
import com.galrilio.egyptianseries2.fragments.FavouriteChannelsFragment;
import com.galrilio.egyptianseries2.fragments.HistoryFragment;
import com.galrilio.egyptianseries2.fragments.SettingsFragment;
import com.galrilio.egyptianseries2.helpers.AppSetup;
import com.galrilio.egyptianseries2.helpers.UpdateDialog2;
import com.galrilio.egyptianseries2.library.AppInfo;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.MyNotificationManager;
import com.galrilio.egyptianseries2.library.RateAppHelper;
import com.galrilio.egyptianseries2.library.WindowBackgroundHelper;
import com.galrilio.egyptianseries2.models.event.RefreshSettings;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.model.AspectRatio;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class HomeActivity extends AppCompatActivity {
	/**
	 * Set to the newest created activity in onCreate and handed out by getInstance.
	 */
	@SuppressLint ("StaticFieldLeak")
	private static HomeActivity instance;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private AdView adView;
	private Toolbar toolbar;
	/**
	 * Rebuilt on each selectDrawerItem call, holding only the "activity" key set to
	 * "ACTIVITY_HOME".
	 */
	Bundle fragmentArgs;
	private NavigationView navigationView;
	/**
	 * Receives the fragment made by selectDrawerItem; onCreate and onResume set it back to null
	 * after committing their own fragment.
	 */
	Fragment currentFragment = null;
	
	/**
	 * Handle crop success result.
	 * Request code UCrop.REQUEST_CROP is the avatar crop, 3 the background crop.
	 */
	private void handleCropResult(Intent result, int cropRequestCode) {
		
		
		// A null output Uri takes the toast branch below; no image is read or stored.
		final Uri resultUri = UCrop.getOutput(result);
		if (resultUri != null) {
			try {
				// An IOException while decoding the cropped file is only logged, with no toast
				// shown to the user.
				Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
				// upload the cropped image as profile avatar
				if (cropRequestCode == UCrop.REQUEST_CROP) {
					// The upload URL is the settings base URL with "uploadImage" appended, sent
					// together with the current account id under the "profile" tag.
					ImageUtils.uploadImage(this, originalBitmap, "profile", AccountManager2.getAccount(getApplicationContext()).getId(), AppPrefs.getSettings(getApplicationContext()).getBaseUrl() + "uploadImage");
				} else if (cropRequestCode == 3) {
					// The image is saved under the name "background" and the same name is stored
					// as the preference; applyWindowStyle then hands the window to
					// WindowBackgroundHelper so the new choice shows at once.
					ImageUtils.saveImageToPrivateStorage(getApplicationContext(), originalBitmap, "background");
					AppPrefs.setBackground(getApplicationContext(), "background");
					applyWindowStyle();
				}
			} catch (IOException e) {
				Timber.d("mona_test: handleCropResult error: %s", e.getMessage());
			}
			
		} else {
			Toast.makeText(this, getResources().getString(R.string.message_image_saved_error), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Generate file name.
	 */
	private String getUniqueImageFilename() {
		// Produces "<0..99999>_<current millis>__image.jpg"; the double underscore comes from the
		// format's own "_" plus the literal's leading "_".
		Random random = new Random();
		return String.format("%d_%d_%s", random.nextInt(100000), Calendar.getInstance().getTimeInMillis(), "_image.jpg");
	}
	
	/**
	 * Start UCrop for the given image with the options of the crop request code.
	 */
	private void startCrop(Uri uri, int cropRequestCode) {
		// Each crop writes to a new file in the app cache directory, so an earlier result is never
		// overwritten by the next crop.
		final String destinationFileName = getUniqueImageFilename();
		UCrop uCrop = UCrop.of(uri, Uri.fromFile(new File(getCacheDir(), destinationFileName)));
		final UCrop.Options options = new UCrop.Options();
		options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAccent));
		options.setToolbarColor(ContextCompat.getColor(this, R.color.colorAccent));
		options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white_blue));
		if (cropRequestCode == UCrop.REQUEST_CROP) {
			// The avatar is capped at 200x200 with one 1:1 aspect option at index 0; the
			// background gets one 3:4 option and no size cap.
			options.withMaxResultSize(200, 200);
			options.setAspectRatioOptions(0, new AspectRatio("", 1, 1));
		} else if (cropRequestCode == 3) {
			options.setAspectRatioOptions(0, new AspectRatio("", 3, 4));
		}
		// UCrop returns to onActivityResult under the same code, which routes it to
		// handleCropResult.
		startActivityForResult(uCrop.withOptions(options).getIntent(this), cropRequestCode);
	}
	private void setupNavigation(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				selectDrawerItem(item);
				// Returning true lets the view mark the tapped item as the selected one.
				return true;
			}
		});
		// Added alongside the toggle listener from setupDrawerToggle; the drawer calls both.
		drawerLayout.addDrawerListener(new HomeDrawerListener(this));
		
	}
	
	public static HomeActivity getInstance() {
		return instance;
	}
	
	/**
	 * Open native activity chooser for select image from disk.
	 * @param requestCode provided for onActivityResult.
	 */
	void pickImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
		}
		// The chooser reports back to onActivityResult with requestCode; only 1 and 2
		// are handled there.
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.message_pick_image)), requestCode);
	}
	private void selectNavigationItem(int id) {
		// The menu lookup feeds selectDrawerItem, which then checks the item, sets the title and
		// closes the drawer.
		selectDrawerItem(navigationView.getMenu().findItem(id));
	}
	private void showExitSnackbar() {
		// Anchored to the toolbar, so setupToolbar must already have run; tapping OK goes to
		// HomeExitClickListener.
		Snackbar snackbar = Snackbar.make(toolbar, R.string.message_confirm_exit, Snackbar.LENGTH_LONG);
		View sbView = snackbar.getView();
		sbView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
		// snackbar_text is the Material Snackbar's own message view, recoloured and centred here.
		TextView textView = sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.Primary_text_white));
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		snackbar.setAction(R.string.message_ok, new HomeExitClickListener(this));
		snackbar.setActionTextColor(ContextCompat.getColor(getApplicationContext(), R.color.Primary_text_white));
		snackbar.show();
	}
	/**
	 * Setup drawer toggle.
	 */
	private void setupDrawerToggle() {
		// The toggle gets this activity twice, as context and as the activity argument of
		// HomeDrawerToggle.
		drawerToggle = new HomeDrawerToggle(this, this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		// This is necessary to sync the icon when the tray opens or closes
		drawerLayout.addDrawerListener(drawerToggle);
		// Synced here and again in onPostCreate, after any restored drawer state is applied.
		drawerToggle.syncState();
	}
	/**
	 * Setup application toolbar.
	 */
	private void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			// The home button stays enabled without the up arrow so the drawer toggle icon can
			// handle it.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
		}
		// Stored only after setup so showExitSnackbar and resetToolbar see the configured toolbar.
		this.toolbar = toolbar;
	}
	private void showUpdateDialog() {
		try {
			// The dialog appears only when the installed version name differs from the settings
			// version and the update-dialog flag reads false; any Throwable here is logged, so
			// onResume carries on.
			if (!AppInfo.getVersionName(getApplicationContext()).equals(AppPrefs.getSettings(getApplicationContext()).getVersion())) {
				if (!AppPrefs.isUpdateDialog(getApplicationContext())) {
					// Uses the framework fragment manager, not the support one used for flContent.
					UpdateDialog2.create(getApplicationContext()).show(getFragmentManager(), getClass().getSimpleName());
				}
			}
		} catch (Throwable e) {
			Timber.d("Mona_test: MainActivity: showUpdateDialog: error = %s", e.getMessage());
		}
	}
	public void resetToolbar() {
		if (getSupportActionBar() != null && toolbar != null) {
			toolbar.collapseActionView();
		}
	}
	/**
	 * Request runtime storage permission.
	 */
	public void requestStoragePermission(int requestCode) {
		// The request code is passed through unchanged to HomePermissionListener.
		Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new HomePermissionListener(this, requestCode)).onSameThread().check();
	}
	/**
	 * Set action bar title.
	 */
	public void setActionBarTitle(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}
	/**
	 * Select item from the navigation drawer.
	 */
	public void selectDrawerItem(MenuItem menuItem) {
		// Series is unchecked first because onCreate checks it at start-up and the tapped item is
		// checked below.
		navigationView.getMenu().findItem(R.id.Series).setChecked(false);
		Class fragmentClass;
		fragmentArgs = new Bundle();
		fragmentArgs.putString("activity", "ACTIVITY_HOME");
		// Any id not listed, Series included, falls to the default; for example R.id.Series yields
		// CountriesFragment.
		switch (menuItem.getItemId()) {
			case R.id.Favourite:
				fragmentClass = FavouriteChannelsFragment.class;
				break;
			case R.id.History:
				fragmentClass = HistoryFragment.class;
				break;
			case R.id.Our_Apps:
				fragmentClass = AppsFragment.class;
				break;
			case R.id.Settings:
				fragmentClass = SettingsFragment.class;
				break;
			case R.id.About:
				fragmentClass = AboutFragment.class;
				break;
			default:
				fragmentClass = CountriesFragment.class;
				break;
		}
		try {
			// Needs a public no-arg constructor and a Fragment subclass; on failure the error is
			// logged and currentFragment keeps its previous value.
			currentFragment = (Fragment) fragmentClass.newInstance();
		} catch (Exception e) {
			Timber.d("Mona_test: MainActivity: selectDrawerItem: error = %s", e.getMessage());
		}
		// Set action bar title
		menuItem.setChecked(true);
		// Goes through the setTitle override below, which writes to the support action bar.
		setTitle(menuItem.getTitle());
		// Close the navigation drawer
		drawerLayout.closeDrawers();
	}
	/**
	 * Apply window style like: background color.
	 */
	public void applyWindowStyle() {
		final Window window = getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// These flags let the app colour the status bar itself instead of using a translucent
			// overlay.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(getResources().getColor(R.color.colorStatusbar_trans));
			window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
		}
		// Runs on every API level, after the Lollipop-only bar colours.
		WindowBackgroundHelper.applyBackground(getApplicationContext(), window);
	}
	/**
	 * Request codes: 1 picks and UCrop.REQUEST_CROP crops the avatar, 2 picks and 3 crops the background.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; an OK result is assumed to carry a non-null data intent.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1: {
					// A result without a Uri ends the flow silently with no crop.
					final Uri selectedUri = data.getData();
					if (selectedUri != null) {
						// The avatar pick (1) chains into crop code REQUEST_CROP; the background pick (2)
						// chains into crop code 3.
						startCrop(selectedUri, UCrop.REQUEST_CROP);
					}
					break;
				}
				case UCrop.REQUEST_CROP: {
					handleCropResult(data, UCrop.REQUEST_CROP);
					break;
				}
				case 2: {
					final Uri selectedUri = data.getData();
					if (selectedUri != null) {
						startCrop(selectedUri, 3);
					}
					break;
				}
				// Crop result for the background, started with code 3 by the case above.
				case 3:
					handleCropResult(data, 3);
					break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Back closes the open drawer first; with an empty back stack it shows the exit snackbar
		// instead of finishing; otherwise it pops the back stack.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			showExitSnackbar();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the toggle icon in step after a rotation or other handled configuration change.
		drawerToggle.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate with the saved language, so it takes effect before any view
		// is inflated.
		AppSetup.apply(getApplicationContext(), AppPrefs.getLanguage(getApplicationContext()), this, false);
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the first drawn frame already has the bar colours and
		// background.
		applyWindowStyle();
		setContentView(R.layout.activity_home);
		instance = this;
		// May return null; every later use of adView checks for that.
		adView = AdHelper.setupBanner(this, this, "ACTIVITY_HOME");
		AdsManager.loadInterstitial(this);
		// Find the toolbar view inside the activity layout
		setupToolbar();
		// Find our drawer view
		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nvView);
		// Setup drawer view
		setupNavigation(navigationView);
		setupDrawerToggle();
		// Only on a fresh start; on recreation the fragment manager restores the flContent
		// fragment itself.
		if (savedInstanceState == null) {
			try {
				currentFragment = ChatFriendsFragment.class.newInstance();
				// selectDrawerItem handles Series through its default case and replaces
				// currentFragment with a new CountriesFragment, so that fragment gets the args and
				// is committed; ChatFriendsFragment is committed only if that creation fails.
				selectNavigationItem(R.id.Series);
				Bundle args = new Bundle();
				args.putString("activity", "ACTIVITY_HOME");
				currentFragment.setArguments(args);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.flContent, currentFragment);
				fragmentTransaction.commit();
				currentFragment = null;
			} catch (Exception e) {
				Timber.d("Mona_test: MainActivity: savedInstanceState == null: error = %s", e.getMessage());
			}
		}
		AppPrefs.setUpdateDialog(getApplicationContext(), false);
		AppPrefs.setRateDialog(getApplicationContext(), false);
		// The rate helper is called whenever the flag reads false at this point.
		if (!AppPrefs.isRateDialog(getApplicationContext())) {
			RateAppHelper.showRateDialogIfNeeded(this, this);
		}
	}
	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy so the ad releases its resources while the activity
		// still exists.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	@Subscribe
	public void onMessageEvent(BillingStub event) {
		// The subscriber can be called on the posting thread, so the view change is moved to the
		// UI thread.
		runOnUiThread(() -> {
			Timber.d("Mona_test: NewPurchase:");
			if (PurchaseChecker.isPurchased(getApplicationContext())) {
				// The banner is only hidden, not destroyed, so onPause, onResume and onDestroy
				// still act on it.
				if (adView != null) {adView.setVisibility(View.GONE);}
			}
		});
	}
	@Subscribe
	public void onMessageEvent(RefreshSettings event) {
		Timber.d("Mona_test: RefreshSettings:");
		// The dialog needs the UI thread, so it is posted there whatever thread sent the event.
		runOnUiThread(() -> showUpdateDialog());
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Activate the navigation drawer toggle
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
			case android.R.id.home:
				drawerLayout.openDrawer(Gravity.START);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause() {
		// Paused before super.onPause so the ad stops work while the activity is still visible.
		if (adView != null) {adView.pause();}
		super.onPause();
		
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Second sync, after the restored drawer state is in place.
		drawerToggle.syncState();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Resumed after super.onResume, the reverse of the order used in onPause.
		if (adView != null) {adView.resume();}
		showUpdateDialog();
		// A non-empty KEY_RELOAD extra opens Settings; the extra is removed first so later resumes
		// with the same intent do not open it again.
		if (!AppUtils.isEmpty(getIntent().getStringExtra("KEY_RELOAD"))) {
			try {
				getIntent().removeExtra("KEY_RELOAD");
				currentFragment = SettingsFragment.class.newInstance();
				Bundle args = new Bundle();
				args.putString("activity", "ACTIVITY_HOME");
				currentFragment.setArguments(args);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.flContent, currentFragment);
				fragmentTransaction.commit();
				// Runs after the commit only to check the Settings item, set the title and close
				// the drawer; the fragment it creates is dropped by the next line.
				selectNavigationItem(R.id.Settings);
				currentFragment = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Clears all app notifications every time this screen comes to the foreground.
		MyNotificationManager.cancelAll(getApplicationContext());
	}
	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop; registering twice without unregistering would make
		// EventBus throw.
		EventBus.getDefault().register(this);
	}
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	/**
	 * Set the action bar title.
	 */
	@Override public void setTitle(CharSequence title) {
		// Without a support action bar the title is dropped, and the framework title is not set.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}
}
