/*
 * Drawer toggle for HomeActivity's toolbar. Only the activity, drawer layout, toolbar and the two
 * content-description resources reach ActionBarDrawerToggle; the homeActivity argument is accepted
 * but not stored.
 */
package com.galrilio.egyptianseries2.activities;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The toolbar's drawer icon of HomeActivity.
 */
class HomeDrawerToggle extends ActionBarDrawerToggle {

	HomeDrawerToggle(HomeActivity homeActivity, Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
