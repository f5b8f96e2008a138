/*
 * Manages the employees_a table, whose rows link an employee to an employer with a rate and a
 * balance and map to the employees_a Employee type. Reads turn rows into objects through
 * buildRecord, which takes an Employer the caller has loaded once and fetches the linked person
 * with EmployeeTable.get. Adding an assignment also creates a tracker item, may set the work-log
 * preference and send a broadcast, and refreshes the widgets. Deleting one removes the matching
 * tracker item. Writes run as local Task classes handed to the inherited execute with a loader,
 * and failures are logged and become null, 0, false or no change.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.employers.Employer;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;
import com.nortaria.timesheet.tracker.TrackerItem;
import com.nortaria.timesheet.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.List;

public class EmployeeATable extends AsyncRunner<Employee> {

    /**
     * The cursor must already be on a row. The employer id comes from the passed Employer rather
     * than the row's employer_id column. The rate and balance longs are wrapped in Money, and each
     * call runs one extra query to load the linked employee.
     */
    private Employee buildRecord(Cursor cursor, Employer employer) {
        long localrecord_id =
                TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
        long employee_id =
                TimesheetUtils.CursorUtils.getLongColumn(cursor, "employee_id");
        Money rate = new Money(TimesheetUtils.CursorUtils
                .getLongColumn(cursor, "rate"));
        Money balance = new Money(TimesheetUtils.CursorUtils
                .getLongColumn(cursor, "balance"));
        Employee assignment =
                new Employee(employer.getId(), employee_id, rate, balance,
                        localrecord_id);
        assignment.setEmployer(employer);
        assignment.setEmployee(new EmployeeTable().get(employee_id));
        return assignment;
    }

    /**
     * Counts assignments across all employers and returns 0 if the query throws. add depends on
     * this being exactly 1 right after the first insert into an empty table.
     */
    public long getCount() {
        long count = 0;
        String query = "select count(*) as count from employees_a";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                count =
                        TimesheetUtils.CursorUtils.getLongColumn(cursor, "count");
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployerATable.getCount", e);
        }
        return count;
    }

    /**
     * Both employer_id and _id must match, so an id that belongs to a different employer yields
     * null. The Employer is loaded only once a row is found.
     */
    public Employee get(final long employer_id, final long localrecord_id) {
        Employee record = null;
        String query =
                "select * from employees_a where employer_id = ? AND _id = ?";

        try {
            Cursor cursor =
                    App.getDatabase().rawQuery(
                            query,
                            new String[]{Long.toString(employer_id),
                                    Long.toString(localrecord_id)});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                Employer employer =
                        new EmployerTable().getRecord(employer_id);
                cursor.moveToFirst();
                record = buildRecord(cursor, employer);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeATable.getRecord", e);
        }
        return record;
    }

    // lists the kinds of documents that still use this employee, null if there are none
    public String getUsageWarning(long record_id) {
        String warningString = null;

        // Each branch yields a fixed tag when the employee appears in that table. UNION drops
        // duplicate tags, so each kind of document is reported once however many rows match.
        String query =
                " select \"shifts\" as name from shifts" +
                                           " where employee_id = ? " +
                                           "UNION  select \"epdDoc\" as name from epd_doc" +
                                           " where employee_id = ? " +
                                           "UNION  select \"expDoc\" as name from exp_doc" +
                                           " where employee_id = ? " +
                                           "UNION  select \"trDoc\" as name from tr_doc" +
                                           " where employee_id = ? " +
                                           "UNION  select \"taxDoc\" as name from tax_doc" +
                                           " where employee_id = ? " +
                                           "UNION  select \"payout\" as name from payouts" +
                                           " where employee_id = ? " +
                                           "UNION  select \"template\" as name from shift_template" +
                                           " where employee_id = ? group by name ";

        try {
            // The seven identical arguments fill the seven ? marks in branch order, so a new
            // branch needs one more argument here.
            Cursor cursor = App.getDatabase()
                    .rawQuery(query, new String[]{Long.toString(record_id),
                                           Long.toString(record_id),
                                           Long.toString(record_id),
                                           Long.toString(record_id),
                                           Long.toString(record_id),
                                           Long.toString(record_id),
                                           Long.toString(record_id)});
            if ((cursor != null) && (cursor.moveToFirst())) {
                // The string starts with one separator, and each label adds another separator
                // before it. Example: an employee with shifts and payouts gives separator,
                // separator plus the shifts label, then separator plus the payouts label.
                warningString = System.getProperty("line.separator");
                do {
                    String tableName = TimesheetUtils.CursorUtils
                            .getStringColumn(cursor, "name");
                    // These tags must match the literals in the query. A tag that has no branch
                    // here adds nothing to the warning.
                    if (tableName.equals("shifts")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.shifts);
                    } else if (tableName.equals("epdDoc")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.extra_p_d);
                    } else if (tableName.equals("expDoc")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.expenses);
                    } else if (tableName.equals("trDoc")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.timesheet_record);
                    } else if (tableName.equals("taxDoc")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.taxes);
                    } else if (tableName.equals("payout")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.payouts);
                    } else if (tableName.equals("template")) {
                        warningString +=
                                System.getProperty("line.separator") +
                                        App.getInstance().getString(R.string.shift_templates);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeATable.checkForDelete", e);
        }
        return warningString;
    }

    /**
     * The employer id is read from the "employerId" key, which Bundle.getLong returns as 0 when
     * absent. The result is null when args is null, when no rows match, or when the query throws.
     */
    public List<Employee> getAll(final Bundle args) {
        List<Employee> records = null;
        if (args != null) {
            long employer_id = args.getLong("employerId");
            String query =
                    "select * from employees_a where employer_id = ?";

            try {
                Cursor cursor =
                        App.getDatabase().rawQuery(query,
                                new String[]{Long.toString(employer_id)});
                if ((cursor != null) && (cursor.moveToFirst())) {
                    records = new ArrayList<Employee>();
                    Employer employer =
                            new EmployerTable().getRecord(employer_id);
                    // If the employer lookup returns null while rows exist, the loop is skipped
                    // and an empty list is returned instead of null.
                    if (employer != null) {
                        do {
                            records.add(buildRecord(cursor, employer));
                        } while (cursor.moveToNext());
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EmployeeATable.getAllRecords", e);
            }
        }
        return records;
    }

    /**
     * One delete removes every employees_a row of the employer. This is the only call in the file
     * that passes false as the third argument to execute, and only employees_a is touched.
     */
    public void deleteForEmployer(final long employer_id,
                                  android.support.v4.content.Loader cursorManager) {
        class EmployerA_DeleteForEmployerTask implements Task {
            private long employer_id;

            public  EmployerA_DeleteForEmployerTask(long employer_id) {
                this.employer_id = employer_id;
            }

            @Override
            public void run() {
                try {
                    App.getDatabase().delete("employees_a", " employer_id=? ",
                            new String[]{Long.toString(employer_id)});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("EmployerATable.deleteForEmployer", e);
                }
            }
        }
        execute(new EmployerA_DeleteForEmployerTask(employer_id), cursorManager, false);
    }

    /**
     * Rate and balance are put only when non-null, so a missing value leaves that column out of
     * the insert. Unlike ECatTable.add, nothing is returned to the caller.
     */
    public void add(final Employee record) {
        ContentValues recordValues = new ContentValues();
        recordValues.put("name", record.getName());
        recordValues.put("employer_id", record.getEmployerId());
        recordValues.put("employee_id", record.getEmployeeId());
        if (record.getRate() != null) {
            recordValues.put("rate", record.getRate().getValue());
        }
        if (record.getBalance() != null) {
            recordValues.put("balance", record.getBalance().getValue());
        }

        try {
            long employeeATable_row_id =
                    App.getDatabase().insert("employees_a", null, recordValues);

            // the first assignment becomes the one shown in the work log
            if (getCount() == 1) {
                // The count is taken after the insert and across all employers, so it equals 1
                // only when the table was empty before. The new row's _id is stored under
                // employeeIdPager, and the updateWorkLog broadcast lets receivers reload.
                TimesheetUtils.putLongPref("employeeIdPager",
                        employeeATable_row_id);
                App.getInstance().sendBroadcast(new Intent("updateWorkLog"));
            }

            // add a tracker item for the new assignment
            new TrackerQueries().add(new TrackerItem(record.getEmployerId(),
                                                     employeeATable_row_id, 0, 0, 0, 0, "", 1, false));
            // The tracker item is keyed by the employer id and the new row id, and deleteAsync
            // builds the same pair to remove it. The widgets are refreshed after the item exists
            // so they can show the new assignment.
            TrackerAppWidgetProvider.updateWidgets();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeATable.add", e);
        }
    }


    public void deleteAsync(final Employee record, android.support.v4.content.Loader cursorManager) {
        class Employee_DeleteTask implements Task {
            private Employee assignment;

            public Employee_DeleteTask(Employee assignment) {
                this.assignment = assignment;
            }

            @Override
            public void run() {
                // The assignment row is deleted before the tracker item. If that first delete
                // throws, the tracker delete and the widget refresh are skipped.
                try {
                    // delete the assignment
                    App.getDatabase().delete("employees_a", " _id=? ",
                            new String[]{Long.toString(assignment.getId())});
                    // delete the tracker item of this assignment
                    new TrackerQueries().delete(new TrackerItem(assignment.getEmployerId(),
                                                                assignment.getId(), 0, 0, 0, 0, "", 1, false));
                    TrackerAppWidgetProvider.updateWidgets();
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("EmployeeATable.delete", e);
                }
            }
        }
        execute(new Employee_DeleteTask(record), cursorManager, true);
    }

    public void addAsync(Employee record, android.support.v4.content.Loader cursorManager) {
        // Delegates to add, so the async path also gets the tracker item, the first-assignment
        // preference and the widget refresh.
        class EmployeeA_AddTask implements Task {
            private Employee assignment = null;

            public EmployeeA_AddTask(Employee assignment) {
                this.assignment = assignment;
            }

            @Override
            public void run() {
                add(assignment);
            }
        }
        execute(new EmployeeA_AddTask(record), cursorManager, true);
    }

    // true if the same employee is already assigned to this employer in another record
    public boolean exists(Employee record) {
        // The record's own _id is excluded, so saving edits to an existing assignment does not
        // match itself. A record not yet stored, whose id matches no row, is compared against
        // every row for that employee and employer. A null record or a query error gives false.
        boolean exists = false;
        if (record != null) {
            try {
                String selection =
                        "select * from employees_a"
                        + " where employee_id = ? AND _id != ? AND employer_id = ?";
                Cursor cursor =
                        App.getDatabase().rawQuery(
                                selection,
                                new String[]{Long.toString(record.getEmployeeId()),
                                        Long.toString(record.getId()), Long.toString(record.getEmployerId())});

                if ((cursor != null) && (cursor.getCount() > 0)) {
                    exists = true;
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("EmployerATable.checkRecord", e);
            }
        }
        return exists;
    }

    public void updateAsync(final Employee record,
                            android.support.v4.content.Loader cursorManager) {
        class Employee_UpdateTask implements Task {
            private Employee assignment = null;

            public Employee_UpdateTask(Employee assignment) {
                this.assignment = assignment;
            }

            @Override
            public void run() {
                // The same five columns are written as in add, but rate and balance are read
                // without null checks here, so both must be set before updating. The tracker item
                // is left unchanged, and the widgets are refreshed afterwards.
                ContentValues recordValues = new ContentValues();
                recordValues.put("name", assignment.getName());
                recordValues.put("employer_id", assignment.getEmployerId());
                recordValues.put("employee_id", assignment.getEmployeeId());
                recordValues.put("rate", assignment.getRate().getValue());
                recordValues.put("balance", assignment.getBalance().getValue());

                try {
                    App.getDatabase().update("employees_a", recordValues, " _id=? ",
                            new String[]{Long.toString(assignment.getId())});
                    TrackerAppWidgetProvider.updateWidgets();
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("EmployeeATable.update", e);
                }
            }
        }
        execute(new Employee_UpdateTask(record), cursorManager, true);
    }
}
