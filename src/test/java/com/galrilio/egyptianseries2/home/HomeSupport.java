package com.galrilio.egyptianseries2.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the home-area tests: waiting for background work, drawer frames, the stand-in's record. */
final class HomeSupport {

	private HomeSupport() {
	}

	static HomeActivity launch() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Stores the shipped default settings with one value changed, as a settings fetch would; returns them. */
	static JSONObject withSetting(Context context, String key, String value) throws Exception {
		try (InputStream in = context.getAssets().open("default_settings.json")) {
			JSONObject settings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put(key, value);
			AppPrefs.setSettings(context, settings.toString());
			return settings;
		}
	}

	/** Runs the main looper (AsyncTask results, Volley replies) until the condition holds, 20 s at most. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Plays the drawer's slide: Robolectric draws no frames, so each frame's computeScroll is run here. */
	static void frames(DrawerLayout drawer) {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	/** Opens the drawer with the toolbar's drawer button, taps the item, and lets the drawer close. */
	static Fragment openFromDrawer(HomeActivity home, int itemId) {
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		Toolbar toolbar = home.findViewById(R.id.my_toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		NavigationView nav = home.findViewById(R.id.nvView);
		nav.getMenu().performIdentifierAction(itemId, 0);
		frames(drawer);
		shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** The first view with that id anywhere in the tree, or null. */
	static View find(View root, int id) {
		if (root.getId() == id) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), id);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A GET to the backend stand-in (api.example maps to it through the JVM's hosts file). */
	static String backend(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.example" + path).openConnection();
		if (c.getResponseCode() != 200) return null;
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
