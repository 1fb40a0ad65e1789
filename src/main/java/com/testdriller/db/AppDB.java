package com.testdriller.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallatec.testdriller.AppController;

/** The app's SQLite database. */
public class AppDB extends SQLiteOpenHelper {
    private static AppDB instance;
    private final Context context;

    /** Receives what a load (or save) has produced. */
    public interface LoadCallback {
        void onLoaded(Object data);
    }

    private AppDB(Context context) {
        super(context, "AppDB", null, 1);
        this.context = context;
    }

    public static synchronized AppDB getInstance() {
        if (instance == null || instance.context != AppController.getInstance()) instance = new AppDB(AppController.getInstance());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, created INTEGER)");
        db.execSQL("CREATE TABLE notification (title TEXT, message TEXT, type TEXT, read INTEGER)");
        db.execSQL("CREATE TABLE score (category TEXT, title TEXT, score INTEGER, time INTEGER, ratio REAL, PRIMARY KEY (category, title))");
        db.execSQL("CREATE TABLE answer_upload (category TEXT, label TEXT, question TEXT, answer TEXT, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
