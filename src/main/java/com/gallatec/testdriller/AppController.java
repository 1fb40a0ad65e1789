/*
 * Keeps the running Application in a static field so code without a context can reach one. It also
 * makes sure the process has a default Firebase app before any screen uses it.
 */
package com.gallatec.testdriller;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * The application: its instance is the app-wide context that static helpers reach through getInstance.
 */
public class AppController extends Application {
    private static AppController instance;

    public static AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else in startup, so getInstance returns null only until this
        // onCreate has run.
        instance = this;
        // Options come from the string resources; a new Application in the same process reuses the app.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this);
    }
}
