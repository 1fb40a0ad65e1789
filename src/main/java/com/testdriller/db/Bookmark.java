/*
 * Adds bookmarks to AppDB's bookmark table, each with the current time in milliseconds as created
 * and an id SQLite assigns.
 */
package com.testdriller.db;

import android.content.ContentValues;

/** A bookmarked item, stored in AppDB's bookmark table. */
public class Bookmark {
    public String title;
    public String content;

    public static void save(Bookmark bookmark, AppDB.LoadCallback callback) {
        ContentValues values = new ContentValues();
        values.put("title", bookmark.title);
        values.put("content", bookmark.content);
        values.put("created", System.currentTimeMillis());
        // A plain insert, so saving the same title and content twice stores two rows.
        AppDB.getInstance().getWritableDatabase().insert("bookmark", null, values);
        if (callback != null) callback.onLoaded(bookmark);
    }
}
