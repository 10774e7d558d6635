/*
 * Tests HomeActivity outside the content screens: drawer navigation, the back and exit flow, the
 * update and rate dialogs chosen from stored settings and launch counts, the window background
 * taken from AppPrefs, and picking and cropping a picture for the background or the avatar. Each
 * test seeds preferences or settings before launching, since HomeActivity reads them during setup.
 * The picker and crop activities are never run: their requests are taken from the shadow and
 * answered with a small JPEG made by write, which pickAndCrop and cropped feed back through
 * receiveResult.
 */
package com.galrilio.egyptianseries2.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.fragments.AboutFragment;
import com.galrilio.egyptianseries2.fragments.AppsFragment;
import com.galrilio.egyptianseries2.fragments.FavouriteChannelsFragment;
import com.galrilio.egyptianseries2.fragments.HistoryFragment;
import com.galrilio.egyptianseries2.fragments.SeriesFragment;
import com.galrilio.egyptianseries2.fragments.SettingsFragment;
import com.galrilio.egyptianseries2.helpers.UpdateDialog2;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.RateAppHelper;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.google.android.material.navigation.NavigationView;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.model.AspectRatio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Home's drawer, exit, update and rate dialogs, window background, image pick and crop. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The application shared by these tests for preferences, files and started intents.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void eachDrawerItemShowsItsScreen() {
		HomeActivity home = HomeSupport.launch();
		NavigationView nav = home.findViewById(R.id.nvView);
		// The items and screens arrays run in parallel, so index i pairs a drawer item with the
		// fragment class it must show.
		int[] items = {R.id.Favourite, R.id.History, R.id.Our_Apps, R.id.Settings, R.id.About, R.id.Series};
		Class<?>[] screens = {FavouriteChannelsFragment.class, HistoryFragment.class, AppsFragment.class,
				SettingsFragment.class, AboutFragment.class, SeriesFragment.class};
		for (int i = 0; i < items.length; i++) {
			assertEquals(screens[i], HomeSupport.openFromDrawer(home, items[i]).getClass());
			// Each chosen item must also become the checked one in the drawer menu.
			assertTrue(nav.getMenu().findItem(items[i]).isChecked());
		}
	}

	@Test
	public void backClosesTheDrawerThenAsksAndOkFinishes() {
		HomeActivity home = HomeSupport.launch();
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		View decor = home.getWindow().getDecorView();
		// The drawer is opened without animation, so the first Back finds it already open; frames
		// then plays the close.
		drawer.openDrawer(Gravity.START, false);
		home.onBackPressed();
		HomeSupport.frames(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		// There is no snackbar yet, because the first Back only closed the drawer.
		assertNull(HomeSupport.find(decor, com.google.android.material.R.id.snackbar_action));

		// A second Back with the drawer closed asks for confirmation by snackbar, and only the
		// snackbar action finishes the activity.
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = (TextView) HomeSupport.find(decor, com.google.android.material.R.id.snackbar_text);
		assertEquals(home.getString(R.string.message_confirm_exit), text.getText().toString());
		assertFalse(home.isFinishing());
		HomeSupport.find(decor, com.google.android.material.R.id.snackbar_action).performClick();
		assertTrue(home.isFinishing());
	}

	@Test
	public void updateDialogOnlyWhenTheSettingsNameAnotherVersion() throws Exception {
		// With the default settings, no dialog is added under the tag "HomeActivity".
		assertNull(HomeSupport.launch().getFragmentManager().findFragmentByTag("HomeActivity"));

		// The stored version "99.0" is expected to differ from the app's own, so the next launch
		// shows UpdateDialog2 and records it in AppPrefs.
		JSONObject settings = HomeSupport.withSetting(app, "androidAppVersion", "99.0");
		HomeActivity home = HomeSupport.launch();
		DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("HomeActivity");
		assertTrue(dialog instanceof UpdateDialog2);
		assertTrue(AppPrefs.isUpdateDialog(app));
		((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		// The positive button opens update_url_direct from the same settings object that was
		// stored.
		assertEquals(settings.getString("update_url_direct"), update.getDataString());
	}

	@Test
	public void rateDialogOnEveryThirdLaunchOnceThreeDaysHavePassed() {
		// The rate counters live in the "EgyptianSeries2" preferences file.
		SharedPreferences counts = app.getSharedPreferences("EgyptianSeries2", 0);
		long now = System.currentTimeMillis();
		// The count is seeded at 2 so that the coming launch is the third, with the first launch
		// two days ago (2 * 86400000 ms), which is short of three days, so no dialog is expected.
		counts.edit().putLong("launch_count", 2).putLong("date_firstlaunch", now - 2 * 86400000L).commit();
		assertNull(HomeSupport.launch().getFragmentManager().findFragmentByTag("dialog"));

		// The count is reset to 2 so this launch is again the third, now with the first launch
		// four days ago, so the dialog is expected.
		counts.edit().putLong("launch_count", 2).putLong("date_firstlaunch", now - 4 * 86400000L).commit();
		HomeActivity home = HomeSupport.launch();
		RateAppHelper.RateAppDialog dialog = (RateAppHelper.RateAppDialog) home.getFragmentManager().findFragmentByTag("dialog");
		dialog.getDialog().findViewById(R.id.rate_button).performClick();
		Intent rate = shadowOf(home).getNextStartedActivity();
		// Rating opens the store page built from the package name and sets dontshowagain in the
		// same preferences file.
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());
		assertTrue(counts.getBoolean("dontshowagain", false));
	}

	@Test
	public void windowBackgroundFollowsTheStoredChoice() {
		// With no stored choice, the decor shows the background_app bitmap.
		BitmapDrawable standard = (BitmapDrawable) HomeSupport.launch().getWindow().getDecorView().getBackground();
		assertEquals(R.drawable.background_app, shadowOf(standard).getCreatedFromResId());

		// A stored integer string is taken as a colour, and the decor then holds a ColorDrawable
		// with exactly that value.
		AppPrefs.setBackground(app, String.valueOf(0xFF0D47A1));
		ColorDrawable colour = (ColorDrawable) HomeSupport.launch().getWindow().getDecorView().getBackground();
		assertEquals(0xFF0D47A1, colour.getColor());
	}

	@Test
	public void settingsBackgroundPictureIsPickedCroppedAndShown() throws Exception {
		// The permission is granted beforehand, so the test does not have to answer a permission
		// request before the picker intent.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivity home = HomeSupport.launch();
		SettingsFragment settings = (SettingsFragment) HomeSupport.openFromDrawer(home, R.id.Settings);
		settings.getView().findViewById(R.id.background_FrameLayout).performClick();
		ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The last entry of the background choices is the picture option.
		choices.performItemClick(null, choices.getCount() - 1, 0);
		shadowOf(Looper.getMainLooper()).idle();

		// For the background, the pick uses request code 2 and the crop uses request code 3.
		IntentForResult crop = pickAndCrop(home, 2, 3);
		AspectRatio ratio = crop.intent.<AspectRatio>getParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
		// The background crop offers a 3:4 ratio, which is 0.75 width over height.
		assertEquals(3f / 4f, ratio.getAspectRatioX() / ratio.getAspectRatioY(), 0);
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped(crop)));
		// After a successful crop, the stored background becomes "background" and the picture is
		// saved as img_background.jpg in the "Shai" app directory.
		assertEquals("background", AppPrefs.getBackground(app));
		assertTrue(new File(app.getDir("Shai", 0), "img_background.jpg").exists());
		BitmapDrawable shown = (BitmapDrawable) home.getWindow().getDecorView().getBackground();
		int standard = BitmapFactory.decodeResource(app.getResources(), R.drawable.background_app).getWidth();
		// The shown bitmap's width differs from the default resource's width, showing that the
		// saved picture is displayed.
		assertNotEquals(standard, shown.getBitmap().getWidth());
		// a crop that gave no picture is told
		home.onActivityResult(3, Activity.RESULT_OK, new Intent());
		assertEquals(app.getString(R.string.message_image_saved_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void avatarPictureIsPickedCroppedAndUploaded() throws Exception {
		// An id unique to each run gives the upload a new path, so the wait cannot pass on a file
		// left by an earlier run.
		String id = "home" + System.nanoTime();
		AccountManager2.setAccount(app, new JSONObject().put("id", id).put("password", "p").toString());
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivity home = HomeSupport.launch();
		// Nothing in the screens asks for the avatar (key 1) yet, so the public entry is called as a screen would.
		home.requestStoragePermission(1);
		shadowOf(Looper.getMainLooper()).idle();

		// For the avatar, the pick uses request code 1 and the crop uses request code 69.
		IntentForResult crop = pickAndCrop(home, 1, 69);
		// The avatar crop is capped at 200 on the x axis and offers a square ratio.
		assertEquals(200, crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0));
		AspectRatio ratio = crop.intent.<AspectRatio>getParcelableArrayListExtra(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).get(0);
		assertEquals(ratio.getAspectRatioX(), ratio.getAspectRatioY(), 0);
		shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped(crop)));
		// The upload finishes asynchronously; the wait polls until the backend serves this id's
		// profile image, and a non-200 reply or an exception counts as not yet.
		HomeSupport.waitFor(() -> {
			try {
				return HomeSupport.backend("/lana/img/users/profiles/" + id + ".jpg") != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Answers the picker with a picture; returns the crop request (UCropActivity itself is not run here). */
	private IntentForResult pickAndCrop(HomeActivity home, int pickCode, int cropCode) throws Exception {
		// The picker is started for a result as a chooser, and its request code shows which flow,
		// background or avatar, started it.
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(pickCode, pick.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		Uri picture = Uri.fromFile(write(new File(app.getCacheDir(), "picked.jpg")));
		// The reply carries the picture's file URI as its data, as a gallery would.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(cropCode, crop.requestCode);
		assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
		return crop;
	}

	/** Writes the crop's output where UCrop was told to, as UCropActivity would. */
	private static Uri cropped(IntentForResult crop) throws Exception {
		// The crop's output URI was chosen by the app; the picture is written to that path so the
		// app finds its result where it asked for it.
		Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		return Uri.fromFile(write(new File(out.getPath())));
	}

	private static File write(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Makes a 30 x 40 pixel JPEG at quality 90: small, and shaped 3:4 like the background
			// crop.
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}
}
