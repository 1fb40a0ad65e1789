package com.testdriller.db;

/** The user's session. */
public class AppSession {
    private static AppSession instance;

    /** The user's country in upper case; null or empty counts as Nigeria. */
    public String country;

    public static synchronized AppSession getInstance() {
        if (instance == null) instance = new AppSession();
        return instance;
    }

    public boolean isInNigeria() {
        return country == null || country.isEmpty() || country.equalsIgnoreCase("NIGERIA");
    }
}
