/*
 * Launches StartActivity under Robolectric and checks that it forwards to HomeActivity and
 * finishes. It then builds Home from that same intent and checks that its content frame holds the
 * series list.
 */
package com.galrilio.egyptianseries2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.fragments.SeriesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchOpensHomeWithTheSeriesScreen() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// This returns the intent StartActivity passed to startActivity, which Robolectric records
		// without launching it.
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(start.isFinishing());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// Idling the main looper runs the pending fragment transaction, which the check below
		// needs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof SeriesFragment);
	}
}
