package com.galrilio.egyptianseries2.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.MapListAdapter;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.library.LanguageCodes;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshFavouriteLive;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.DeviceIdProvider;

import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * The settings actions (language, background, links) and the options of a live channel.
 */
public class AppSetup {

	/**
	 * Puts the language on the application's and the activity's resources; a blank language keeps
	 * the device's. With restart set, HomeActivity starts again in a new task and opens Settings
	 * (extra KEY_RELOAD), and the activity finishes.
	 */
	public static void apply(Context context, String language, Activity activity, boolean restart) {
		if (!StringUtils.isBlank(language)) {
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration configuration = new Configuration(context.getResources().getConfiguration());
			configuration.setLocale(locale);
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
			activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
		}
		if (restart) {
			Intent intent = new Intent(activity, HomeActivity.class);
			intent.putExtra("KEY_RELOAD", "KEY_RELOAD");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Offers the colours of R.array.background_colors (named by R.array.background_names) and, last,
	 * a picture from the gallery, which HomeActivity picks (code 2) and crops (code 3).
	 */
	public static void openBackground(Context context) {
		int[] colors = context.getResources().getIntArray(R.array.background_colors);
		String[] items = Arrays.copyOf(context.getResources().getStringArray(R.array.background_names), colors.length + 1);
		items[colors.length] = context.getResources().getString(R.string.message_pick_image);
		new AlertDialog.Builder(context).setItems(items, (dialog, which) -> {
			if (which < colors.length) {
				AppPrefs.setBackground(context, String.valueOf(colors[which]));
				HomeActivity.getInstance().applyWindowStyle();
			} else {
				HomeActivity.getInstance().requestStoragePermission(2);
			}
		}).show();
	}

	/**
	 * Lists the languages of LanguageCodes; the chosen code is stored and applied, and Home
	 * restarts on Settings.
	 */
	public static void openLanguage(Context context, Activity activity) {
		MapListAdapter adapter = new MapListAdapter(context, R.layout.item_language, LanguageCodes.languageCodes);
		new AlertDialog.Builder(context).setAdapter(adapter, (dialog, which) -> {
			String language = (String) adapter.getItem(which);
			AppPrefs.setLanguage(context, language);
			apply(context.getApplicationContext(), language, activity, true);
		}).show();
	}

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The options of one live channel: add it to or remove it from the favourites, or report it.
	 * The context must be an activity, since a dialog is shown.
	 */
	public static void showLiveOptions(Context context, LiveModel live, Window window) {
		FavouriteChannelDbHelper favouriteStore = new FavouriteChannelDbHelper(context);
		boolean favourite = favouriteStore.isFavouriteChannel(live);
		String[] items = {context.getResources().getString(favourite ? R.string.message_remove_favourite : R.string.message_add_favourite),
				context.getResources().getString(R.string.message_report_live)};
		new AlertDialog.Builder(context).setTitle(live.getName()).setItems(items, (dialog, which) -> {
			if (which == 0) {
				if (favourite) {
					favouriteStore.removeFavouriteChannel(live);
				} else {
					favouriteStore.addFavouriteChannel(live);
				}
				EventBus.getDefault().post(new RefreshFavouriteLive());
			} else {
				NetworkService.startReportLive(context.getApplicationContext(), live.getIdLive(), DeviceIdProvider.getDeviceId(context), AccountManager2.getAccount(context).getId(), String.valueOf(Build.VERSION.SDK_INT));
				Toast.makeText(context, R.string.message_report_sent, Toast.LENGTH_SHORT).show();
			}
		}).show();
	}
}
