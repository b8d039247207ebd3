/*
 * Keeps a small SQLite table of arrow positions keyed by room id, stored as text and read back as
 * integers. Callers get the shared helper through getInstance, insert a row for a new room, update
 * it by room id and read it back. Each call opens the writable database into the shared field and
 * closes it before returning, so no connection stays open between calls.
 */
package com.ixberio.roomfinder.library.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;

public class RFDBHelper extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    /**
     * Shared instance, created lazily by getInstance. The constructor is still public, so separate
     * instances can also be made.
     */
    public static RFDBHelper rfdbHelper;

    private static final String DATABASE_NAME = "RFSettingsDb";
    private static final String TABLE_NAME = "RF_settings";

    private static final String ROOM_ID = "room_id";
    private static final String ARROW_POS = "arrow_pos";
    private static final String COLUMN_ID = "id";

    private static final int DATABASE_VERSION = 1;

    private static final String LOG = "RFDBHelper";

    public static synchronized RFDBHelper getInstance(Context context) {
        // Synchronized so that two threads cannot each build a helper. Using the application
        // context means the helper does not hold on to an activity.
        if (rfdbHelper == null) {
            // Make sure it's application context
            rfdbHelper = new RFDBHelper(context.getApplicationContext());
        }
        return rfdbHelper;
    }

    public RFDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " +TABLE_NAME + " ( "
                +COLUMN_ID+" INTEGER PRIMARY KEY, "
                +ROOM_ID +" TEXT, "
                +ARROW_POS +" TEXT"
                +")";

        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table, so every stored arrow position is lost when the version
        // changes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        onCreate(db);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert, or 0 if an exception was caught
     * and logged. Nothing makes room_id unique, so inserting twice for one room creates two rows.
     */
    public long insertArrow(String room_id, int arrow_pos){

        long id = 0;
        try {
            db = getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put(ROOM_ID, room_id);
            contentValues.put(ARROW_POS, arrow_pos);

            id = db.insert(TABLE_NAME, null, contentValues);
        } catch (Throwable t) {
            InformationHandler.logException(null, LOG, "insertArrow", t);
        } finally {
            if( db != null && db.isOpen())
                db.close();
        }
        return id;
    }

    public int updateArrowPos(int arrow_pos, String room_id){
        db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(ROOM_ID, room_id);
        contentValues.put(ARROW_POS, arrow_pos);

        String table = TABLE_NAME;
        String where = ROOM_ID +" = ?";
        String[] whereArgs = { room_id };

        // The result is the number of rows that matched room_id. A result of 0 means the room has
        // no row yet, so the caller has to insert one instead.
        int update = db.update(table, contentValues, where, whereArgs);

        if( db != null && db.isOpen())
            db.close();

        return update;
    }

    public int getArrowPos(String room_id){
        db = getWritableDatabase();
        Cursor query = null;
        int arrow_pos = 0;

        try {
            String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + ROOM_ID + " = ?";
            query = db.rawQuery(selectQuery, new String[]{room_id});
            if (query != null && query.moveToFirst()) {
                // The int was stored in a TEXT column, so it comes back as a string: "3" parses to
                // 3. A non-numeric value throws, is logged, and the method returns 0. No matching
                // row also gives 0, and when several rows match only the first is read.
                arrow_pos = Integer.parseInt(query.getString(query.getColumnIndex(ARROW_POS)));
            }
        } catch (Throwable t) {
            InformationHandler.logException(null, LOG, "getArrowFromDB", t);
        } finally {
            if (query != null)
                query.close();
            if( db != null && db.isOpen())
                db.close();
        }
        return arrow_pos;
    }

    public void debugDb() {
        db = getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{});
        cursor.moveToFirst();

        int count = cursor.getCount();

        Log.d(LOG, "RFDBHelper: Debug - GetCount: "+ cursor.getCount());

        // The count check matters because the do-while would otherwise try to read a row from an
        // empty cursor.
        if (count > 0) do {
            String tostring = cursor.getString(cursor.getColumnIndex(ARROW_POS));
            Log.d(LOG, "RFDBHelper: Debug - id: "+ cursor.getString(0));
            Log.d(LOG, "RFDBHelper: Debug - tostring: "+tostring);
        }while (cursor.moveToNext());
        db.close();
        cursor.close();
    }
}
