/*
 * Reads and writes rows of the m_units table (columns _id, name and code), and checks whether
 * extra_pays or expenses rows point at a unit before it is removed. The read methods run on the
 * caller's thread and return MUnit objects built from the cursor. addAsync, updateAsync and
 * deleteAsync each wrap their write in a local Task and hand it, with a Loader, to the inherited
 * execute. Every database call catches any exception, logs it through TimesheetUtils.logErrorEvent
 * and returns a default result instead of throwing.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class MUnitTable extends AsyncRunner<MUnit> {
    /**
     * Returns the id that the insert call gives back; if the insert throws, the error is logged
     * and 0 is returned, so callers get 0 instead of an exception.
     */
    public long add(MUnit unit) {
        long rowId = 0;
        ContentValues cv = new ContentValues();
        cv.put("name", unit.getName());
        cv.put("code", unit.getCode());

        try {
            rowId = App.openDatabase().insert("m_units", null, cv);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("MUnitTable.add_body", e);
        }
        return rowId;
    }

    /**
     * Builds text naming which dependent tables still refer to this unit, or returns null when
     * neither does or when the query fails. The UNION yields at most one row per label, so a unit
     * used by both tables gives a line separator followed by the extra-pay string and the expenses
     * string, each on its own line.
     */
    public String getDeleteWarning(long mUnitId) {
        String res = null;
        try{
            // Both placeholders take the same id, one for each half of the UNION; the literal
            // labels are compared below, so renaming them here means changing those checks too.
            Cursor cursor = App.openDatabase().rawQuery(
                " select \"extraPay\" as name from extra_pays where m_unit_id = ?" +
                " UNION " +
                " select \"expense\" as name from expenses where m_unit_id = ?" +
                " group by name ",
                new String[]{Long.toString(mUnitId), Long.toString(mUnitId)}
            );
            if ((null != cursor) && cursor.moveToFirst()) {
                // The result starts with a line separator, so the first name is preceded by an
                // empty line.
                res = System.getProperty("line.separator");
                do{
                    String tableName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    if(tableName.equals("extraPay")) {
                        res += System.getProperty("line.separator") + App.getInstance().getString(R.string.extra_p_d);
                    } else if(tableName.equals("expense")) {
                        res += System.getProperty("line.separator") + App.getInstance().getString(R.string.expenses);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("MUnitTable.checkForDelete", e);
        }
        return res;
    }
    /**
     * Returns all units sorted by name, or null (not an empty list) when the table is empty or the
     * query fails; params is ignored.
     */
    public List getAllRecords(Bundle params) {
        List records = null;
        try {
            Cursor cursor = App.openDatabase().rawQuery(
                "select * from m_units order by name", null
            );
            if ((null != cursor) && cursor.moveToFirst()) {
                records = new ArrayList();
                do{
                    String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    String code = TimesheetUtils.CursorUtils.getStringColumn(cursor, "code");
                    long rowId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");

                    MUnit unit = new MUnit(name, code, rowId);
                    records.add(unit);
                }while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("MUnitTable.getAllRecords", e);
        }
        return records;
    }

    /**
     * The local task keeps a reference to unit and reads its id only when run executes. Deleting
     * does not call getDeleteWarning, so a caller that wants the dependency check must call it
     * first.
     */
    public void deleteAsync(MUnit unit, android.support.v4.content.Loader listener) {

        class DeleteTask implements Task{
            private MUnit unit;

            public DeleteTask(MUnit unit) {
                this.unit = unit;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().delete("m_units", " _id=? ", new String[]{Long.toString(unit.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("MUnitTable.delete_async", e);
                }
            }
        }

        super.execute(new DeleteTask(unit), listener, true);
    }

    /**
     * Returns the unit with the given _id, or null when no row matches or the query throws.
     */
    public MUnit getRecord(long rowId) {
        MUnit m_unit = null;

        try{
            Cursor cursor = App.openDatabase().rawQuery(
                    "select * from m_units where _id = ?",
                    new String[]{ Long.toString(rowId)}
            );

            if((null != cursor) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                String code = TimesheetUtils.CursorUtils.getStringColumn(cursor, "code");
                long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");

                m_unit = new MUnit(name, code, id);
            }

            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("MUnitTable.getRecord", e);
        }

        return m_unit;
    }

    /**
     * The task reuses add, so it gets add's logging, and the row id that add returns is discarded.
     */
    public void addAsync(MUnit unit, android.support.v4.content.Loader listener) {
        class AddTask implements Task {
            private MUnit unit;

            public AddTask(MUnit unit) {
                this.unit = unit;
            }

            @Override
            public void run() {
                MUnitTable.this.add(unit);
            }
        }

        super.execute(new AddTask(unit), listener, true);
    }

    /**
     * Only name and code are written; the unit's id selects the row and is never changed.
     */
    public void updateAsync(MUnit unit, android.support.v4.content.Loader listener) {

        class UpdateTask implements Task{
            private MUnit unit;

            public UpdateTask(MUnit unit) {
                this.unit = unit;
            }

            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("name", unit.getName());
                cv.put("code", unit.getCode());
                try{
                    App.openDatabase().update("m_units", cv, " _id=? ", new String[] {Long.toString(unit.getId())});
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("MUnitTable.update", e);
                }
            }
        }

        super.execute(new UpdateTask(unit), listener, true);
    }
}
