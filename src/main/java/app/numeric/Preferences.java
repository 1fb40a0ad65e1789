/*
 * Wraps the private "app_preferences" file with typed getters and setters. getInstance makes a new
 * wrapper on every call, but Android returns the same underlying store for the same name, so a
 * value written through one wrapper is seen by all. Most writes use apply, which updates memory at
 * once and writes to disk later.
 */
package app.numeric;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatec.testdriller.AppController;

/** The app's stored settings, on SharedPreferences. */
public class Preferences {
    /** The product and version the stored settings belong to (set by AppConfig.loadConfig). */
    public static String storeKey;

    private final SharedPreferences store;

    private Preferences(SharedPreferences store) {
        this.store = store;
    }

    public static Preferences getInstance() {
        return new Preferences(AppController.getInstance().getSharedPreferences("app_preferences", Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        // Gives null for a missing key; getInt gives 0.
        return store.getString(key, null);
    }

    public String getString(String key, String fallback) {
        return store.getString(key, fallback);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int fallback) {
        return store.getInt(key, fallback);
    }

    /** Stores the number; now writes it before returning, else it is written in the background. */
    public void putInt(String key, int value, boolean now) {
        SharedPreferences.Editor editor = store.edit().putInt(key, value);
        // commit blocks until the value is on disk; use it for values that must survive an
        // immediate exit, and apply otherwise.
        if (now) editor.commit(); else editor.apply();
    }

    public void putString(String key, String value) {
        store.edit().putString(key, value).apply();
    }

    public void clear() {
        // Removes every key in the file, including install time, launch count, activation key,
        // notify token and topic flags.
        store.edit().clear().apply();
    }

    public boolean isAuthorTopicSubscribed() {
        // Each topic flag reads false until its setter stores true.
        return store.getBoolean("author_topic_subscribed", false);
    }

    public void setAuthorTopicSubscribed(boolean subscribed) {
        store.edit().putBoolean("author_topic_subscribed", subscribed).apply();
    }

    public boolean isProductTopicSubscribed() {
        return store.getBoolean("product_topic_subscribed", false);
    }

    public void setProductTopicSubscribed(boolean subscribed) {
        store.edit().putBoolean("product_topic_subscribed", subscribed).apply();
    }

    public boolean isAppTopicSubscribed() {
        return store.getBoolean("app_topic_subscribed", false);
    }

    public void setAppTopicSubscribed(boolean subscribed) {
        store.edit().putBoolean("app_topic_subscribed", subscribed).apply();
    }

    public String getNotifyToken() {
        // Gives "" rather than null before a token is stored.
        return store.getString("notify_token", "");
    }

    public void setNotifyToken(String token) {
        putString("notify_token", token);
    }

    /** 0 until markInstalled runs on the first launch. */
    public long getInstallTime() {
        return store.getLong("install_time", 0);
    }

    public void markInstalled() {
        // Stores wall-clock milliseconds since the epoch; a second call overwrites the
        // first-launch time.
        store.edit().putLong("install_time", System.currentTimeMillis()).apply();
    }

    public void recordLaunch() {
        // Counts from 0, so the first launch stores 1.
        store.edit().putInt("launch_count", store.getInt("launch_count", 0) + 1).apply();
    }

    public boolean useAlternateContacts() {
        // Reads false until true is stored under this key; no setter is kept here.
        return store.getBoolean("use_alternate_contacts", false);
    }

    /** "" until ProActActivity stores a key that matches. */
    public String getActivationKey() {
        return store.getString("activation_key", "");
    }

    public void setActivationKey(String key) {
        putString("activation_key", key);
    }
}
