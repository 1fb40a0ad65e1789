/*
 * Holds the app's single SQLite file, "AppDB", at schema version 1, and creates its seven tables
 * on first use. The other storage classes (Bookmark, ItemProgress, ScoreRecord, AnswerUpload) go
 * through getInstance and write SQL to these tables directly. AnswerDao is the one table access
 * kept inside this class; it stores whole records as JSON.
 */
package com.testdriller.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallatec.testdriller.AppController;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.records.AnswerRecord;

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
        // The helper is rebuilt whenever AppController's instance is no longer the one it was
        // built with, so it never keeps a context the app has replaced. Within one process it
        // stays a single shared helper, and synchronized stops two threads from building it at
        // once.
        if (instance == null || instance.context != AppController.getInstance()) instance = new AppDB(AppController.getInstance());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs this once, when the file is first created. The primary keys on
        // score (category, title), item_progress, answer_record and result are what let the
        // CONFLICT_REPLACE writes elsewhere keep one row per key.
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, created INTEGER)");
        db.execSQL("CREATE TABLE notification (title TEXT, message TEXT, type TEXT, read INTEGER)");
        db.execSQL("CREATE TABLE score (category TEXT, title TEXT, score INTEGER, time INTEGER, ratio REAL, PRIMARY KEY (category, title))");
        db.execSQL("CREATE TABLE answer_upload (category TEXT, label TEXT, question TEXT, answer TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE item_progress (item_key TEXT PRIMARY KEY, study_time INTEGER, page_time INTEGER, visits INTEGER, mastery INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE answer_record (item_key TEXT PRIMARY KEY, data TEXT)");
        db.execSQL("CREATE TABLE result (key TEXT PRIMARY KEY, value TEXT, kind INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public AnswerDao answerDao() {
        return new AnswerDao();
    }

    /** The classroom's test records (AnswerRecord) in the answer_record table, each as JSON under its item key. */
    public class AnswerDao {
        public List<AnswerRecord> findByKeys(List<String> itemKeys) {
            List<AnswerRecord> records = new ArrayList<>();
            // One "?" placeholder per key, e.g. three keys give "?,?,?", so the keys are bound as
            // arguments and never pasted into the SQL.
            String marks = String.join(",", Collections.nCopies(itemKeys.size(), "?"));
            // Keys with no stored row add nothing. There is no ORDER BY, so the result need not
            // follow the order of itemKeys.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM answer_record WHERE item_key IN (" + marks + ")",
                    itemKeys.toArray(new String[0]))) {
                while (cursor.moveToNext()) records.add(new Gson().fromJson(cursor.getString(0), AnswerRecord.class));
            }
            return records;
        }

        public void save(AnswerRecord record) {
            ContentValues values = new ContentValues();
            values.put("item_key", record.itemKey);
            values.put("data", new Gson().toJson(record));
            // Replaces any record already stored under the same item key.
            getWritableDatabase().insertWithOnConflict("answer_record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
