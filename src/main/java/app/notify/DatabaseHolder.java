/*
 * Shares one SQLiteDatabase among callers by counting references: acquire opens it through the
 * stored helper on the first reference, and release closes it when the last one is returned.
 * initialize must run before getInstance, which otherwise throws IllegalStateException.
 */
package app.notify;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHolder
{
    private static SQLiteOpenHelper helper;
    private static DatabaseHolder instance;

    private AtomicInteger refCount;
    private SQLiteDatabase openDatabase;

    public DatabaseHolder()
    {
        refCount = new AtomicInteger();
    }

    public static synchronized DatabaseHolder getInstance()
    {
        if (instance == null) {
            throw new IllegalStateException(DatabaseHolder.class.getSimpleName()
                    + " is not initialized, call initialize(..) method first.");
        }
        return instance;
    }

    /**
     * Only the first call stores a helper; later calls, even with another helper, leave the
     * existing instance unchanged.
     */
    public synchronized static void initialize(SQLiteOpenHelper openHelper)
    {
        if (instance == null) {
            instance = new DatabaseHolder();
            helper = openHelper;
        }
    }

    /**
     * Calls must pair with acquire: when the count drops from 1 to 0 the database closes, and the
     * next acquire reopens it.
     */
    public synchronized void release()
    {
        if (refCount.decrementAndGet() == 0) {
            openDatabase.close();
        }
    }

    public synchronized SQLiteDatabase acquire()
    {
        if (refCount.incrementAndGet() == 1) {
            openDatabase = helper.getWritableDatabase();
        }
        return openDatabase;
    }

}
