/*
 * All values live in one private SharedPreferences file and are read again on each call. Setters
 * use apply(), which changes memory at once and writes to disk in the background, so a getter
 * called right after a setter already sees the new value. Channel lists are stored per type and
 * topic, and the type's current topic is recorded alongside them. The settings fall back to a
 * bundled asset, which must exist.
 */
package com.galrilio.egyptianseries2.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.data.SettingsModel;
import com.galrilio.egyptianseries2.models.data.TopicModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's stored preferences. Settings come from the backend; until the first fetch the default
 * settings shipped in assets/default_settings.json are returned.
 */
public class AppPrefs {

    /**
     * Renaming the file, or any key below, leaves the values already stored under the old name
     * unreachable.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String DEFAULT_SETTINGS_ASSET = "default_settings.json";

    private static final String KEY_SETTINGS = "KEY_SETTINGS";
    private static final String KEY_SERIES = "KEY_SERIES";
    private static final String KEY_NORMAL_NOTIFICATIONS = "KEY_NORMAL_NOTIFICATIONS";
    private static final String KEY_MESSAGES_NOTIFICATIONS = "KEY_MESSAGES_NOTIFICATIONS";
    private static final String KEY_LANGUAGE2 = "KEY_LANGUAGE2";
    private static final String KEY_BACKGROUND = "KEY_BACKGROUND";
    private static final String KEY_UPDATE_DIALOG = "KEY_UPDATE_DIALOG";
    private static final String KEY_RATE_DIALOG = "KEY_RATE_DIALOG";
    private static final String KEY_SELECTED_LIVE = "KEY_SELECTED_LIVE";
    /**
     * KEY_LIVES, KEY_TOPICS and KEY_TOPIC are prefixes. For type "tv" and topic "5", the keys are
     * KEY_LIVES_tv_5, KEY_TOPICS_tv and KEY_TOPIC_tv.
     */
    private static final String KEY_LIVES = "KEY_LIVES_";
    private static final String KEY_TOPICS = "KEY_TOPICS_";
    private static final String KEY_TOPIC = "KEY_TOPIC_";
    private static final String KEY_LAST_SHOW_TIME = "KEY_LAST_SHOW_TIME";

    /**
     * Shortest time between two interstitials.
     */
    private static final long INTERSTITIAL_INTERVAL = 60 * 1000;

    /**
     * Android caches the instance for each name, so looking it up on each call does not reread the
     * file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored settings, or the shipped defaults when none have been fetched yet.
     */
    public static SettingsModel getSettings(Context context) {
        String json = prefs(context).getString(KEY_SETTINGS, null);
        // A missing (null) or blank stored string both fall back to the bundled defaults.
        if (StringUtils.isBlank(json)) {
            json = readDefaultSettings(context);
        }
        // Stored JSON that cannot be parsed makes Gson throw, and the exception reaches the
        // caller.
        return new Gson().fromJson(json, SettingsModel.class);
    }

    private static String readDefaultSettings(Context context) {
        try (InputStream in = context.getAssets().open(DEFAULT_SETTINGS_ASSET)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing asset is turned into an unchecked exception, so getSettings has no checked
            // error to handle.
            throw new IllegalStateException("Missing asset " + DEFAULT_SETTINGS_ASSET, e);
        }
    }

    public static void setSettings(Context context, String json) {
        prefs(context).edit().putString(KEY_SETTINGS, json).apply();
    }

    public static String getSeries(Context context) {
        return prefs(context).getString(KEY_SERIES, "");
    }

    public static void setSeries(Context context, String json) {
        prefs(context).edit().putString(KEY_SERIES, json).apply();
    }

    public static boolean isNormalNotifications(Context context) {
        // Notifications are on until they are switched off; isMessagesNotifications follows the
        // same default.
        return prefs(context).getBoolean(KEY_NORMAL_NOTIFICATIONS, true);
    }

