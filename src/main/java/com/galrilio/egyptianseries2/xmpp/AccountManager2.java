package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.MyInfoModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The chat account: the "data" object of the backend's login answer (MyInfoModel), kept in
 * SharedPreferences, with the store of own messages not yet echoed back by the server.
 * The account's id is its XMPP user name (its JID is id@domainname).
 */
public class AccountManager2 {

	private static final String PREFS_NAME = "AccountManager2";
	private static final String KEY_ACCOUNT = "KEY_ACCOUNT";
	private static final String KEY_PENDING_MESSAGES = "KEY_PENDING_MESSAGES";
	private static final String KEY_BLOCKED_USERS = "KEY_BLOCKED_USERS";

	private final MyInfoModel account;

	private AccountManager2(MyInfoModel account) {
		this.account = account;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the account, the "data" JSON of the login answer.
	 */
	public static void setAccount(Context context, String data) {
		prefs(context).edit().putString(KEY_ACCOUNT, data).apply();
	}

	/**
	 * The stored account; before any is stored its fields are null.
	 */
	public static MyInfoModel getCurrentUser(Context context) {
		return new Gson().fromJson(prefs(context).getString(KEY_ACCOUNT, "{}"), MyInfoModel.class);
	}

	public static AccountManager2 getInstance(Context context) {
		return new AccountManager2(getCurrentUser(context));
	}

	public static AccountManager2 getAccount(Context context) {
		return getInstance(context);
	}

	public static boolean isLoggedIn(Context context) {
		return !AppUtils.isEmpty(getCurrentUser(context).getId());
	}

	/**
	 * Chat notifications belong to a logged in account.
	 */
	public static boolean isNotificationsEnabled(Context context) {
		return isLoggedIn(context);
	}

	/**
	 * True when the private chat with this user is on screen.
	 */
	public static boolean isChatOpen(Context context, UserModel user) {
		return user.getId().equals(MyApplication.openChatUserId);
	}

	public static synchronized void addBlockedUser(Context context, UserModel user) {
		Set<String> blocked = new HashSet<>(prefs(context).getStringSet(KEY_BLOCKED_USERS, new HashSet<>()));
		blocked.add(user.getId());
		prefs(context).edit().putStringSet(KEY_BLOCKED_USERS, blocked).apply();
	}

	// the pending messages: own messages sent but not yet come back from the server

	public static synchronized ArrayList<MessageModel> getPendingMessages(Context context) {
		ArrayList<MessageModel> messages = new ArrayList<>();
		for (String json : readPending(context)) {
			messages.add(MessageModel.fromJson(json));
		}
		return messages;
	}

	public static synchronized void storeMessage(Context context, MessageModel message) {
		ArrayList<String> pending = readPending(context);
		removeById(pending, message.getId());
		pending.add(MessageModel.toJson(message));
		writePending(context, pending);
	}

	public static synchronized void removeMessage(Context context, MessageModel message) {
		ArrayList<String> pending = readPending(context);
		if (removeById(pending, message.getId())) {
			writePending(context, pending);
		}
	}

	/**
	 * Our own message came back over XMPP: it was sent.
	 */
	public static void saveAccountMessage(Context context, MessageModel message) {
		removeMessage(context, message);
	}

	/**
	 * Our own message came back by push: it was sent.
	 */
	public static void saveChatMessage(Context context, MessageModel message) {
		removeMessage(context, message);
	}

	private static ArrayList<String> readPending(Context context) {
		return new Gson().fromJson(prefs(context).getString(KEY_PENDING_MESSAGES, "[]"),
				new TypeToken<ArrayList<String>>() {}.getType());
	}

	private static void writePending(Context context, ArrayList<String> pending) {
		prefs(context).edit().putString(KEY_PENDING_MESSAGES, new Gson().toJson(pending)).apply();
	}

	private static boolean removeById(ArrayList<String> pending, String id) {
		for (int i = 0; i < pending.size(); i++) {
			if (MessageModel.fromJson(pending.get(i)).getId().equals(id)) {
				pending.remove(i);
				return true;
			}
		}
		return false;
	}

	// the account's members; id, user id, user name and email are all the XMPP user name

	public String getId() {
		return account.getId();
	}

	public String getUserId() {
		return account.getId();
	}

	public String getUsername() {
		return account.getId();
	}

	public String getEmail() {
		return account.getId();
	}

	public String getPassword() {
		return account.getPassword();
	}

	public String getName() {
		return account.getName();
	}

	public String getUserName() {
		return account.getName();
	}

	public String getUserAvatar() {
		return ImageUrls.profileImageUrl + account.getId() + ".jpg";
	}

	/**
	 * The account's creation time as 14 digits, yyyyMMddHHmmss.
	 */
	public String getTimestamp() {
		return account.getCreatedAt() == null ? "" : account.getCreatedAt().replaceAll("\\D", "");
	}
}
