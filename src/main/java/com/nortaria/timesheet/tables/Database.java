/*
 * Wraps one SQLiteDatabase behind guard checks and owns the schema for the whole app. An inner
 * SQLiteOpenHelper creates every table the first time the file is opened and then starts seeding
 * default rows. open() has to run before any read or write. Each data method first checks that the
 * handle exists and is open, and otherwise does nothing: insert returns -1 and query returns null.
 * close() goes through the helper; after it, isOpen() is false and the next open() connects again.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortaria.timesheet.App;

public class Database {

    /**
     * Built when a Database is constructed, so App.getInstance() must already return an instance
     * by then. The file name and version come from the static getters below.
     */
    private OpenHelper helper = new OpenHelper(App.getInstance().getApplicationContext());

    /**
     * Null until open() succeeds; every data method checks it and isOpen() before using it.
     */
    private SQLiteDatabase database;

    /**
     * The schema version handed to the helper. Raising it makes SQLiteOpenHelper call onUpgrade on
     * the next open, and onUpgrade here reruns the creation script.
     */
    public static int getVersion() {
        return 1;
    }

    public static String getName() {
        return "timesheet.db";
    }

    /**
     * Returns the new row id. It returns -1 without touching the database when the table name is
     * empty or the database is not open, and SQLiteDatabase.insert also returns -1 when the insert
     * itself fails. table must not be null, because isEmpty is called on it.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return table.isEmpty() || database == null || !database.isOpen() ? -1 : database.insert(table, nullColumnHack, values);
    }

    /**
     * Runs raw SQL, binding the ? placeholders from selectionArgs in order. It returns null
     * instead of a cursor when sql is empty or the database is not open, so callers must check for
     * null before moveToFirst. The caller owns the returned cursor and must close it.
     */
    public Cursor query(String sql, String[] selectionArgs) {
        return sql.isEmpty() || database == null || !database.isOpen() ? null : database.rawQuery(sql, selectionArgs);
    }

    /**
     * Same guards and result as query.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) { return query(sql, selectionArgs); }

    /**
     * Opens only when there is no handle or the handle was closed, so repeated calls reuse one
     * connection. If the writable open throws SQLiteException, it falls back to a readable open.
     * That fallback call sits outside the try, so if it also fails, the exception reaches the
     * caller.
     */
    public void open() {

        try {
            if (database == null || !database.isOpen()) {
                database = helper.getWritableDatabase();
            }
        } catch (SQLiteException e) {
            database = helper.getReadableDatabase();
        }
    }

    /**
     * The affected-row count from SQLiteDatabase.update is dropped, so callers cannot tell whether
     * any row matched.
     */
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {

        if (!table.isEmpty() && (database != null && database.isOpen())) {
            database.update(table, values, whereClause, whereArgs);
        }
    }

    /**
     * As with update, the row count is dropped. A null whereClause deletes every row of the table.
     */
    public void delete(String table, String whereClause, String[] whereArgs) {

        if (!table.isEmpty() && (database != null && database.isOpen())) {
            database.delete(table, whereClause, whereArgs);
        }
    }

    /**
     * Closes through the helper, which closes the connection it handed out. The database field
     * still points at that connection, so open() sees isOpen() as false and opens again.
     */
    public void close() {

        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Executes a statement that returns no rows, with bound arguments. It is skipped when sql is
     * empty or the database is not open.
     */
    public void execSql(String sql, String[] bindArgs) {
        if (!sql.isEmpty() && (database != null && database.isOpen())) {
            database.execSQL(sql, bindArgs);
        }
    }

    /**
     * An inner class, so it can reach the outer class's static name and version. SQLiteOpenHelper
     * calls onCreate when the file has no schema version yet, and onUpgrade when the stored
     * version is below getVersion().
     */
    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, Database.getName(), null, Database.getVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Every table uses _id INTEGER PRIMARY KEY, which SQLite treats as the row id, so an
            // insert that leaves out _id gets a new unique id. IF NOT EXISTS lets onUpgrade run
            // these statements again without error.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "employees" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "photouri" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "ecats" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + ")");

            // Links such as employer_id in other tables are plain INTEGER columns with no declared
            // foreign key. Deleting a parent row therefore leaves its child rows until code
            // removes them, as deleteForEmployer does for breaks.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "employers" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT" + ", " + "pp_type" + " INTEGER" + ", " + "pp_start_type" + " INTEGER" + ", " + "pp_start_value" + " INTEGER" + ", " + "pp_start_value2" + " INTEGER" + ", " + "pp_time" + " INTEGER" + ", " + "ot_time" + " INTEGER" + ", " + "ot_auto_time" + " INTEGER" + ", " + "ot_multiplier" + " REAL" + ", " + "ot_multiplier2" + " REAL" + ", " + "ot_multiplier_period" + " REAL" + ", " + "ot_multiplier2_period" + " REAL" + ", " + "ot_multiplier_period_hour" + " INTEGER" + ", " + "ot_multiplier2_period_hour" + " INTEGER" + ", " + "ot_count" + " INTEGER" + ", " + "pp_date" + " INTEGER" + ", " + "ot_seventh_day" + " INTEGER" + ", " + "ot_multiplier_hour" + " INTEGER" + ", " + "track_expenses" + " INTEGER" + ", " + "ot_multiplier2_hour" + " INTEGER" + " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "employees_a" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "employee_id" + " INTEGER " + "," + "balance" + " INTEGER " + "," + "rate" + " INTEGER" + " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "projects_a" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "color" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "time_types" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "code" + " TEXT " + "," + "color" + " INTEGER " + ")");

            // Parent rows for breaks, which point here through breaks.shift_type_id.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "shift_types" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "duration" + " INTEGER " + "," + "timetype_id" + " INTEGER " + "," + "starttime" + " INTEGER" + " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "pay_periods" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "from_date" + " INTEGER " + "," + "to_date" + " INTEGER" + " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "shifts" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "start_date" + " INTEGER " + "," + "end_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "employee_id" + " INTEGER " + "," + "shift_type_id" + " INTEGER " + "," + "project_id" + " INTEGER " + "," + "regular_hours" + " INTEGER " + "," + "regular_pay" + " INTEGER " + "," + "hourly_rate" + " INTEGER " + "," + "breaks" + " INTEGER " + "," + "st_duration" + " INTEGER " + "," + "st_breaks" + " INTEGER " + "," + "comment" + " TEXT" + ", " + "ot_multiplier" + " REAL " + "," + "ot_multiplier2" + " REAL " + "," + "ot_hours" + " INTEGER " + "," + "ot_hours2" + " INTEGER " + "," + "ot_multiplier2_hour" + " INTEGER " + "," + "ot_rate" + " INTEGER " + "," + "ot_rate2" + " INTEGER " + "," + "ot_pay" + " INTEGER " + "," + "ot_pay2" + " INTEGER " + "," + "ot_combi_type" + " INTEGER " + "," + "over_under_time" + " INTEGER " + "," + "ot_multiplier_period" + " REAL" + ", " + "ot_multiplier2_period" + " REAL" + ", " + "ot_multiplier_period_hour" + " INTEGER" + ", " + "ot_multiplier2_period_hour" + " INTEGER" + ", " + "ot_count" + " INTEGER" + ", " + "ot_seventh_day" + " INTEGER" + ", " + "ot_multiplier_hour" + " INTEGER" + ", " + "overtime_pay" + " INTEGER" + " )");

            // The five non-key columns match the values that BreakDao.add and updateAsync write.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "breaks" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "shift_type_id" + " INTEGER " + "," + "duration" + " INTEGER " + "," + "after_hours" + " INTEGER " + "," + "paid" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "extra_pays" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "kind" + " INTEGER " + "," + "kind_period" + " INTEGER" + ", " + "calc_method" + " INTEGER " + "," + "value_long" + " INTEGER " + "," + "value_float" + " REAL " + "," + "cond_time" + " INTEGER " + "," + "cond_next_day" + " INTEGER " + "," + "cond_start_time" + " INTEGER " + "," + "cond_days" + " INTEGER " + "," + "cond_day1" + " INTEGER " + "," + "cond_day2" + " INTEGER " + "," + "cond_day3" + " INTEGER " + "," + "cond_day4" + " INTEGER " + "," + "cond_day5" + " INTEGER " + "," + "cond_day6" + " INTEGER " + "," + "cond_day7" + " INTEGER " + "," + "cond_after" + " INTEGER " + "," + "cond_after_hour" + " INTEGER " + "," + "m_unit_id" + " INTEGER " + "," + "taxable" + " INTEGER " + "," + "cond_end_time" + " INTEGER" + " )");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "shift_epd" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "shift_id" + " INTEGER " + "," + "extra_pay_id" + " INTEGER " + "," + "hours" + " INTEGER" + ", " + "qty" + " REAL" + ", " + "rate" + " INTEGER " + "," + "amount" + " INTEGER " + "," + "comment" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "epd_doc" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "employee_id" + " INTEGER" + ", " + "extra_pay_id" + " INTEGER" + ", " + "amount" + " INTEGER " + "," + "comment" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "m_units" + " (_id INTEGER PRIMARY KEY," + "code" + " TEXT" + "," + "name" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "expenses" + " (_id INTEGER PRIMARY KEY," + "employer_id" + " INTEGER" + "," + "ecat_id" + " INTEGER" + "," + "calc_method" + " INTEGER" + "," + "value_long" + " INTEGER" + "," + "m_unit_id" + " INTEGER" + "," + "name" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "exp_doc" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "comment" + " TEXT " + "," + "employee_id" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "exp" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "exp_doc_id" + " INTEGER " + "," + "expense_id" + " INTEGER " + "," + "reim" + " INTEGER " + "," + "qty" + " REAL " + "," + "rate" + " INTEGER " + "," + "amount" + " INTEGER " + "," + "comment" + " TEXT " + "," + "merchant" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "attachments" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "kind" + " INTEGER" + ", " + "aID" + " INTEGER" + ", " + "atype" + " INTEGER" + ", " + "size" + " INTEGER" + ", " + "adate" + " INTEGER" + ", " + "fileuri" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "tr_doc" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "comment" + " TEXT " + "," + "time_type_id" + " INTEGER " + "," + "employee_id" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "shift_template" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "employer_id" + " INTEGER " + "," + "comment" + " TEXT " + "," + "shift_type_id" + " INTEGER " + "," + "project_id" + " INTEGER " + "," + "employee_id" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "st_epd" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "st_id" + " INTEGER " + "," + "epd_id" + " INTEGER " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "taxes" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "percent" + " REAL " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "tax_doc" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "employee_id" + " INTEGER" + ", " + "tax_id" + " INTEGER" + ", " + "amount" + " INTEGER " + "," + "comment" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "payouts" + " (_id INTEGER PRIMARY KEY," + "name" + " TEXT " + "," + "doc_date" + " INTEGER " + "," + "employer_id" + " INTEGER " + "," + "employee_id" + " INTEGER" + ", " + "amount" + " INTEGER " + "," + "comment" + " TEXT " + ")");

            db.execSQL("CREATE TABLE IF NOT EXISTS " + "trackers" + " (_id INTEGER PRIMARY KEY," + "employer_id" + " INTEGER" + ", " + "employee_id" + " INTEGER" + ", " + "shift_type_id" + " INTEGER" + ", " + "project_id" + " INTEGER" + ", " + "shift_template_id" + " INTEGER" + ", " + "comment" + " TEXT" + ", " + "running" + " INTEGER" + ", " + "start_time" + " INTEGER" + " )");

            // Seeding has to follow table creation, but its inserts run on an AsyncTask background
            // thread. onCreate returns before any default rows exist. Only a new file (version 0)
            // is seeded; an upgrade keeps the rows it has.
            DefaultDataLoader dl = new DefaultDataLoader();

            if (db.getVersion() == 0) dl.seedDefaults();
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version increase reruns the creation script against the existing file: tables
            // that exist are kept, missing ones are created.
            onCreate(db);
        }
    }
}
