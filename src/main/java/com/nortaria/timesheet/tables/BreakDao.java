/*
 * Reads and writes rows of the breaks table, each tied to a shift type through shift_type_id.
 * Reads walk a cursor on the caller's thread and build Break objects from it. Writes either run at
 * once on the caller's thread (add, deleteForEmployer) or are wrapped in small Task classes and
 * handed to the inherited execute together with a Loader callback. Every call reaches the database
 * through App.openDatabase(). Database exceptions are caught and logged, so callers get null or no
 * effect instead of an error.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.shift_types.breaks.Break;

import java.util.ArrayList;
import java.util.List;

/**
 * Inherits execute(Task, Loader, boolean) from AsyncRunner; deleteForShiftType and every method
 * ending in Async build a Task and pass it there.
 */
public class BreakDao extends AsyncRunner<Break> {

    /**
     * Reads shiftTypeId from the bundle (Bundle.getLong gives 0 when the key is absent) and
     * returns that shift type's breaks, sorted by after_hours in ascending order. It returns null,
     * not an empty list, in three cases: the bundle is null, no row matches, or the query throws
     * before the list is created.
     */
    public List<Break> getBreaksForShiftType(Bundle b) {

        List<Break> breaks = null;

        if (b == null) {
            return null;
        }

        long shiftTypeId = b.getLong("shiftTypeId");

        try {
            Database db = App.openDatabase();

            String cmd = "select * from breaks where shift_type_id = ? order by after_hours";

            // The id is bound as a ? argument in string form rather than joined into the SQL text.
            Cursor cursor = db.query(cmd, new String[]{Long.toString(shiftTypeId)});

            // moveToFirst is false on an empty result, so the list is only created when at least
            // one row exists.
            if (cursor != null && cursor.moveToFirst()) {

                breaks = new ArrayList<>();

                do {
                    long id = CursorUtils.getLongColumn(cursor, "_id");

                    int duration = CursorUtils.getIntColumn(cursor, "duration");

                    int afterHours = CursorUtils.getIntColumn(cursor, "after_hours");

                    int paid = CursorUtils.getIntColumn(cursor, "paid");

                    // Each Break gets the requested shiftTypeId rather than a value read from the
                    // row; the where clause makes the two equal. The name column is not read.
                    breaks.add(new Break(shiftTypeId, duration, afterHours, paid, id));

                } while (cursor.moveToNext());

            }

            if (cursor != null) {

                cursor.close();

            }

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("BreakTable.getAllRecords", e);
        }

        return breaks;
    }

    /**
     * Removes the breaks of every shift type that belongs to the employer, with one delete for
     * each matching shift_types row, all on the caller's thread. The shift_types rows themselves
     * are left in place.
     */
    public void deleteForEmployer(long employerId) {

        long shiftTypeId;

        try {

            Cursor cursor = App.openDatabase().query("select * from shift_types where employer_id = ?", new String[]{Long.toString(employerId)});

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    shiftTypeId = CursorUtils.getLongColumn(cursor, "_id");

                    App.openDatabase().delete("breaks", " shift_type_id=? ", new String[]{Long.toString(shiftTypeId)});

                } while (cursor.moveToNext());

            }

            if (cursor != null) {

                cursor.close();

            }

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("BreakTable.deleteForEmployer", e);
        }
    }

    /**
     * The delete goes through execute like the other task-based writes, but passes false as the
     * third argument where they pass true.
     */
    public void deleteForShiftType(long shiftTypeId, Loader callback) {

        class DeleteForShiftType implements Task {

            private long shiftTypeId;

            public DeleteForShiftType(long shiftTypeId) {
                this.shiftTypeId = shiftTypeId;
            }

            @Override
            public void run() {

                try {

                    App.openDatabase().delete("breaks", " shift_type_id=? ", new String[]{Long.toString(shiftTypeId)});

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("BreakTable.deleteForShiftType", e);
                }
            }
        }

        execute(new DeleteForShiftType(shiftTypeId), callback, false);
    }

    /**
     * Runs on the caller's thread. _id is not put into the values, so SQLite assigns a new one and
     * the Break's own id is ignored. The new row id is not returned, and a failure is only logged.
     */
    public void add(Break item) {

        ContentValues values = new ContentValues();

        values.put("name", item.getName());
        values.put("shift_type_id", item.getShiftTypeId());
        values.put("duration", item.getDuration());
        values.put("after_hours", item.getAfterHours());
        values.put("paid", item.getPaid());

        try {

            App.openDatabase().insert("breaks", null, values);

        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("BreakTable.add", e);
        }
    }

    /**
     * Deletes exactly one row, matched by the item's _id and not by its shift type.
     */
    public void deleteAsync(Break item, Loader callback) {

        class DeleteBreak implements Task {
            private Break item;

            public DeleteBreak(Break item) {
                this.item = item;
            }

            @Override
            public void run() {

                try {

                    App.openDatabase().delete("breaks", " _id=? ", new String[]{Long.toString(item.getId())});

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("BreakTable.delete", e);
                }
            }
        }

        execute(new DeleteBreak(item), callback, true);
    }

    /**
     * The task calls add through BreakDao.this, so inserts share a single column mapping.
     */
    public void addAsync(Break item, Loader callback) {

        class AddBreak implements Task {
            private Break item;

            public AddBreak(Break item) {
                this.item = item;
            }

            @Override
            public void run() {
                BreakDao.this.add(item);
            }
        }

        execute(new AddBreak(item), callback, true);
    }

    /**
     * Rewrites all five columns, shift_type_id included, on the row whose _id equals item.getId().
     * An id with no row updates nothing and raises no error.
     */
    public void updateAsync(Break item, Loader callback) {

        class UpdateBreak implements Task {
            private Break item;

            public UpdateBreak(Break item) {
                this.item = item;
            }

            @Override
            public void run() {

                ContentValues values = new ContentValues();

                values.put("name", item.getName());
                values.put("shift_type_id", item.getShiftTypeId());
                values.put("duration", item.getDuration());
                values.put("after_hours", item.getAfterHours());
                values.put("paid", item.getPaid());

                try {

                    App.openDatabase().update("breaks", values, " _id=? ", new String[]{Long.toString(item.getId())});

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("BreakTable.update", e);
                }
            }
        }

        execute(new UpdateBreak(item), callback, true);
    }
}
