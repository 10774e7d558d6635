package com.galrilio.egyptianseries2.content;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers for the content screens: waiting for background work, the drawer, snackbars, grids. */
final class ContentSupport {

	private ContentSupport() {
	}

	/** Runs the main looper (and lets background threads work) until the condition holds, or fails after 20 s. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static Fragment content(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** The grid of the screen in flContent, with at least the given number of rows. */
	static GridView grid(HomeActivity home, int gridId, int rows) {
		waitUntil(rows + " rows in the grid", () -> {
			Fragment f = content(home);
			GridView g = f == null || f.getView() == null ? null : f.getView().findViewById(gridId);
			return g != null && g.getAdapter() != null && g.getAdapter().getCount() >= rows;
		});
		return content(home).getView().findViewById(gridId);
	}

	/** The row view the grid's adapter makes for a position (the real row, with its listeners). */
	static View row(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * What a finished pull-down gesture does: SwipeRefreshLayout calls its listener when its spinner animation
	 * ends, and view animations don't run under Robolectric, so the listener is called here.
	 */
	static void pullToRefresh(SwipeRefreshLayout swipe) {
		try {
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens the drawer and picks an item, as a user does. The drawer slides in computeScroll, which drawing
	 * calls on a device; nothing draws under Robolectric, so the wait calls it.
	 */
	static void pickDrawerItem(HomeActivity home, int itemId) {
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		NavigationView navigation = home.findViewById(R.id.nvView);
		drawer.openDrawer(GravityCompat.START);
		waitUntil("drawer open", () -> {
			drawer.computeScroll();
			return drawer.isDrawerOpen(GravityCompat.START);
		});
		navigation.getMenu().performIdentifierAction(itemId, 0);
		waitUntil("drawer closed", () -> {
			drawer.computeScroll();
			return !drawer.isDrawerVisible(GravityCompat.START);
		});
	}

	/**
	 * Takes the NetworkService intent with this SERVICE_CODE that the app started (Robolectric only records it)
	 * and runs it through the service.
	 */
	static Intent driveNetworkService(Activity activity, String code) {
		Intent intent;
		do {
			intent = shadowOf(activity.getApplication()).getNextStartedService();
			assertNotNull("no " + code + " started", intent);
		} while (!code.equals(intent.getStringExtra("SERVICE_CODE")));
		Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	/** Waits for a snackbar with this text on the activity's window. */
	static void waitForSnackbar(Activity activity, String text) {
		waitUntil("snackbar \"" + text + "\"", () -> hasSnackbar(activity.getWindow().getDecorView(), text));
	}

	private static boolean hasSnackbar(View view, String text) {
		if (view.getId() == R.id.snackbar_text && view instanceof TextView
				&& text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasSnackbar(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
