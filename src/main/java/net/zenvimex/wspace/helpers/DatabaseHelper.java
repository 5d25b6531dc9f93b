/*
 * Creates and versions the SQLite database wsbase.db, which holds five tables: places, events,
 * persons, routes and tags. Each table is keyed by a text _id and has an integer updateDate.
 * Upgrades do not migrate data: every table is dropped and rebuilt empty. Outcomes are recorded in
 * the default shared preferences: HAS_BEEN_INIT after creation, and HAS_BEEN_UPGRADED with the new
 * version number after an upgrade.
 */
package net.zenvimex.wspace.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "wsbase.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * discards all stored rows.
     */
    public static final int DATABASE_VERSION = 6;

    private String TAG = "DatabaseHelper";
    private String HAS_BEEN_INIT = "HAS_BEEN_INIT";
    private String HAS_BEEN_UPGRADED = "HAS_BEEN_UPGRADED";
    private final Context mContext;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
    }

    /**
     * If any CREATE statement throws, the tables created before it remain, HAS_BEEN_INIT is stored
     * as false and the exception goes no further.
     */
    public void onCreate(SQLiteDatabase db) {
        Log.i("SYNCSTAT", "DatabaseHelper onCreate");
        try {
            db.execSQL("CREATE TABLE places (_id TEXT PRIMARY KEY,title TEXT,titleen TEXT,content TEXT,contenten TEXT,latlang TEXT,events TEXT,tags TEXT,routes TEXT,persons TEXT,image TEXT,adressline TEXT,caption TEXT,captionen TEXT,updateDate INTEGER)");
            db.execSQL("CREATE TABLE events (_id TEXT PRIMARY KEY,title TEXT,titleen TEXT,content TEXT,contenten TEXT,certainDate DATETIME,persons TEXT,tags TEXT,places TEXT,image TEXT,stringdate TEXT,updateDate INTEGER);");
            db.execSQL("CREATE TABLE persons (_id TEXT PRIMARY KEY,firstname TEXT,lastname TEXT,content TEXT,contenten TEXT,events TEXT,tags TEXT,places TEXT,image TEXT,dateofbirth TEXT,dateofdeath TEXT,caption TEXT,captionen TEXT,updateDate INTEGER)");
            db.execSQL("CREATE TABLE routes (_id TEXT PRIMARY KEY,title TEXT,titleen TEXT,content TEXT,contenten TEXT,duration TEXT,newlocation TEXT,tags TEXT,places TEXT,image TEXT,icon TEXT,colorfield TEXT,caption TEXT,captionen TEXT,updateDate INTEGER)");
            db.execSQL("CREATE TABLE tags (_id TEXT PRIMARY KEY,title TEXT,titleen TEXT,icon TEXT,updateDate INTEGER)");
        } catch (Exception e) {
            Log.i(TAG, "onCreate failure");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putBoolean(HAS_BEEN_INIT, false).commit();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putBoolean(HAS_BEEN_INIT, true).commit();
    }

    /**
     * oldVersion is ignored: an upgrade from 5 to 6 and one from 1 to 6 both drop all five tables.
     * Both then run onCreate, which rewrites HAS_BEEN_INIT before HAS_BEEN_UPGRADED is stored as
     * 6.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("SYNCSTAT", "DatabaseHelper onUpgrade");

        db.execSQL("DROP TABLE IF EXISTS places");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS persons");
        db.execSQL("DROP TABLE IF EXISTS routes");
        db.execSQL("DROP TABLE IF EXISTS tags");

        onCreate(db);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putInt(HAS_BEEN_UPGRADED, newVersion).commit();
    }
}
