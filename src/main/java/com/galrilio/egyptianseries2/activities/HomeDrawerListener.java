package com.galrilio.egyptianseries2.activities;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galrilio.egyptianseries2.R;

/**
 * Shows the screen chosen in the drawer once the drawer has closed: selectDrawerItem leaves the
 * new fragment in currentFragment and closes the drawer. A close without a choice changes nothing.
 */
class HomeDrawerListener extends DrawerLayout.SimpleDrawerListener {

	final HomeActivity activity;

	HomeDrawerListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		if (activity.currentFragment != null) {
			activity.currentFragment.setArguments(activity.fragmentArgs);
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, activity.currentFragment).commit();
			activity.currentFragment = null;
		}
	}
}
