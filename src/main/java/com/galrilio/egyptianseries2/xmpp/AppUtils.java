package com.galrilio.egyptianseries2.xmpp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.library.StringUtils;

import java.text.NumberFormat;

public class AppUtils {

	/**
	 * The app's versionName (as in the manifest); the chat sends it as its XMPP resource suffix.
	 */
	private static final String VERSION_NAME = "1.0";

	/**
	 * The chat's names for the one blank check, StringUtils.isBlank.
	 */
	public static boolean isEmpty(String text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isBlank(String text) {
		return StringUtils.isBlank(text);
	}

	public static boolean isNullOrEmpty(String text) {
		return StringUtils.isBlank(text);
	}

	public static String generateId() {
		return IdGenerator.generateId();
	}

	public static String getVersion() {
		return VERSION_NAME;
	}

	/**
	 * Puts the message's text on the clipboard.
	 */
	public static void copyToClipboard(Activity activity, MessageModel message) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("message", message.getText()));
	}

	/**
	 * The number with the grouping of the current locale.
	 */
	public static String formatNumber(long number) {
		return NumberFormat.getInstance().format(number);
	}
}
