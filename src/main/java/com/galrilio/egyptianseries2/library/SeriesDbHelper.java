/*
 * Keeps favourite series and watch history in two SQLite tables of one local database. Favourites
 * are keyed by series_id and history by episode_youtube, and the readers turn each row into a
 * string map keyed by column name. Adding to history first deletes any row for the same episode,
 * so each episode appears once, as its newest row. Each method opens the database, and the list
 * and write methods close it before returning.
 */
package com.galrilio.egyptianseries2.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SeriesDbHelper extends SQLiteOpenHelper {
    private Context context;

    public SeriesDbHelper(Context context) {
        // This is version 1; raising it makes onUpgrade drop both tables and all their rows.
        super(context,
                "Shai_Database",
                null,
                1);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // Column order fixes the cursor indexes the readers use: id is 0, series_id 1, series_name
        // 2 and series_img 3, with episode_name 4 and episode_youtube 5 in history.
        sqLiteDatabase.execSQL(
                "CREATE TABLE favourite(id INTEGER PRIMARY KEY,series_id TEXT,series_name TEXT,series_img TEXT)");
        sqLiteDatabase.execSQL(
                "CREATE TABLE history(id INTEGER PRIMARY KEY,series_id TEXT,series_name TEXT,series_img TEXT,episode_name TEXT,episode_youtube TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL(
                "DROP TABLE IF EXISTS favourite");
        sqLiteDatabase.execSQL(
                "DROP TABLE IF EXISTS history");
        onCreate(sqLiteDatabase);
    }

    public ArrayList<HashMap<String, String>> getFavourites() {
        ArrayList<HashMap<String, String>> myList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM favourite", null);
        // With no rows the loop is skipped and an empty list is returned. Rows come back in
        // SQLite's order, since the query has no ORDER BY.
        c.moveToFirst();
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("series_id", c.getString(1));
                map.put("series_name", c.getString(2));
                map.put("series_img", c.getString(3));
                myList.add(map);
                c.moveToNext();
            }
        }
        c.close();
        db.close();
        return myList;
    }

    public void removeFavourite(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row with this series_id, duplicates included; String.valueOf turns a null
        // id into the text null.
        db.delete("favourite",
                "series_id" + "=?",
                new String[]{String.valueOf(id)});
        db.close();
    }

    public void addFavourite(String id, String name, String img) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("series_id", id);
        values.put("series_name", name);
        values.put("series_img", img);
        // Inserts without checking isFavourite, so a repeated id creates a second row.
        db.insert("favourite", null, values);
        db.close();
    }

    public void addToHistory(String series_id, String series_name, String series_img, String episode_name, String episode_youtube) {

        // Removing the old row first means a replayed episode moves to a new row instead of being
        // stored twice.
        deleteFromHistory(episode_youtube);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("series_id", series_id);
        values.put("series_name", series_name);
        values.put("series_img", series_img);
        values.put("episode_name", episode_name);
        values.put("episode_youtube", episode_youtube);
        db.insert("history", null, values);
        db.close();
    }

    /**
     * Private helper for addToHistory; it opens and closes its own connection before addToHistory
     * opens another one.
     */
    private void deleteFromHistory(String episode_youtube) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("history",
                "episode_youtube" + "=?",
                new String[]{String.valueOf(episode_youtube)});
        db.close();
    }

    public ArrayList<HashMap<String, String>> getHistory() {
        ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Uses the same index layout as getFavourites plus columns 4 and 5; an episode stored
        // through addToHistory yields one map.
        Cursor c = db.rawQuery("SELECT  * FROM history", null);
        c.moveToFirst();
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("series_id", c.getString(1));
                map.put("series_name", c.getString(2));
                map.put("series_img", c.getString(3));
                map.put("episode_name", c.getString(4));
                map.put("episode_youtube", c.getString(5));
                myList.add(map);
                c.moveToNext();
            }
        }
        c.close();
        db.close();
        return myList;
    }

    public boolean isFavourite(String seriesId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT series_id FROM favourite WHERE " +
                        "series_id" + "= ?",
                new String[]{String.valueOf(seriesId)});
        // Returns true for one or more rows, so duplicates from addFavourite still read as a
        // favourite.
        if (cur.getCount() > 0) {
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }

    public boolean isInHistory(String episode_youtube) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT id FROM history WHERE " +
                "episode_youtube" + " = ?", new String[]{String.valueOf(episode_youtube)});
        // Matches on episode_youtube, the same key addToHistory uses to remove an older entry.
        if (cur.getCount() > 0) {
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }
}
