package com.galrilio.egyptianseries2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.StartActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start command (README): runs the app in Robolectric, its host, from the launcher to Home and
 * through the drawer's screens, saving a PNG of each screen under target/screens/. Not part of the test
 * suite (its name matches no Surefire pattern); run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppRun {

	private Activity current;

	@Test
	public void run() throws Exception {
		// the host's device id (Robolectric's is unset), which the first launch's chat account is made from
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"run" + System.currentTimeMillis());
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent home = shadowOf(start).getNextStartedActivity();
		save(start, "1-start");
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		current = activity;
		settle(8);
		save(activity, "2-home-series");
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		NavigationView navigation = activity.findViewById(R.id.nvView);
		drawer.openDrawer(GravityCompat.START);
		settle(1);
		save(activity, "3-drawer");
		int[] items = {R.id.Favourite, R.id.History, R.id.Our_Apps, R.id.Settings, R.id.About};
		for (int i = 0; i < items.length; i++) {
			drawer.openDrawer(GravityCompat.START);
			settle(1);
			navigation.getMenu().performIdentifierAction(items[i], 0);
			settle(3);
			save(activity, (4 + i) + "-" + navigation.getMenu().findItem(items[i]).getTitle().toString().replace(' ', '-'));
		}
	}

	/**
	 * Lets the main looper and the app's background work run for about the given seconds, drawing the
	 * screen as a device would (the drawer's animation advances only when it is drawn).
	 */
	private void settle(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (current != null) current.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888)));
			Thread.sleep(100);
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 2340);
		Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/screens/" + name + ".png");
	}
}
