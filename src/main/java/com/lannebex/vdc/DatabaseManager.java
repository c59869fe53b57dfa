package com.lannebex.vdc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite database manager for using operations with SQLite database
 * tables.<br/>
 * This class is singleton class, so initialization can be done using
 * {@link #init(Context)} method and then getInstance().
 */
final class DatabaseManager extends SQLiteOpenHelper {

    public static final String TAG = DatabaseManager.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 2;
    // Database Name
    private static final String DATABASE_NAME = "VDCMonitorStorage";

    // Events table name
    private static final String TABLE_EVENTS = "events";
    // Log events table name
    private static final String TABLE_LOG_EVENTS = "events_log";

    // Events Table Columns names
    private static final String KEY_EVENTS_ID = "id";
    private static final String KEY_EVENTS_NAME = "name";
    private static final String KEY_EVENTS_TIMESTAMP = "timestamp";
    private static final String KEY_EVENTS_PROPERTIES = "properties";
    private static final String KEY_EVENTS_EVENT_ID = "event_id";
    private static final String KEY_EVENTS_FLAGS = "flags";
    private static final String KEY_EVENTS_FLAGS_ADDITION= "flags_addition";
    private static final String KEY_EVENTS_DT = "dt";
    private static final String KEY_EVENTS_DMS = "dms";
    private static final String KEY_EVENTS_D0 = "d0";
    private static final String KEY_EVENTS_D1 = "d1";
    private static final String KEY_EVENTS_D2 = "d2";
    private static final String KEY_EVENTS_D3 = "d3";
    private static final String KEY_EVENTS_R0 = "r0";
    private static final String KEY_EVENTS_R1 = "r1";
    private static final String KEY_EVENTS_R2 = "r2";
    private static final String KEY_EVENTS_R3 = "r3";
    private static final String KEY_EVENTS_DLT = "dlt";
    private static final String KEY_EVENTS_SQ = "sq";
    private static final String KEY_EVENTS_MD = "md";

    // Log Events Table Columns names
    private static final String KEY_LOG_EVENTS_ID = "id";
    private static final String KEY_LOG_EVENTS_NAME = "name";
    private static final String KEY_LOG_EVENTS_TIMESTAMP = "timestamp";
    private static final String KEY_LOG_EVENTS_PROPERTIES = "properties";

    private static DatabaseManager instance;

    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    /**
     * Private constructor for creating singleton object.
     *
     * @param context - the application context
     */
    private DatabaseManager(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Helper method for initialization, must be called before using
     * {@link #getInstance()}.
     *
     * @param context - the application context
     */
    static synchronized void init(final Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
    }

    /**
     * Return the single instance of this class
     *
     * @return the single instance of this class
     * @throws IllegalStateException if method {@link #init(Context)} is not
     *             called
     */
    static synchronized DatabaseManager getInstance() throws IllegalStateException {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call init(..) method first.");
        }
        return instance;
    }

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// create Events table
		String createEventsTable = "CREATE TABLE " + TABLE_EVENTS + "(" + KEY_EVENTS_ID
				+ " INTEGER PRIMARY KEY," + KEY_EVENTS_NAME + " TEXT," + KEY_EVENTS_TIMESTAMP +
                " NUMERIC," + KEY_EVENTS_PROPERTIES + " TEXT,"  + KEY_EVENTS_EVENT_ID + " NUMERIC,"
                + KEY_EVENTS_FLAGS + " NUMERIC,"+ KEY_EVENTS_FLAGS_ADDITION + " NUMERIC," + KEY_EVENTS_DT + " NUMERIC,"
                + KEY_EVENTS_DMS + " NUMERIC," + KEY_EVENTS_D0 + " NUMERIC," + KEY_EVENTS_D1 + " NUMERIC,"
                + KEY_EVENTS_D2 + " NUMERIC," + KEY_EVENTS_D3 + " NUMERIC," + KEY_EVENTS_R0 + " NUMERIC,"
                + KEY_EVENTS_R1 + " NUMERIC," + KEY_EVENTS_R2 + " NUMERIC," + KEY_EVENTS_R3 + " NUMERIC,"
                + KEY_EVENTS_DLT + " NUMERIC," + KEY_EVENTS_SQ + " NUMERIC," + KEY_EVENTS_MD + " NUMERIC" + ")";
		database.execSQL(createEventsTable);

		// create Log Events table
		String createLogEventsTable = "CREATE TABLE " + TABLE_LOG_EVENTS + "(" + KEY_LOG_EVENTS_ID
				+ " INTEGER PRIMARY KEY," + KEY_LOG_EVENTS_NAME + " TEXT," + KEY_LOG_EVENTS_TIMESTAMP
				+ " NUMERIC," + KEY_LOG_EVENTS_PROPERTIES + " TEXT" + ")";
		database.execSQL(createLogEventsTable);
	}

    /**
     * Any version change drops both tables and recreates them, so all stored events and log events
     * are lost.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
            final int newVersion) {
        // Drop table if exist
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG_EVENTS);
        // Create tables again
        onCreate(database);
    }

    /**
     * Opens the database. The database will be opened only once and each caller
     * of this method will get opened database instance. When all callers will
     * close the database then it will be actually closed.
     *
     * @return the opened database
     */
    synchronized SQLiteDatabase openDatabase() {
        // Reference count shared by every caller. Each openDatabase must be paired with exactly
        // one closeDatabase, or the handle is closed while still in use or never closed.
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // opening new database
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Closes the database. When it is opened by more threads, then it will be
     * closed by the last caller.
     */
    synchronized void closeDatabase() {
        // The handle is closed only when the last holder releases it. An extra call drives the
        // count below zero, and the next open then never reaches 1 again.
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // closing database
            mDatabase.close();
        }
    }

    /**
     * Add a new event to database.
     *
     * @param event - the event
     * @param maxLimit - specifies max event limit in storage
     */
    void addEvent(final SendEvent event, final int maxLimit) {
        // The finally block both ends the transaction and releases the shared handle. If the
        // insert or trim throws, the transaction rolls back and the reference count still drops.
        final SQLiteDatabase database = openDatabase();
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(KEY_EVENTS_NAME, event.getName());
            values.put(KEY_EVENTS_TIMESTAMP, event.getTimestamp());
            values.put(KEY_EVENTS_PROPERTIES, JsonUtils.mapToJson(event.getProperties()).toString());
            values.put(KEY_EVENTS_EVENT_ID, event.getEventId());
            values.put(KEY_EVENTS_FLAGS, event.getFlags());
            values.put(KEY_EVENTS_FLAGS_ADDITION, event.getFlagsAddition());
            values.put(KEY_EVENTS_DT, event.getDt());
            values.put(KEY_EVENTS_DMS, event.getDms());
            values.put(KEY_EVENTS_D0, event.getD0());
            values.put(KEY_EVENTS_D1, event.getD1());
            values.put(KEY_EVENTS_D2, event.getD2());
            values.put(KEY_EVENTS_D3, event.getD3());
            values.put(KEY_EVENTS_R0, event.getR0());
            values.put(KEY_EVENTS_R1, event.getR1());
            values.put(KEY_EVENTS_R2, event.getR2());
            values.put(KEY_EVENTS_R3, event.getR3());
            values.put(KEY_EVENTS_DLT, event.getDlt());
            values.put(KEY_EVENTS_SQ, event.getSq());
            values.put(KEY_EVENTS_MD, event.getMd());

            final String eventIdStr = String.valueOf(event.getEventId());
            Log.i(TAG + " insert : ", eventIdStr);
            database.insert(TABLE_EVENTS, null, values);
            // Inserts first and then trims in the same transaction, so the new row counts toward
            // the limit. The subquery picks the timestamp at position maxLimit, newest first. Rows
            // older than it are deleted. With maxLimit 3 and timestamps 10,20,30,40,50 the
            // subquery gives 20 and only 10 is removed, keeping four rows. Rows that share the
            // cut-off timestamp all survive. If there are no more than maxLimit rows, the subquery
            // is NULL and nothing is deleted.
            database.delete(TABLE_EVENTS, KEY_EVENTS_TIMESTAMP + "<(SELECT "
                    + KEY_EVENTS_TIMESTAMP + " FROM " + TABLE_EVENTS + " ORDER BY " + KEY_EVENTS_TIMESTAMP
                    + " DESC LIMIT 1 OFFSET " + maxLimit + ")", null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Get list of stored events.
     * @param context
     * @param config
     * @return - list of events from storage
     */
    List<SendEvent> getEvents(final Context context, final Configuration config) {
        List<SendEvent> result = new ArrayList<SendEvent>();
        SQLiteDatabase database = openDatabase();
        // The distinct flag drops fully identical rows, and the id column is not selected. Two
        // stored copies of the same event come back as one.
        Cursor cursor = database.query(true, TABLE_EVENTS, new String[]{ KEY_EVENTS_NAME,
                KEY_EVENTS_TIMESTAMP, KEY_EVENTS_PROPERTIES, KEY_EVENTS_EVENT_ID, KEY_EVENTS_FLAGS,
                KEY_EVENTS_FLAGS_ADDITION, KEY_EVENTS_DT, KEY_EVENTS_DMS, KEY_EVENTS_D0, KEY_EVENTS_D1, KEY_EVENTS_D2, KEY_EVENTS_D3,
                KEY_EVENTS_R0, KEY_EVENTS_R1, KEY_EVENTS_R2, KEY_EVENTS_R3, KEY_EVENTS_DLT, KEY_EVENTS_SQ, KEY_EVENTS_MD },
                null, null, null,  null, KEY_EVENTS_TIMESTAMP + " ASC", null);

        // The count check guards the do/while loop, because on an empty cursor moveToFirst leaves
        // no current row to read.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                // The constructor arguments follow the projection order above, index 0 name
                // through 18 md. Reordering the columns array shifts every value.
                result.add(new SendEvent(context, config, cursor.getString(0), cursor.getLong(1),
                        JsonUtils.jsonToMap(cursor.getString(2)), cursor.getLong(3), cursor.getLong(4), cursor.getLong(5),
                        cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), cursor.getLong(10),
                        cursor.getLong(11), cursor.getLong(12), cursor.getLong(13), cursor.getLong(14), cursor.getLong(15),
                        cursor.getLong(16), cursor.getLong(17), cursor.getLong(18)));
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * Get list of stored events.
     * @param context
     * @param config
     * @param maxCount - maximum count of events to be retrieved from storage
     * @return - list of events from storage. The max number of events is {@code maxCount}.
     */
    List<SendEvent> getEvents(final Context context, final Configuration config, final int maxCount) {
        List<SendEvent> result = new ArrayList<SendEvent>();
        SQLiteDatabase database = openDatabase();
        // Same distinct, oldest-first query as the unbounded overload. The limit is applied only
        // while iterating.
        Cursor cursor = database.query(true, TABLE_EVENTS, new String[]{ KEY_EVENTS_NAME,
                        KEY_EVENTS_TIMESTAMP, KEY_EVENTS_PROPERTIES, KEY_EVENTS_EVENT_ID, KEY_EVENTS_FLAGS,
                        KEY_EVENTS_FLAGS_ADDITION, KEY_EVENTS_DT, KEY_EVENTS_DMS, KEY_EVENTS_D0, KEY_EVENTS_D1,
                        KEY_EVENTS_D2, KEY_EVENTS_D3, KEY_EVENTS_R0, KEY_EVENTS_R1, KEY_EVENTS_R2, KEY_EVENTS_R3,
                        KEY_EVENTS_DLT, KEY_EVENTS_SQ, KEY_EVENTS_MD },
                null, null, null,  null, KEY_EVENTS_TIMESTAMP + " ASC", null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int count = 0;
            // Stops after maxCount rows. Because the body runs before the check, at least one row
            // is returned whenever the table is non-empty, even for maxCount 0.
            do {
                result.add(new SendEvent(context, config, cursor.getString(0), cursor.getLong(1),
                        JsonUtils.jsonToMap(cursor.getString(2)), cursor.getLong(3), cursor.getLong(4), cursor.getLong(5),
                        cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getLong(9), cursor.getLong(10),
                        cursor.getLong(11), cursor.getLong(12), cursor.getLong(13), cursor.getLong(14), cursor.getLong(15),
                        cursor.getLong(16), cursor.getLong(17), cursor.getLong(18)));
                count++;
            } while (cursor.moveToNext() && maxCount > count);
        }

        // close cursor
        cursor.close();
        closeDatabase();

        return result;
    }

    /**
     * Returns the number of events saved in dtabase as {@link SendEvent}.
     *
     * @return the number of events saved in dtabase as {@link SendEvent}
     */
    int getEventsCount() {
        // The row count comes from materialising every row through the cursor, not from a COUNT
        // query.
        final String countQuery = "SELECT * FROM " + TABLE_EVENTS;
        SQLiteDatabase database = openDatabase();
        final Cursor cursor = database.rawQuery(countQuery, null);
        final int count = cursor.getCount();
        cursor.close();
        closeDatabase();
        return count;
    }

    /**
     * Deletes an event from database.
     *
     * @param event - the event to be deleted
     */
    void deleteEvent(final SendEvent event) {
        final SQLiteDatabase database = openDatabase();
        // The row is matched on the timestamp and event id pair, so every stored row with that
        // same pair is removed.
        database.delete(TABLE_EVENTS, KEY_EVENTS_TIMESTAMP + "=? AND " + KEY_EVENTS_EVENT_ID + "=?",
                new String[]{ String.valueOf(event.getTimestamp()), String.valueOf(event.getEventId()) });
        closeDatabase();
    }

    /**
     * Deletes list of events from database.
     *
     * @param events - the list of events to be deleted
     */
    void deleteEvents(final List<SendEvent> events) {
        final SQLiteDatabase database = openDatabase();
        for (SendEvent event : events) {
            // The match is on timestamp only, so any other event stored with the same timestamp is
            // deleted too.
            database.delete(TABLE_EVENTS, KEY_EVENTS_TIMESTAMP + "=?",
                    new String[]{ String.valueOf(event.getTimestamp()) });
        }
        closeDatabase();
    }

    /**
     * Deletes all events from database.
     */
    void deleteAllEvents() {
        final SQLiteDatabase database = openDatabase();
        database.delete(TABLE_EVENTS, null, null);
        closeDatabase();
    }

    /**
     * Adds a new LogEvent to log table of database.
     *
     * @param logEvent - the log event
     * @param maxLimit - specifies max log event limit in storage
     */
    void addLogEvent(final LogEvent logEvent, final int maxLimit) {
        final SQLiteDatabase database = openDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_LOG_EVENTS_NAME, logEvent.getName());
        values.put(KEY_LOG_EVENTS_TIMESTAMP, logEvent.getTimestamp());
        values.put(KEY_LOG_EVENTS_PROPERTIES, JsonUtils.stringArrayToJson(
                logEvent.getProperties()).toString());
        database.insert(TABLE_LOG_EVENTS, null, values);

        // execute query to find all log events in database
        Cursor cursor = database.query(true, TABLE_LOG_EVENTS,
                new String[]{ KEY_LOG_EVENTS_ID, KEY_LOG_EVENTS_TIMESTAMP },
                null, null, null, null, KEY_LOG_EVENTS_TIMESTAMP + " DESC", null);

        // checking if log events table has more than the maximum number of log events
        cursor.moveToFirst();
        // Here the index runs from 0, newest first, and rows with idx greater than maxLimit are
        // deleted, so maxLimit + 1 rows remain. Ties in timestamp fall in whatever order the query
        // returns them. Unlike addEvent, the insert and these deletes run outside a transaction.
        if (cursor.getCount() > 0 && cursor.getCount() > maxLimit) {
            // database has more log events as request
            int idx = 0;
            do {
                if (idx > maxLimit) {
                    // we are over the requested number of log events, so delete lower
                    // timestamp, timestamps are in descending ordered
                    database.delete(TABLE_LOG_EVENTS, KEY_LOG_EVENTS_ID + "=" +
                            cursor.getString(0), null);
                }
                idx++;
            } while (cursor.moveToNext());
        }

        // close cursor
        cursor.close();
        closeDatabase();
    }

    /**
     * Returns list of log events saved in database
     *
     * @return list of log events saved in database
     */
    List<LogEvent> getLogEvents() {
        List<LogEvent> result = new ArrayList<LogEvent>();
        SQLiteDatabase database = openDatabase();
        // No order is given, so the row order is whatever SQLite returns, and distinct collapses
        // identical rows.
        Cursor cursor = database.query(true, TABLE_LOG_EVENTS, new String[]{ KEY_LOG_EVENTS_NAME,
                KEY_LOG_EVENTS_TIMESTAMP, KEY_LOG_EVENTS_PROPERTIES }, null, null, null,
                null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                result.add(new LogEvent(cursor.getString(0), cursor.getLong(1), JsonUtils
                        .jsonToStringArray(cursor.getString(2))));
            } while (cursor.moveToNext());
        }

        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * Returns list of {@code maxCount} log events saved in database
     *
     * @param maxCount - maximum count of events to be retrieved from storage
     * @return list of {@code maxCount} log events saved in database
     */
    List<LogEvent> getLogEvents(final int maxCount) {
        List<LogEvent> result = new ArrayList<LogEvent>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.query(true, TABLE_LOG_EVENTS, new String[]{ KEY_LOG_EVENTS_NAME,
                KEY_LOG_EVENTS_TIMESTAMP, KEY_LOG_EVENTS_PROPERTIES }, null, null, null,
                null, null, null);

        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            int count = 0;
            // At least one row is returned whenever the table is non-empty, because the count is
            // checked only after each row is added.
            do {
                result.add(new LogEvent(cursor.getString(0), cursor.getLong(1), JsonUtils
                        .jsonToStringArray(cursor.getString(2))));
                count++;
            } while (cursor.moveToNext() && maxCount > count);
        }
        cursor.close();
        closeDatabase();

        return result;
    }

    /**
     * Returns count of log events.
     * @return count of log events.
     */
    int getLogEventsCount() {
        final String countQuery = "SELECT * FROM " + TABLE_LOG_EVENTS;
        SQLiteDatabase database = openDatabase();
        final Cursor cursor = database.rawQuery(countQuery, null);
        final int count = cursor.getCount();
        cursor.close();
        closeDatabase();
        return count;
    }

    /*
     * Deletes list of log events from database.
     *
     * @param logEvents - the list of log events to be deleted
     */
    void deleteLogEvents(final List<LogEvent> logEvents) {
        final SQLiteDatabase database = openDatabase();
        for (LogEvent logEvent : logEvents) {
            // The match is on timestamp only, so every log event that shares a timestamp is
            // deleted.
            database.delete(TABLE_LOG_EVENTS, KEY_LOG_EVENTS_TIMESTAMP + "=?",
                    new String[]{ String.valueOf(logEvent.getTimestamp()) });
        }
        closeDatabase();
    }

    /**
     * Deletes all log events.
     */
    void deleteAllLogEvents() {
        final SQLiteDatabase database = openDatabase();
        database.delete(TABLE_LOG_EVENTS, null, null);
        closeDatabase();
    }
}
