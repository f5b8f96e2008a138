/*
 * Manages the employees table of people, each with a name, an optional photo path and an _id,
 * mapped to the employees Employee type through buildRecord. EmployeeATable calls get from here to
 * attach the person to each assignment. When asked, add can create the first assignment for the
 * first employee added. getUsageWarning reports the employers that still list the person in
 * employees_a. Writes run as local Task classes passed to the inherited execute with a loader, and
 * errors are logged rather than thrown.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.employees.Employee;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTable extends AsyncRunner<Employee> {

    /**
     * A null or empty photouri column becomes Uri.EMPTY, so the built Employee never holds a null
     * Uri from this path.
     */
    private Employee buildRecord(Cursor cursor) {
        String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
        String photoUriString = TimesheetUtils.CursorUtils.getStringColumn(cursor, "photouri");
        Uri photoUri = Uri.EMPTY;
        if (photoUriString != null && !photoUriString.isEmpty()) {
            photoUri = Uri.parse(photoUriString);
        }
        long employeeId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
        return new Employee(name, photoUri, employeeId);
    }

    /**
     * Counts every employee, and returns 0 when the query throws. add calls it right after its
     * insert.
     */
    public long getCount() {
        long count = 0;
        String query = "select count(*) as count from employees";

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
            TimesheetUtils.logErrorEvent("EmployeeTable.getCount", e);
        }
        return count;
    }

    // lists the employers this employee is still assigned to, null if there are none
    public String getUsageWarning(long record_id) {
        String warningString = null;

        // The left join keeps an assignment row even when no employer matches it. Grouping by
        // _name lists each employer once, so an employee assigned twice to the same employer gives
        // one line: the employer label, then the name in single quotes, then a separator, all
        // after a leading separator.
        String query =
                "select employer.name as _name from employees_a" +
                        " left join employers as employer on employer_id = employer._id where employee_id = ? group by _name ";

        try {
            Cursor cursor = App.getDatabase()
                    .rawQuery(query, new String[]{Long.toString(record_id)});
            if ((cursor != null) && (cursor.moveToFirst())) {
                warningString = System.getProperty("line.separator");
                do {
                    String empName = TimesheetUtils.CursorUtils
                            .getStringColumn(cursor, "_name");
                    warningString += App.getInstance().getString(R.string.employer) + " '" + empName +
                            "'" + System.getProperty("line.separator");
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeTable.checkForDelete", e);
        }
        return warningString;
    }

    /**
     * args is not read. Employees come back ordered by name, and the result is null instead of an
     * empty list when the table is empty or the query throws.
     */
    public List<Employee> getAll(final Bundle args) {
        List<Employee> records = null;
        String query =
                "select * from employees order by name";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                records = new ArrayList<Employee>();
                do {
                    records.add(buildRecord(cursor));
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeTable.getAllRecords", e);
        }
        return records;
    }

    public void addAsync(Employee record, android.support.v4.content.Loader cursorManager) {
        class Employee_AddTask implements Task {
            private Employee employee = null;

            public Employee_AddTask(Employee employee) {
                this.employee = employee;
            }

            @Override
            public void run() {
                // addAsync passes false, so adds made through it never create the first
                // assignment.
                add(employee, false);
            }
        }
        execute(new Employee_AddTask(record), cursorManager, true);
    }

    /**
     * Only the Uri's path part is stored, and buildRecord rebuilds the Uri with Uri.parse, so a
     * content Uri loses its scheme and authority on the round trip. The photo column is left out
     * when the Uri is null or Uri.EMPTY.
     */
    public void add(final Employee record, final boolean addAssignment) {
        ContentValues recordValues = new ContentValues();
        recordValues.put("name", record.getName());
        try {
            if (record.getPhotoUri() != null && record.getPhotoUri() != Uri.EMPTY) {
                recordValues.put("photouri", record.getPhotoUri().getPath());
            }
            long employeeTable_row_id =
                    App.getDatabase().insert("employees", null, recordValues);

            // the first employee is assigned to employer 1
            if (getCount() == 1 && addAssignment) {
                // The check runs after the insert, so a count of 1 means the table was empty
                // before. The new assignment uses the new row id as the employee id and a null
                // balance, so EmployeeATable.add skips the balance column; the trailing 0 is not
                // written by that add.
                new EmployeeATable().add(new com.nortaria.timesheet.employees_a.Employee(
                        1, employeeTable_row_id, new Money(record.getId()), null, 0));
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeTable.add_body", e);
        }
    }

    public Employee get(long record_id) {
        Employee record = null;
        String query = "select * from employees where _id = ?";

        try {
            Cursor cursor = App.getDatabase().rawQuery(query, new String[]{Long.toString(record_id)});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                record = buildRecord(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("EmployeeTable.getRecord", e);
        }
        return record;
    }

    public void updateAsync(final Employee record,
                            android.support.v4.content.Loader cursorManager) {
        class Employee_UpdateTask implements Task {
            private Employee employee = null;

            public Employee_UpdateTask(Employee employee) {
                this.employee = employee;
            }

            @Override
            public void run() {
                // The name is always written, but photouri only when a photo is set, so an update
                // with no photo leaves any stored path in place.
                ContentValues recordValues = new ContentValues();
                recordValues.put("name", employee.getName());

                try {
                    if (employee.getPhotoUri() != null && employee.getPhotoUri() != Uri.EMPTY) {
                        recordValues.put("photouri", employee.getPhotoUri().getPath());
                    }
                    App.getDatabase().update("employees", recordValues, " _id=? ",
                            new String[]{Long.toString(employee.getId())});
                    TrackerAppWidgetProvider.updateWidgets();
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("EmployeeTable.update_async", e);
                }
            }
        }
        execute(new Employee_UpdateTask(record), cursorManager, true);
    }

    public void deleteAsync(final Employee record,
                            android.support.v4.content.Loader cursorManager) {
        class Employee_DeleteTask implements Task {
            private Employee employee = null;

            public Employee_DeleteTask(Employee employee) {
                this.employee = employee;
            }

            @Override
            public void run() {
                // Only the employees row is removed, and any employees_a rows pointing at it are
                // not touched here. getUsageWarning is the method that reports those rows.
                try { App.getDatabase()
                    .delete("employees", " _id=? ",
                            new String[]{Long.toString(employee.getId())});

                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("EmployeeTable.delete_async", e);
                }
            }
        }
        execute(new Employee_DeleteTask(record), cursorManager, true);
    }
}
