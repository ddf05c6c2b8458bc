/*
 * Stores notification events and per-login settings in a local SQLite database and reads them back
 * by login name. The constructor registers the schema helper with DatabaseHolder, open takes a
 * shared reference to the writable database and close gives it back. So open must come before
 * every query, insert or delete, and each open should be matched by one close. Query methods
 * return cursors already moved to their first row.
 */
package app.notify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbAdapter
{
    SQLiteDatabase database;
    final Context context;

    /**
     * Creates the schema on first use and rebuilds it when the schema version rises, discarding
     * all stored rows.
     */
    private static class DbHelper extends SQLiteOpenHelper
    {
        DbHelper(Context context)
        {
            // Database file "nmd" at schema version 4; raising this number runs onUpgrade on
            // existing installs.
            super(context, "nmd", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            try {
                // Settings rows are keyed by key alone, so two logins cannot hold the same key,
                // while events has no primary key and accepts repeated ids.
                db.execSQL("create table settings (" + "login text not null, " + "name text not null, " +
                                   "desc text not null, " + "enable integer not null, " +
                                   "type integer not null, " + "owner text not null, " +
                                   "key text not null, PRIMARY KEY(key));");
                db.execSQL("create table events (" + "id integer not null, " + "login text not null, " +
                                   "name text not null, " + "desc text not null, " +
                                   "timestamp text not null, " + "title text not null, " +
                                   "src text not null, " + "event text not null);");
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " +
                    newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS settings");
            db.execSQL("DROP TABLE IF EXISTS events");
            // Recreates both tables empty after the drops, so every upgrade wipes stored events
            // and settings.
            onCreate(db);
        }
    }

    // constructor
    public DbAdapter(Context ctx)
    {
        this.context = ctx;
        // Every adapter registers a new helper, but DatabaseHolder keeps only the first, so all
        // adapters share one database.
        DatabaseHolder.initialize(new DbHelper(ctx));
    }

    /**
     * Close the database.
     */
    public void close()
    {
        // Gives back this adapter's reference; the database closes only when no other open adapter
        // still holds one.
        DatabaseHolder.getInstance().release();
    }

    /**
     * Delete events from our database
     */
    public boolean deleteEvents(String login)
    {
        try {
            // True when at least one row was removed; any exception, such as calling before
            // open(), is reported as false.
            int ret = database.delete("events", "login = ?", new String[]{login});
            return ret > 0;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Delete settings from our database
     */
    public boolean deleteSettings(String login)
    {
        try {
            int ret = database.delete("settings", "login = ?", new String[]{login});
            return ret > 0;
        }
        catch (Exception e) {
            return false;
        }
    }

    public Cursor getEvents(String login)
    {
        // Passing true as the first argument drops duplicate rows. desc is not among the columns,
        // so callers that need it use getEvent.
        Cursor cursor =
                database.query(true, "events", new String[]{"id", "login", "name", "timestamp",
                                "title", "src", "event"
                        }, "login = ? ", new String[]{login}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getSettings(String login)
    {
        Cursor cursor = database.query(true, "settings", new String[]{"login", "name", "desc",
                        "enable", "type", "owner", "key"}, "login = ? ", new String[]{login
                }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getEvent(String login, int id)
    {
        // The int id is bound as a string; SQLite converts it to a number when comparing against
        // the integer column, so the match still works.
        Cursor cursor =
                database.query(true, "events", new String[]{"id", "login", "name", "desc", "timestamp",
                                "title", "src", "event"
                        }, "login = ? and id = ?", new String[]{login, Integer.toString(id)}, null, null,
                        null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public long insertEvent(String login, int id, String name, String desc, String timestamp, String title, String src, String event)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("login", login);
        initialValues.put("id", id);
        initialValues.put("name", name);
        initialValues.put("desc", desc);
        initialValues.put("timestamp", timestamp);
        initialValues.put("title", title);
        initialValues.put("src", src);
        initialValues.put("event", event);
        // Returns the new row id, or -1 if the insert fails, which is how SQLiteDatabase.insert
        // reports errors.
        return database.insert("events", null, initialValues);
    }

    public long insertSetting(String login, String name, String desc, int enable, int type, String key, String owner)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("login", login);
        initialValues.put("name", name);
        initialValues.put("desc", desc);
        initialValues.put("enable", enable);
        initialValues.put("type", type);
        initialValues.put("owner", owner);
        initialValues.put("key", key);
        // A key already present in settings breaks the primary key, so this returns -1 and the
        // existing row stays.
        return database.insert("settings", null, initialValues);
    }

    /**
     * Open the database.
     */
    public DbAdapter open()
    {
        // Must run before any other data method, since database stays null until here; returning
        // this lets the call be chained.
        database = DatabaseHolder.getInstance().acquire();
        return this;
    }
}
