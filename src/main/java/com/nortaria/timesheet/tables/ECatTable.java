/*
 * Reads and writes the ecats table, where each row holds a name and an _id and maps to an ECat.
 * The reads and add run on the caller's thread. addAsync, updateAsync and deleteAsync wrap their
 * work in local Task classes and pass them, with a loader, to the inherited execute.
 * getUsageWarning looks in the expenses table by ecat_id so the user can be told what still uses a
 * category. Exceptions are logged through TimesheetUtils.logErrorEvent and turned into a null or 0
 * result instead of being thrown.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class ECatTable extends AsyncRunner<ECat> {

    /**
     * Only the name column is inserted, and the new row id is returned. If the insert throws, the
     * error is logged and 0 is returned. addAsync reuses this method from its background task and
     * discards the id.
     */
    public long add(final ECat table_record) {
        long row_id = 0;
        ContentValues recordValues = new ContentValues();
        recordValues.put("name", table_record.getName());

        try {
            row_id = App.getDatabase().insert("ecats", null, recordValues);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ECatTable.add_body", e);
        }
        return row_id;
    }

    // lists the expenses that still use this category, null if there are none
    public String getUsageWarning(long record_id) {
        String warningString = null;

        // Grouping by name gives each distinct expense name once. Example: expenses Fuel, Fuel and
        // Parking under this category give a leading line separator followed by two lines, each
        // the ecat label, a space, the name and a separator.
        String query = " select name from expenses where ecat_id = ? group by name ";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, new String[]{Long.toString(record_id)});
            // When moveToFirst fails on an empty result, warningString stays null, and that null
            // is how callers learn nothing references the category.
            if ((cursor != null) && (cursor.moveToFirst())) {
                warningString = System.getProperty("line.separator");
                do {
                    warningString +=
                            App.getInstance().getString(R.string.ecat) + " " + TimesheetUtils.CursorUtils
                                    .getStringColumn(cursor, "name") +
                                    System.getProperty("line.separator");
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ECatTable.checkForDelete", e);
        }
        return warningString;
    }

    /**
     * args is not read. The method returns every category ordered by name, or null instead of an
     * empty list when the table is empty or the query throws.
     */
    public List getAll(Bundle args) {
        List records = null;
        String query = "select * from ecats order by name";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                records = new ArrayList<ECat>();
                do {
                    String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
                    records.add(new ECat(name, id));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ECatTable.getAllRecords", e);
        }
        return records;
    }

    public void deleteAsync(final ECat record,
                            android.support.v4.content.Loader cursorManager) {
        // The task captures the record and deletes the row with its _id. It does not look at
        // expenses, so the reference check is left to getUsageWarning.
        class ECat_DeleteTask implements Task {
            private ECat ecat;

            public ECat_DeleteTask(ECat ecat) {
                this.ecat = ecat;
            }

            @Override
            public void run() {
                try { App.getDatabase()
                    .delete("ecats", " _id=? ", new String[]{Long.toString(ecat.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ECatTable.delete_async", e);
                }
            }
        }
        // All three async methods here pass true as the third argument to execute.
        execute(new ECat_DeleteTask(record), cursorManager, true);
    }

    /**
     * Returns null when no row has that _id or when the query throws. With a unique _id, only the
     * first row is read.
     */
    public ECat get(long record_id) {
        ECat record = null;
        String query = "select * from ecats where _id = ?";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, new String[]{Long.toString(record_id)});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                long id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
                record = new ECat(name, id);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ECatTable.getRecord", e);
        }
        return record;
    }

    public void addAsync(ECat record, android.support.v4.content.Loader cursorManager) {
        // Delegates to add, so the async path does the same name-only insert, and the returned row
        // id is dropped.
        class ECat_AddTask implements Task {
            private ECat record = null;

            public ECat_AddTask(ECat rec) {
                record = rec;
            }

            @Override
            public void run() {
                add(record);
            }
        }
        execute(new ECat_AddTask(record), cursorManager, true);
    }

    public void updateAsync(final ECat record,
                            android.support.v4.content.Loader cursorManager) {
        class ECat_UpdateTask implements Task {
            private ECat record = null;

            public ECat_UpdateTask(ECat rec) {
                record = rec;
            }

            @Override
            public void run() {
                // Only the name is written, and the record's id selects the row to change.
                ContentValues recordValues = new ContentValues();
                recordValues.put("name", record.getName());

                try { App.getDatabase()
                    .update("ecats", recordValues, " _id=? ", new String[]{Long.toString(record.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ECatTable.update_async", e);
                }
            }
        }
        execute(new ECat_UpdateTask(record), cursorManager, true);
    }
}
