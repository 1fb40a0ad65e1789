package com.gallatec.testdriller;

import android.app.Application;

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
        instance = this;
    }
}