    public static void setNormalNotifications(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NORMAL_NOTIFICATIONS, enabled).apply();
    }

    public static boolean isMessagesNotifications(Context context) {
        return prefs(context).getBoolean(KEY_MESSAGES_NOTIFICATIONS, true);
    }

    /**
     * The chosen language code (en, ar, fr); the device's language until one is chosen.
     */
    public static String getLanguage(Context context) {
        // The default is computed at each call from the current default Locale, which
        // AppSetup.apply changes with Locale.setDefault.
        return prefs(context).getString(KEY_LANGUAGE2, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE2, language).apply();
    }

    public static String getBackground(Context context) {
        // "" means no background has been chosen. AppSetup.openBackground stores a colour's int
        // value as a string, for example "-16777216".
        return prefs(context).getString(KEY_BACKGROUND, "");
    }

    public static void setBackground(Context context, String background) {
        prefs(context).edit().putString(KEY_BACKGROUND, background).apply();
    }

    public static boolean isUpdateDialog(Context context) {
        // Kept in preferences rather than in memory, so the flag survives the process ending.
        return prefs(context).getBoolean(KEY_UPDATE_DIALOG, false);
    }

    public static void setUpdateDialog(Context context, boolean showing) {
        prefs(context).edit().putBoolean(KEY_UPDATE_DIALOG, showing).apply();
    }

    public static boolean isRateDialog(Context context) {
        return prefs(context).getBoolean(KEY_RATE_DIALOG, false);
    }

    public static void setRateDialog(Context context, boolean showing) {
        prefs(context).edit().putBoolean(KEY_RATE_DIALOG, showing).apply();
    }

    public static String getSelectedLive(Context context) {
        return prefs(context).getString(KEY_SELECTED_LIVE, "");
    }

    public static void setSelectedLive(Context context, String idLive) {
        prefs(context).edit().putString(KEY_SELECTED_LIVE, idLive).apply();
    }

    /**
     * Stores the channels of one topic of a type, and makes that topic the type's current one.
     */
    public static void replaceLives(Context context, String livesJson, String type, String topic) {
        // Both values go into one editor, so they are committed together and the current topic
        // always has a stored list.
        prefs(context).edit()
                .putString(KEY_LIVES + type + "_" + topic, livesJson)
                .putString(KEY_TOPIC + type, topic)
                .apply();
    }

    /**
     * A new list on every call, empty when nothing is stored for that type and topic.
     */
    public static ArrayList<LiveModel> findLives(Context context, String type, String topicId) {
        String json = prefs(context).getString(KEY_LIVES + type + "_" + topicId, null);
        ArrayList<LiveModel> lives = null;
        if (!StringUtils.isBlank(json)) {
            lives = new Gson().fromJson(json, new TypeToken<ArrayList<LiveModel>>() {}.getType());
        }
        // Callers get a new list and may change it without affecting what is stored.
        return lives != null ? lives : new ArrayList<LiveModel>();
    }

    public static void setTopics(Context context, String type, String topicsJson) {
        prefs(context).edit().putString(KEY_TOPICS + type, topicsJson).apply();
    }

    /**
     * The type's current topic (the last one whose channels were stored), with its names when the
     * stored topics hold it.
     */
    public static TopicModel getTopic(Context context, String type) {
        // Null until replaceLives has stored a topic for this type. Null never matches, because of
        // the null check on the topic id.
        String topicId = prefs(context).getString(KEY_TOPIC + type, null);
        String json = prefs(context).getString(KEY_TOPICS + type, null);
        if (!StringUtils.isBlank(json)) {
            ArrayList<TopicModel> topics = new Gson().fromJson(json, new TypeToken<ArrayList<TopicModel>>() {}.getType());
            if (topics != null) {
                for (TopicModel topic : topics) {
                    // The first topic with an equal id wins when the stored list holds duplicates.
                    if (topic.getId() != null && topic.getId().equals(topicId)) {
                        return topic;
                    }
                }
            }
        }
        // The fallback carries only the id, which is null when nothing was stored, and leaves the
        // other three fields null.
        return new TopicModel(topicId, null, null, null);
    }

    /**
     * True when no interstitial has been shown for at least INTERSTITIAL_INTERVAL.
     */
    public static boolean shouldShowDialog(Context context) {
        // The default of 0 makes the first call true. With last = 100000 and now = 150000, the gap
        // of 50000 is under 60000, so the result is false.
        long last = prefs(context).getLong(KEY_LAST_SHOW_TIME, 0);
        // When the clock is set back below the last time, the difference is negative, and the
        // result stays false until the clock passes last plus the interval.
        return System.currentTimeMillis() - last >= INTERSTITIAL_INTERVAL;
    }

    public static void updateLastShowTime(Context context) {
        prefs(context).edit().putLong(KEY_LAST_SHOW_TIME, System.currentTimeMillis()).apply();
    }
}
