/*
 * Stores expense documents in the exp_doc table, each holding a date, an employer id, an employee
 * id and a comment. Writes run as local Task objects handed to the inherited execute with the
 * caller's Loader; add and delete can also be called directly. getAllRecords filters documents by
 * employer, date range and optionally employee, joins the employer's name, and has readExpDoc add
 * the employee's name from EmployeeATable and the item totals from ExpTable.getTotals. Caught
 * exceptions are logged through TimesheetUtils.logErrorEvent and not rethrown.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes exp_doc rows. Each async method wraps its synchronous counterpart in a Task and
 * hands it to execute together with the caller's callback.
 */
public class ExpDocTable extends AsyncRunner<ExpDocRecord> {

    /**
     * Queues add(expDoc) as a task; the row id that add returns is dropped, so a caller needing it
     * must call add directly.
     */
    public void addAsync(final ExpDocRecord expDoc, final Loader callback) {
        class AddTask implements Task {
            private ExpDocRecord record;

            public AddTask(ExpDocRecord record) {
                this.record = record;
            }

            @Override
            public void run() {
                add(record);
            }
        }
        // Passes true as the third argument, as every add, delete and update in both tables does;
        // only the employer-wide deletes pass false.
        execute(new AddTask(expDoc), callback, true);
    }

    /**
     * Inserts one document row without _id, so the database assigns it, and returns the insert
     * call's result, or 0 when it throws.
     */
    public long add(ExpDocRecord expDoc) {
        long result = 0;
        ContentValues cv = new ContentValues();
        cv.put("doc_date", expDoc.getDocDate());
        cv.put("employer_id", expDoc.getEmployerId());
        cv.put("employee_id", expDoc.getEmployeeId());
        cv.put("comment", expDoc.getComment());
        try {
            result = App.openDatabase().insert("exp_doc", null, cv);
        } catch (Exception exc) {
            TimesheetUtils.logErrorEvent("ExpDocTable.add", exc);
        }
        return result;
    }

    public void deleteAsync(final ExpDocRecord expDoc, final Loader callback) {
        class DeleteTask implements  Task {
            private ExpDocRecord expDoc;

            public DeleteTask(ExpDocRecord expDoc) {
                this.expDoc = expDoc;
            }

            @Override
            public void run() {
                delete(expDoc);
            }
        }
        execute(new DeleteTask(expDoc), callback, true);
     }

    /**
     * Removes only the row whose _id equals expDoc.getId(); items in exp that point at this
     * document are removed through ExpTable.deleteForExpDoc.
     */
    public void delete(ExpDocRecord expDoc) {
        try {
            App.openDatabase().delete("exp_doc", " _id=? ", new String[]{Long.toString(expDoc.getId())});
        } catch (Exception exc) {
            TimesheetUtils.logErrorEvent("ExpDocTable.delete", exc);
        }
    }

