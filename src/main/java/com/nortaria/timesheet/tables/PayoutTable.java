/*
 * Stores payouts in the payouts table (date, employer, employee, amount and comment) and lists
 * them for one employer over a date range. getAllRecords joins employers to get the employer name,
 * and fromCursor then looks up each row's employee name through EmployeeATable, so the column
 * aliases in the query must match the names fromCursor reads. Amounts are stored as the long
 * returned by Money.getValue and wrapped back in a Money on read. add runs on the caller's thread,
 * while addAsync, updateAsync and both deletes run as Tasks through the inherited execute;
 * failures are logged and swallowed.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.payout.PayoutItem;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class PayoutTable extends AsyncRunner<PayoutItem>{

    /**
     * Expects the aliased columns that getAllRecords produces, including employer_name. For each
     * row it creates a new EmployeeATable and looks up the employee by employer and employee id;
     * when none is found, the employee name is set to an empty string.
     */
    private PayoutItem fromCursor(Cursor cursor){
        long rowId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
        long docDate = TimesheetUtils.CursorUtils.getLongColumn(cursor, "doc_date");
        long employerId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employer_id");
        long employeeId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employee_id");
        long amount = TimesheetUtils.CursorUtils.getLongColumn(cursor, "amount");
        String comment = TimesheetUtils.CursorUtils.getStringColumn(cursor, "comment");
        String employer_name = TimesheetUtils.CursorUtils.getStringColumn(cursor, "employer_name");

        PayoutItem payout = new PayoutItem(docDate, employerId, employeeId, new Money(amount), comment, rowId);
        EmployeeATable employeeTable = new EmployeeATable();
        Employee employee = employeeTable.get(employerId, employeeId);
        payout.setNames(employer_name, (employee != null) ? employee.getEmployee().getName() : "");
        return payout;
    }

    /**
     * Returns the new row id, or 0 if the insert throws.
     */
    public long add(PayoutItem payout) {
        long rowId = 0;
        ContentValues cv = new ContentValues();
        cv.put("doc_date", payout.getDocDate());
        cv.put("employer_id", payout.getEmployerId());
        cv.put("employee_id", payout.getEmployeeId());
        cv.put("amount", payout.getAmount().getValue());
        cv.put("comment", payout.getComment());

        try {
            rowId = App.openDatabase().insert("payouts", null, cv);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayoutTable.add", e);
        }
        return rowId;
    }

    /**
     * Returns null when params is null, or when startDate, endDate or employerId is 0, which is
     * also the value Bundle.getLong gives for a missing key. The date range includes both ends.
     */
    public List<PayoutItem> getAllRecords(Bundle params) {

        List<PayoutItem> records = null;
        if(null != params){
            long employer_id = params.getLong("employerId");
            long employee_id = params.getLong("employeeId");
            long startDate = params.getLong("startDate");
            long endDate = params.getLong("endDate");

            if(
                (startDate == 0) ||
                    (endDate == 0) ||
                    (employer_id == 0)
                ){
                return records;
            }

            String selectionArgs[];

            String where =
                " where " +
                    "employer_id = ? AND " +
                    "doc_date >= ? AND " +
                    "doc_date <= ?";

            // An employeeId of 0 or less means all employees of the employer. Otherwise the extra
            // filter is appended and its value goes last, so the arguments stay in placeholder
            // order.
            if(employee_id > 0){
                where += " AND employee_id = ?";
                selectionArgs = new String[]{
                    Long.toString(employer_id),
                    Long.toString(startDate),
                    Long.toString(endDate),
                    Long.toString(employee_id)
                };
            } else {
                selectionArgs = new String[]{
                    Long.toString(employer_id),
                    Long.toString(startDate),
                    Long.toString(endDate)
                };
            }

            try{
                String tblCol =
                    "pdoc._id as _id,"+
                    " pdoc.doc_date as doc_date, " +
                    " pdoc.employer_id as employer_id," +
                    " pdoc.employee_id as employee_id, " +
                    " pdoc.amount as amount,"+
                    " pdoc.comment as comment,"+
                    " employers.name as employer_name ";
                // The left join keeps payouts whose employer row is missing, with employer_name
                // then null. Rows come with the latest doc_date first.
                String sql=
                    "select " + tblCol +
                        " from payouts as pdoc " +
                        " left join employers on " +
                        "pdoc.employer_id = " +
                        "employers._id " +
                        where +
                        " order by pdoc.doc_date DESC";

                Cursor cursor = App.openDatabase().rawQuery(sql, selectionArgs);

                // Null, not an empty list, is returned when no payout matches.
                if ((null != cursor) && cursor.moveToFirst()) {
                    records = new ArrayList<>();

                    do{
                        PayoutItem payout = fromCursor(cursor);
                        records.add(payout);
                    }while (cursor.moveToNext());
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("PayoutTable.getAllRecords", e);
            }
        }
        return records;
    }

    /**
     * Deletes every payout of the employer in one statement; unlike the single-row tasks, it
     * passes false as the last argument to execute.
     */
    public void deleteForEmployer(long employer_id , android.support.v4.content.Loader listener){

        class DeleteForEmployerTask implements Task {
            private long employerId;
            public DeleteForEmployerTask(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().delete(
                        "payouts",
                        " employer_id=? ",
                        new String[]{Long.toString(employerId)}
                    );
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("PayoutTable.deleteForEmployer", e);
                }
            }
        }
        super.execute(new DeleteForEmployerTask(employer_id), listener, false);
    }

    /**
     * The row to delete is picked by getRowId, which is read when the task runs.
     */
    public void deleteAsync(PayoutItem payout , android.support.v4.content.Loader listener){

        class DeleteTask implements Task{
            private PayoutItem payout;
            public DeleteTask(PayoutItem payout){
                this.payout = payout;
            }
            @Override
            public void run() {
                try {
                    App.openDatabase().delete(
                        "payouts",
                        " _id=? ",
                        new String[]{Long.toString(payout.getRowId())}
                    );
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("PayoutTable.delete", e);
                }
            }
        }
        super.execute(new DeleteTask(payout), listener, true);
    }

    /**
     * The task delegates to add, so the new row id is discarded.
     */
    public void addAsync(PayoutItem payout, android.support.v4.content.Loader listener) {

        class AddTask implements Task {
            private PayoutItem payout;

            public AddTask(PayoutItem payout) {
                this.payout = payout;
            }

            @Override
            public void run() {
                PayoutTable.this.add(payout);
            }
        }

        super.execute(new AddTask(payout), listener, true);
    }

    /**
     * Writes the same columns as add to the row picked by getRowId; the row id itself is not
     * changed.
     */
    public void updateAsync(PayoutItem payout, android.support.v4.content.Loader listener) {

        class UpdateTask implements Task{
            private PayoutItem payout;

            public UpdateTask(PayoutItem payout) {
                this.payout = payout;
            }

            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("doc_date", payout.getDocDate());
                cv.put("employer_id", payout.getEmployerId());
                cv.put("employee_id", payout.getEmployeeId());
                cv.put("amount", payout.getAmount().getValue());
                cv.put("comment", payout.getComment());

                try {
                    App.openDatabase().update(
                        "payouts",
                        cv,
                        " _id=? ",
                        new String[]{Long.toString(payout.getRowId())}
                    );
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("PayoutTable.update", e);
                }
            }
        }

        super.execute(new UpdateTask(payout), listener, true);
    }

}
