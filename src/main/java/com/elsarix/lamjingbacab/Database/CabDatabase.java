/*
 * Keeps two independent tables in one SQLite file, which SQLiteOpenHelper opens and creates on
 * first use. Writes go straight through getWritableDatabase with ContentValues. Each read runs one
 * SELECT whose column order matches the constructor arguments of the item built from each row.
 * Rows are addressed by their autoincrement id, which the read methods hand back so the delete
 * methods can remove exactly that row.
 */
package com.elsarix.lamjingbacab.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsarix.lamjingbacab.views.FavouritePlaces.FavouritePlaceItem;
import com.elsarix.lamjingbacab.views.Notifications.NotificationItem;

import java.util.ArrayList;

/**
 * The phone's own store of pushed notifications and favourite places.
 */
public class CabDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "cab.db";
    private static final int DATABASE_VERSION = 1;

    public CabDatabase(Context context) {
        // A null factory means the default cursor. The file is opened only on the first
        // getWritableDatabase or getReadableDatabase call, which runs onCreate if the file does
        // not exist yet.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order. is_new holds 1 or
        // 0, since SQLite has no boolean type.
        db.execSQL("CREATE TABLE notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, date_time TEXT, content TEXT, is_new INTEGER)");
        db.execSQL("CREATE TABLE favourite_places (id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public void insertNotification(NotificationItem item) {
        ContentValues values = new ContentValues();
        values.put("date_time", item.date_time);
        values.put("content", item.content);
        values.put("is_new", item.isNew ? 1 : 0);
        // insert returns -1 on failure instead of throwing, and that result is dropped here.
        getWritableDatabase().insert("notifications", null, values);
    }

    /**
     * Newest first.
     */
    public ArrayList<NotificationItem> getNotifications() {
        ArrayList<NotificationItem> notifications = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, date_time, content, is_new FROM notifications ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            // Only a stored 1 reads back as new; 0 or any other value counts as seen.
            notifications.add(new NotificationItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
        }
        cursor.close();
        return notifications;
    }

    public void deleteNotification(int id) {
        // An id with no matching row deletes nothing and raises no error.
        getWritableDatabase().delete("notifications", "id = ?", new String[]{String.valueOf(id)});
    }

    public void insertFavouritePlace(FavouritePlaceItem item) {
        ContentValues values = new ContentValues();
        values.put("address", item.getAddress());
        values.put("latitude", item.getLatitude());
        values.put("longitude", item.getLongitude());
        getWritableDatabase().insert("favourite_places", null, values);
    }

    /**
     * In the order they were added.
     */
    public ArrayList<FavouritePlaceItem> getFavouritePlaces() {
        ArrayList<FavouritePlaceItem> places = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, address, latitude, longitude FROM favourite_places ORDER BY id", null);
        while (cursor.moveToNext()) {
            // Indexes 0 to 3 follow the SELECT list, not the table's column order.
            places.add(new FavouritePlaceItem(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3)));
        }
        cursor.close();
        return places;
    }

    public void deleteFavouritePlace(int id) {
        getWritableDatabase().delete("favourite_places", "id = ?", new String[]{String.valueOf(id)});
    }
}
