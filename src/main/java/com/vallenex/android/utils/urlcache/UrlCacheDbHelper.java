package com.vallenex.android.utils.urlcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.Callable;

/**
 * A SQLite cache of response bodies keyed by URL. Reads are done on the caller's thread (a network
 * worker); writes are queued on the given pipeline.
 */
public class UrlCacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "UrlCacheDbHelper";

    private static final String DATABASE_NAME = "urlcache.db";
    /**
     * Raising this drops every cached entry, through onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "url_cache";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_MIME = "mime";
    private static final String COLUMN_PAYLOAD = "payload";
    private static final String COLUMN_GZIPPED = "gzipped";
    private static final String COLUMN_TIMESTAMP = "ts";

    private final Pipeline pipeline;

    public UrlCacheDbHelper(Context context, Pipeline pipeline) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.pipeline = pipeline;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so there is at most one entry per URL, and a later put replaces
        // it.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_URL + " TEXT PRIMARY KEY, "
                + COLUMN_MIME + " TEXT, "
                + COLUMN_PAYLOAD + " BLOB NOT NULL, "
                + COLUMN_GZIPPED + " INTEGER NOT NULL, "
                + COLUMN_TIMESTAMP + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table only holds cached bodies, so an upgrade discards them instead of migrating.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * @return the entry stored for the URL, or null; whether it is still fresh is the caller's call
     */
    public Binary getCachedEntry(String url) {
        // Runs on the caller's thread and may open the database there.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{COLUMN_MIME, COLUMN_PAYLOAD, COLUMN_GZIPPED, COLUMN_TIMESTAMP},
                COLUMN_URL + " = ?", new String[]{url}, null, null, null)) {
            // No row for the URL gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the projection order above. gzipped is stored as 0 or 1.
            return new Binary(cursor.getString(0), cursor.getBlob(1), cursor.getInt(2) != 0, cursor.getLong(3));
        }
    }

    /**
     * Returns before the write runs, so a getCachedEntry right after may still see the old entry
     * or none.
     */
    public void postPut(final String url, final Binary binary, Pipeline.Priority priority) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, url);
                values.put(COLUMN_MIME, binary.getMimeType());
                values.put(COLUMN_PAYLOAD, binary.getPayload());
                values.put(COLUMN_GZIPPED, binary.isGzipped() ? 1 : 0);
                values.put(COLUMN_TIMESTAMP, binary.getTimestamp());
                // CONFLICT_REPLACE swaps out the earlier row for the URL, timestamp included.
                getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                return null;
            }
        }, priority);
    }

    public void postDelete(final String url) {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                getWritableDatabase().delete(TABLE, COLUMN_URL + " = ?", new String[]{url});
                return null;
            }
        }, Pipeline.Priority.MEDIUM);
    }

    public void postClearCache() {
        post(new Callable<Object>() {
            @Override
            public Object call() {
                getWritableDatabase().delete(TABLE, null, null);
                return null;
            }
        }, Pipeline.Priority.HIGH);
    }

    /**
     * Every write goes through here, so any failure is logged in one place.
     */
    private void post(final Callable<Object> write, Pipeline.Priority priority) {
        pipeline.submit(new Pipeline.Task(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    return write.call();
                } catch (Exception e) {
                    // The post methods return nothing, so the log is the only trace a caller's
                    // code gets of a failed write.
                    ItvLog.w(TAG, "URL cache write failed", e);
                    // Rethrown so the pipeline task ends with the failure too.
                    throw e;
                }
            }
        }, priority));
    }
}
