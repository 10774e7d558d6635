package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;

import android.provider.Settings;

import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1, the chat part of the launch. */
@RunWith(RobolectricTestRunner.class)
public class StartChatTest {

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void firstLaunchCreatesAndRegistersTheAccountLaterLaunchesLogIn() {
		String deviceId = newId();
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("the account from the backend's login", () -> AccountManager2.isLoggedIn(app()));
		assertEquals(deviceId, AccountManager2.getAccount(app()).getUsername());
		assertTrue(backendReceived().contains("\"id\":\"" + deviceId + "\""));
		assertEquals(List.of("SERVICE_CODE_REGISTER"), runServiceIntents());
		waitFor("the registered account's login", ChatTestSupport::loggedIn);

		ConnectXmpp.disconnect(app());
		runServiceIntents();
		assertFalse(loggedIn());
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals(List.of("SERVICE_CODE_LOGIN"), runServiceIntents());
		waitFor("the login on a later launch", ChatTestSupport::loggedIn);
	}
}