    /**
     * Removes every document of the employer in a task. ExpTable.deleteForEmployer finds an
     * employer's items through these exp_doc rows, so its task has to read them before this one
     * deletes them.
     */
    public void deleteForEmployer(final long employerId, final Loader callback) {
        class DeleteEmployerTask implements Task {
            private long employerId;

            public DeleteEmployerTask(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().delete("exp_doc", " employer_id=? ", new String[]{Long.toString(employerId)});
                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpDocTable.deleteForEmployer", exc);
                }
            }
        }
        execute(new DeleteEmployerTask(employerId), callback, false);
    }

    public void updateAsync(final ExpDocRecord expDoc, final Loader callback) {
        class UpdateTask implements Task {
            private ExpDocRecord record;

            public UpdateTask(ExpDocRecord record) {
                this.record = record;
            }

            @Override
            public void run() {
                // All four data columns are overwritten, so a null comment in the record clears
                // the stored one; the row is matched on record.getId().
                ContentValues cv = new ContentValues();
                cv.put("doc_date", record.getDocDate());
                cv.put("employer_id", record.getEmployerId());
                cv.put("employee_id", record.getEmployeeId());
                cv.put("comment", record.getComment());

                try {
                    App.openDatabase().update("exp_doc", cv, " _id=? ", new String[] { Long.toString(record.getId()) });
                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpDocTable.update", exc);
                }
            }
        }
        execute(new UpdateTask(expDoc), callback, true);

    }

    /**
     * Returns the employer's documents dated from startDate to endDate inclusive, newest first, or
     * null when the filter is null, a required key is zero, no row matches or the query fails.
     */
    public List<ExpDocRecord> getAllRecords(Bundle filter) {
        List<ExpDocRecord> list = null;
        if ( filter != null ) {
            // Bundle.getLong gives 0 for a missing key, which the check below treats as not set.
            long employerId = filter.getLong("employerId");
            long employeeId = filter.getLong("employeeId");
            long startDate = filter.getLong("startDate");
            long endDate = filter.getLong("endDate");

            if ( employerId != 0 && startDate != 0 && endDate != 0) {
                Cursor c = null;
                String where =" where employer_id = ? AND doc_date >= ? AND doc_date <= ?";
                String[] params;
                // The employee clause is added only for a positive employeeId, and its parameter
                // goes last to match the placeholder order. With employerId 5, startDate 100,
                // endDate 200 and employeeId 7 the params are "5","100","200","7"; with employeeId
                // 0 the last is dropped and every employee of employer 5 matches.
                if ( employeeId > 0 ) {
                    where += " AND employee_id = ?";
                    params = new String[]{
                            Long.toString(employerId),
                            Long.toString(startDate),
                            Long.toString(endDate),
                            Long.toString(employeeId)
                    };
                } else {
                    params = new String[]{
                            Long.toString(employerId),
                            Long.toString(startDate),
                            Long.toString(endDate)
                    };
                }
                try {
                    // The left join keeps documents whose employer row is missing, leaving
                    // employer_name null.
                    c = App.openDatabase().rawQuery("select exp._id as _id, " +
                            "exp.doc_date as doc_date, " +
                            " exp.employer_id as employer_id, " +
                            "exp.employee_id as employee_id, " +
                            " exp.comment as comment, " +
                            " employers.name as employer_name " +
                            " from exp_doc as exp " +
                            " left join employers on exp.employer_id = employers._id " + where +
                            " order by exp.doc_date DESC",
                            params);
                    // The list is created only once a first row exists, so an empty result stays
                    // null rather than an empty list.
                    if (c != null && c.moveToFirst()) {
                        list = new ArrayList<>();
                        do {
                            ExpDocRecord record = readExpDoc(c);
                            list.add(record);
                        } while (c.moveToNext());
                    }

                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpDocTable.getAllRecords", exc);
                } finally {
                    // Closing in finally releases the cursor even when readExpDoc throws partway;
                    // rows read before the failure stay in the returned list.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return list;
    }

    /**
     * Builds a record from the current row, then makes two more lookups per row,
     * EmployeeATable.get and ExpTable.getTotals, so listing n documents costs the main query plus
     * 2n calls.
     */
    private ExpDocRecord readExpDoc(Cursor c) {
        long id = CursorUtils.getLongColumn(c, "_id");
        long docDate = CursorUtils.getLongColumn(c, "doc_date");
        long employerId = CursorUtils.getLongColumn(c, "employer_id");
        long employeeId = CursorUtils.getLongColumn(c, "employee_id");
        String comment = CursorUtils.getStringColumn(c, "comment");
        String employerName = CursorUtils.getStringColumn(c, "employer_name");

        ExpDocRecord record = new ExpDocRecord(docDate, employerId, employeeId, comment, id);
        Employee employee = new EmployeeATable().get(employerId, employeeId);
        // An employee that is not found leaves the name empty instead of null.
        String employeeName = "";
        if ( employee != null ) {
            employeeName = employee.getPerson().getName();
        }

        //getting totals
        Bundle totals = new ExpTable().getTotals(id);
        // getTotals yields 0 for both keys when the document has no items or its query fails, so
        // these become zero Money values.
        record.setDetails(
                employerName,
                employeeName,
                new Money(totals.getLong("totalAmount")),
                new Money(totals.getLong("reimAmount"))
        );
        return record;
    }


}
