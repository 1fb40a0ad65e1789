/*
 * Keeps the user's session as one JSON string under "app_session" in the app's preferences.
 * getInstance reads it once and then serves that same cached object; save writes a session back.
 */
package com.testdriller.db;

import com.google.gson.Gson;

import app.numeric.Preferences;

/** The user's session, kept in the app's preferences by save. */
public class AppSession {
    private static final String KEY = "app_session";
    private static AppSession instance;

    /** The user's country in upper case; null or empty counts as Nigeria. */
    public String country;
    public String userName = "";
    /** The email address of the tutor's account, and the address last given for verification. */
    public String apiKey, email;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            String saved = Preferences.getInstance().getString(KEY);
            // With nothing saved yet, a fresh session starts with an empty user name and null
            // country, key and email.
            instance = saved == null ? new AppSession() : new Gson().fromJson(saved, AppSession.class);
        }
        return instance;
    }

    /** Stores the session; the callback, if any, hears it once stored. */
    public static void save(AppSession session, AppDB.LoadCallback callback) {
        Preferences.getInstance().putString(KEY, new Gson().toJson(session));
        // The callback runs synchronously, after the preference write.
        if (callback != null) callback.onLoaded(session);
    }

    public boolean isInNigeria() {
        // Matching ignores case, so "nigeria" or "Nigeria" also count.
        return country == null || country.isEmpty() || country.equalsIgnoreCase("NIGERIA");
    }

    public String getUserName() {
        return userName;
    }
}
