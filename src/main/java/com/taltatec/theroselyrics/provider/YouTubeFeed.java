/*
 * Exposes two SQLite tables, channels and entries, through ContentProvider calls, with the uri's
 * last path segment picking the table. The helper is built in onCreate, but the database file
 * opens only when a query or write first asks for it. Inserts into entries work as upserts keyed
 * by channel and video, and each insert notifies observers of the request uri.
 */
package com.taltatec.theroselyrics.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.taltatec.theroselyrics.R;

// Serves FeedContract's channels, entries and entrieslist from an SQLite database.
public final class YouTubeFeed extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Version 1 with an empty onUpgrade; the channels table is seeded from R.array.channels
        // only when the database file is first created, so later edits to that array reach no
        // existing install.
        helper = new SQLiteOpenHelper(context, "youtubefeed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT)");
                db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER"
                        + ", video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT)");
                for (String url : context.getResources().getStringArray(R.array.channels)) {
                    ContentValues values = new ContentValues();
                    values.put("url", url);
                    db.insert("channels", null, values);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The table that the uri's last path segment names; entrieslist reads entries.
    private static String table(Uri uri) {
        String name = uri.getLastPathSegment();
        // Any other segment is used as the table name unchanged, e.g. a uri ending in channels
        // reads the channels table.
        return "entrieslist".equals(name) ? "entries" : name;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // pubdate is TEXT, so this order is a string order; it matches time order only while all
        // stored dates share one format and offset.
        if (sortOrder == null && "entrieslist".equals(uri.getLastPathSegment()))
            sortOrder = "pubdate DESC";
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    // Inserts the row; a video that the channel already has is updated in place, keeping its _id.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        Uri result = uri;
        // For entries the update runs first, matching channel_id and video_id from the values;
        // zero rows touched means a new video, which is then inserted. For any other table the
        // short circuit skips the update and always inserts. On a hit, result stays the request
        // uri with no id appended.
        if (!"entries".equals(table) || db.update(table, values, "channel_id = ? AND video_id = ?",
                new String[]{values.getAsString("channel_id"), values.getAsString("video_id")}) == 0)
            result = ContentUris.withAppendedId(uri, db.insert(table, null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
