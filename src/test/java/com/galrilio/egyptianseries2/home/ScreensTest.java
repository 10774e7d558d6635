/*
 * Exercises the screens that HomeActivity's drawer opens: the Our apps list fed by the backend,
 * the Settings rows for notifications, background colour, language and privacy policy, and the
 * About screen's links. Each test launches the activity through HomeSupport and opens a screen by
 * its drawer item id. It then clicks views and reads the outcome from AppPrefs, from the intents
 * the shadow activity recorded, or from the latest dialog. The language test also rebuilds
 * HomeActivity from the restart intent to see which screen comes back. restoreLocale resets the
 * default locale captured when the instance was built.
 */
package com.galrilio.egyptianseries2.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.AppRecyclerAdapter;
import com.galrilio.egyptianseries2.fragments.SettingsFragment;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.data.AppModel;
import com.galrilio.egyptianseries2.models.data.SettingsModel;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

/** The Our apps, Settings and About screens as the drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void ourAppsListsTheBackendsAppsAndATapOpensOne() {
		HomeActivity home = HomeSupport.launch();
		// The list is found inside the fragment's view; its adapter is set only once the backend's
		// apps have arrived, which the next line waits for.
		RecyclerView list = HomeSupport.openFromDrawer(home, R.id.Our_Apps).getView().findViewById(R.id.recycleview);
		HomeSupport.waitFor(() -> list.getAdapter() != null);
		// Idling the main looper for 100 ms lets the RecyclerView lay out its rows, so
		// findViewHolderForAdapterPosition returns holders and not null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, list.getAdapter().getItemCount());
		View first = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Egyptian Radio", ((TextView) first.findViewById(R.id.textView)).getText().toString());
		// Tapping a row starts an ACTION_VIEW intent for that app's url.
		first.performClick();
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://api.example/apps/radio", open.getDataString());

		// A row bound again to an app without an image shows none, not the earlier app's.
		ArrayList<AppModel> apps = AppModel.parseList("[{\"title\":\"Pic\",\"url\":\"http://a\",\"image\":\"data:image/png;base64,"
				+ "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\"},"
				+ "{\"title\":\"None\",\"url\":\"http://b\",\"image\":\"\"}]");
		// A second adapter with two rows: the first has an inline image and the second an empty
		// one. Its click listener does nothing.
		AppRecyclerAdapter adapter = new AppRecyclerAdapter(home, apps, model -> { });
		list.setAdapter(adapter);
		// Waits until row 0 has shown its image, so if binding did not clear the view, a drawable
		// would be left over.
		HomeSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
				&& ((ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView)).getDrawable() != null);
		AppRecyclerAdapter.AppItemHolder holder = (AppRecyclerAdapter.AppItemHolder) list.findViewHolderForAdapterPosition(0);
		// Binds the already-drawn holder directly to position 1, the same path a recycled row
		// takes.
		adapter.onBindViewHolder(holder, 1);
		assertEquals("None", ((TextView) holder.itemView.findViewById(R.id.textView)).getText().toString());
		assertNull(((ImageView) holder.itemView.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void ourAppsSaysWhyWhenTheListCannotBeHad() throws Exception {
		// The server URL points to an address the test expects no answer from, and the active
		// network is cleared. The snackbar must therefore give the no-internet message.
		HomeSupport.withSetting(app, "server_url", "http://127.0.0.1:9/");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		HomeActivity home = HomeSupport.launch();
		HomeSupport.openFromDrawer(home, R.id.Our_Apps);
		View decor = home.getWindow().getDecorView();
		// The snackbar appears after the fetch fails, so the decor view tree is searched until its
		// text view exists.
		HomeSupport.waitFor(() -> HomeSupport.find(decor, com.google.android.material.R.id.snackbar_text) != null);
		TextView text = (TextView) HomeSupport.find(decor, com.google.android.material.R.id.snackbar_text);
		assertEquals(app.getString(R.string.message_no_internet), text.getText().toString());
	}

	@Test
	public void settingsTogglesNotificationsSetsAColourAndOpensThePolicy() {
		HomeActivity home = HomeSupport.launch();
		View view = HomeSupport.openFromDrawer(home, R.id.Settings).getView();
		TextView status = view.findViewById(R.id.notifications_status_TextView);
		CheckBox check = view.findViewById(R.id.notifications_checkBox);
		// Notifications start enabled.
		assertTrue(check.isChecked());
		// Each click on the row flips the preference, the checkbox and the status text together;
		// the second click brings all three back to enabled.
		view.findViewById(R.id.notifications_FrameLayout).performClick();
		assertFalse(AppPrefs.isNormalNotifications(app));
		assertFalse(check.isChecked());
		assertEquals(app.getString(R.string.message_Disabled), status.getText().toString());
		view.findViewById(R.id.notifications_FrameLayout).performClick();
		assertTrue(AppPrefs.isNormalNotifications(app));
		assertEquals(app.getString(R.string.message_Enabled), status.getText().toString());

		view.findViewById(R.id.background_FrameLayout).performClick();
		// The background row opens an AlertDialog listing the colours; clicking position 1 should
		// store entry 1 of background_colors as a decimal string and paint the window's decor view
		// with it.
		ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		colours.performItemClick(null, 1, 1);
		int blue = app.getResources().getIntArray(R.array.background_colors)[1];
		assertEquals(String.valueOf(blue), AppPrefs.getBackground(app));
		assertEquals(blue, ((ColorDrawable) home.getWindow().getDecorView().getBackground()).getColor());

		view.findViewById(R.id.privacy_policy_FrameLayout).performClick();
		Intent policy = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		// Only the prefix of the policy address is checked.
		assertTrue(policy.getDataString().startsWith("http://policy.example/"));
	}

	@Test
	public void languageChoiceRestartsHomeOnSettingsInThatLanguage() {
		HomeActivity home = HomeSupport.launch();
		// Read before the switch, so the final check can show that the title really changed
		// language.
		String english = home.getString(R.string.drawer_item_Settings);
		HomeSupport.openFromDrawer(home, R.id.Settings).getView().findViewById(R.id.language_FrameLayout).performClick();
		ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The adapter's items are language codes; the loop stops at the first one equal to "fr".
		int french = 0;
		while (!"fr".equals(languages.getAdapter().getItem(french))) french++;
		// A row view recycled from another position shows its own title and mark.
		for (int position = 0; position < languages.getAdapter().getCount(); position++) {
			View fresh = languages.getAdapter().getView(position, null, languages);
			// The convertView passed here is a row built for another position (1 for position 0, 0
			// for all others), so the adapter must reset both the title and the check mark and not
			// keep the other row's. This needs at least two languages in the list.
			View recycled = languages.getAdapter().getView(position, languages.getAdapter().getView(position == 0 ? 1 : 0, null, languages), languages);
			assertEquals(((TextView) fresh.findViewById(R.id.title_textView)).getText(), ((TextView) recycled.findViewById(R.id.title_textView)).getText());
			assertEquals(fresh.findViewById(R.id.imageView).getVisibility(), recycled.findViewById(R.id.imageView).getVisibility());
		}
		// Choosing French should save the code and finish this activity, and the restart intent is
		// checked below.
		languages.performItemClick(null, french, french);
		assertEquals("fr", AppPrefs.getLanguage(app));
		assertTrue(home.isFinishing());

		Intent restart = shadowOf(home).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
		// The new activity is built from the restart intent alone, so that intent must carry which
		// screen to reopen; idling then commits the fragment transaction.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SettingsFragment);
		assertTrue(((NavigationView) again.findViewById(R.id.nvView)).getMenu().findItem(R.id.Settings).isChecked());
		// The rebuilt activity's resources must use the saved language.
		assertEquals("fr", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
		String title = ((Toolbar) again.findViewById(R.id.my_toolbar)).getTitle().toString();
		assertEquals(again.getString(R.string.drawer_item_Settings), title);
		assertNotEquals(english, title);
	}

	@Test
	public void aboutRowsOpenTheirPages() throws Exception {
		HomeActivity home = HomeSupport.launch();
		// The settings are read before the screen opens, and each row's link is compared with
		// them.
		SettingsModel settings = AppPrefs.getSettings(app);
		View view = HomeSupport.openFromDrawer(home, R.id.About).getView();
		// Both the rate row and the share text use this store address, built from the package
		// name.
		String store = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
		assertEquals(settings.getDeveloperUrl(), tap(home, view, R.id.developer_FrameLayout).getDataString());
		assertEquals(settings.getFacebookUrl(), tap(home, view, R.id.facebook_LinearLayout).getDataString());
		Intent youtube = tap(home, view, R.id.youtube_LinearLayout);
		assertEquals(settings.getYoutubeUrl(), youtube.getDataString());
		// The YouTube and Instagram links are aimed at their apps through the intent's package.
		assertEquals("com.google.android.youtube", youtube.getPackage());
		Intent instagram = tap(home, view, R.id.instagram_LinearLayout);
		assertEquals(settings.getInstagramUrl(), instagram.getDataString());
		assertEquals("com.instagram.android", instagram.getPackage());
		assertEquals(store, tap(home, view, R.id.rate_LinearLayout).getDataString());

		Intent email = tap(home, view, R.id.email_LinearLayout);
		// Mail goes through a chooser that wraps a SENDTO intent with a mailto address from the
		// about_message_email string.
		assertEquals(Intent.ACTION_CHOOSER, email.getAction());
		Intent mail = email.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getScheme());
		assertEquals(app.getString(R.string.about_message_email), mail.getData().getSchemeSpecificPart());

		Intent share = tap(home, view, R.id.share_LinearLayout);
		Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals(store, text.getStringExtra(Intent.EXTRA_TEXT));

		// Without a developer or facebook address, a tap opens nothing (nothing could handle it).
		AppPrefs.setSettings(app, HomeSupport.withSetting(app, "developer_facebook_url", "").put("facebook_url", "").toString());
		view.findViewById(R.id.developer_FrameLayout).performClick();
		view.findViewById(R.id.facebook_LinearLayout).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/**
	 * Clicks a row and returns the intent it started, which must be either a chooser or
	 * ACTION_VIEW. A row that starts nothing leaves started null, and getAction then throws.
	 */
	private static Intent tap(HomeActivity home, View screen, int row) {
		screen.findViewById(row).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		if (!Intent.ACTION_CHOOSER.equals(started.getAction())) assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started;
	}
}
