/*
 * Keeps favourite live channels in a local SQLite table, storing each LiveModel as Gson JSON next
 * to its live id. Adding, removing, checking and updating all match rows by that id column.
 * Listing reads back only the JSON column and rebuilds each model from it. Each public method
 * opens the database itself; the list, add and remove calls, and update when it succeeds, close it
 * again before returning.
 */
package com.galrilio.egyptianseries2.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.galrilio.egyptianseries2.models.data.LiveModel;

import timber.log.Timber;

import java.util.ArrayList;

public class FavouriteChannelDbHelper extends SQLiteOpenHelper {

    private Context context;

    public FavouriteChannelDbHelper(Context context) {
        // This is version 1 of the database file; raising the version runs onUpgrade, which drops
        // the table.
        super(context,
                "Shai_Channels_Database",
                null,
                1);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Column order matters: getFavouriteChannels reads the JSON at index 2, after id (0) and
        // favourite_channel_id (1).
        sqLiteDatabase.execSQL(
                "CREATE TABLE favourite_channels(id INTEGER PRIMARY KEY,favourite_channel_id TEXT,favourite_channel TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops every stored favourite instead of migrating it.
        sqLiteDatabase.execSQL(
                "DROP TABLE IF EXISTS favourite_channels");
        onCreate(sqLiteDatabase);
    }

    public ArrayList<LiveModel> getFavouriteChannels() {
        ArrayList<LiveModel> myList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM favourite_channels", null);
        // On an empty table the count is 0, the loop is skipped, and an empty list is returned.
        c.moveToFirst();
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getCount(); i++) {

                Gson gson = new Gson();
                // Index 2 is the favourite_channel JSON, and each row becomes a new LiveModel.
                LiveModel model = gson.fromJson(c.getString(2), LiveModel.class);
                myList.add(model);
                c.moveToNext();
            }
        }
        c.close();
        db.close();
        return myList;
    }

    public void addFavouriteChannel(LiveModel model) {
        SQLiteDatabase db = this.getWritableDatabase();
        Gson gson = new Gson();
        String json = gson.toJson(model);

        ContentValues values = new ContentValues();
        values.put("favourite_channel_id", model.getIdLive());
        values.put("favourite_channel", json);
        // There is no check for an existing row, so adding the same channel twice stores two rows;
        // removeFavouriteChannel deletes both because it matches by id.
        db.insert("favourite_channels", null, values);
        db.close();
    }

    public void removeFavouriteChannel(LiveModel model) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("favourite_channels",
                "favourite_channel_id" + "=?",
                new String[]{String.valueOf(model.getIdLive())});
        db.close();
    }

    public boolean isFavouriteChannel(LiveModel model) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT  * FROM favourite_channels WHERE favourite_channel_id=?",
                new String[]{String.valueOf(model.getIdLive())});
        // Any matching row counts, so duplicates still give true.
        if (cur.getCount() > 0) {
            cur.close();
            return true;
        } else {
            cur.close();
            return false;
        }
    }

    public void updateFavouriteChannel(LiveModel model)
    {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(model);
            ContentValues values = new ContentValues();
            values.put("favourite_channel", json);
            SQLiteDatabase db = this.getReadableDatabase();
            // The brackets are SQLite identifier quoting for the same favourite_channels table.
            // Only the JSON column is rewritten, and no row changes if the id is not stored.
            db.update("[favourite_channels]",
                    values,
                    "favourite_channel_id=?",
                    new String[]{String.valueOf(model.getIdLive())});
            db.close();
        }
        catch (Exception e){
            // Failures are logged and swallowed, so the caller gets no signal that the update
            // failed.
            Timber.d("xmpp: DBHelper: updateFavouriteChannel: error = %s",e.getMessage());
        }
    }
}
