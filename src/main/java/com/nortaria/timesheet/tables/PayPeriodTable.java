/*
 * Stores pay periods in the pay_periods table, each tied to an employer and bounded by from_date
 * and to_date, and answers lookups by id, by date, by employer and by neighbouring period.
 * fromCursor is the single mapping from a row to a PayPeriod, and every read that returns periods
 * goes through it. add and update both pass the start and end dates through
 * PeriodUtils.truncateSeconds before writing, so the stored bounds that the range queries compare
 * against are normalised the same way whichever path wrote them. Single-row deletes and bulk
 * deletes by employer run as Tasks through the inherited execute. The other methods run on the
 * calling thread and log and swallow exceptions.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.pay_periods.PayPeriod;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class PayPeriodTable extends AsyncRunner<PayPeriod> {

    /**
     * Reads only the current row, so the caller must already have moved the cursor onto a valid
     * row. The name column is not read, so PayPeriods built here are created without the name that
     * add and update write.
     */
    private PayPeriod fromCursor(Cursor cursor){
        long periodRowId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "_id");
        long from_date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "from_date");
        long to_date = TimesheetUtils.CursorUtils.getLongColumn(cursor, "to_date");
        long employer_id = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employer_id");
        return new PayPeriod(employer_id, from_date, to_date, periodRowId);
    }

    /**
     * Returns the total number of periods across all employers, or 0 when the query fails.
     */
    public long getCount() {
        long res = 0;
        try {
            Cursor cursor = App.openDatabase().rawQuery(
                    "select count(*) as count from pay_periods", null
            );

            if((null != cursor) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                res = TimesheetUtils.CursorUtils.getLongColumn(cursor, "count");
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.getCount", e);
        }

        return res;
    }

    /**
     * Returns the new row id, or 0 if the insert throws.
     */
    public long add(PayPeriod payPeriod) {
        long rowId = 0;
        ContentValues cv = new ContentValues();
        cv.put("name", payPeriod.getName());
        cv.put("employer_id", payPeriod.getEmployerId());

        long fromDate = PeriodUtils.truncateSeconds(payPeriod.getStartDate());
        long toDate = PeriodUtils.truncateSeconds(payPeriod.getEndDate());
        cv.put("from_date", fromDate);
        cv.put("to_date", toDate);

        try {
            rowId = App.openDatabase().insert("pay_periods", null, cv);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.add", e);
        }
        return rowId;
    }

    /**
     * Finds a period of this employer whose inclusive range contains date: with from_date 100 and
     * to_date 200, dates 100 and 200 both match and 201 does not. The query has no order by, so
     * when several periods match, the query does not fix which comes first; only that first row is
     * returned, or null if none matches.
     */
    public PayPeriod getPeriodForDate(long date , long employerId){
        PayPeriod res = null;
        try{
            String sql =
                "select * from pay_periods where " +
                "employer_id = ? AND " +
                "from_date <= ? AND " +
                "to_date >= ? ";
            Cursor cursor = App.openDatabase().rawQuery(
                sql,
                new String[]{
                    Long.toString(employerId),
                    Long.toString(date),
                    Long.toString(date)
                }
            );

            if((null != cursor) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                res = fromCursor(cursor);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.getPeriodForDate", e);
        }

        return res;
    }

    /**
     * Always returns null, so no warning is produced before a period is deleted.
     */
    public String getDeleteWarning(long periodRowId) {
        return null;
    }

    /**
     * Needs an employerId in params; a null params skips the query. A missing key reads as 0
     * through Bundle.getLong, which matches only rows stored with employer_id 0. Rows come with
     * the latest start date first, and the result is null, not an empty list, when nothing
     * matches.
     */
    public List<PayPeriod> getAllRecords(Bundle params) {

        List<PayPeriod> records = null;
        if(null != params){
            long employer_id = params.getLong("employerId");
            try{
                Cursor cursor = App.openDatabase().rawQuery(
                    "select * from pay_periods" +
                        " where employer_id = ?" +
                        " order by from_date DESC",
                        new String[]{
                            Long.toString(employer_id)
                        }
                );

                if ((null != cursor) && cursor.moveToFirst()) {
                    records = new ArrayList<>();
                    do{
                        PayPeriod payPeriod = fromCursor(cursor);
                        records.add(payPeriod);
                    }while (cursor.moveToNext());
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("PayPeriodTable.getAllRecords", e);
            }
        }
        return records;
    }

    /**
     * Removes every period of the employer in one statement; unlike the single-row tasks, it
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
                        "pay_periods",
                        " employer_id=? ",
                        new String[]{Long.toString(employerId)}
                    );
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("PayPeriodTable.deleteForEmployer", e);
                }
            }
        }
        super.execute(new DeleteForEmployerTask(employer_id), listener, false);
    }

    /**
     * The row to delete is chosen by payPeriod.getId(), which is read when the task runs, not when
     * it is created.
     */
    public void deleteAsync(PayPeriod payPeriod , android.support.v4.content.Loader listener){

        class DeleteTask implements Task{
            private PayPeriod payPeriod;
            public DeleteTask(PayPeriod payPeriod){
                this.payPeriod = payPeriod;
            }
            @Override
            public void run() {
                try {
                    App.openDatabase().delete(
                        "pay_periods",
                        " _id=? ",
                        new String[]{Long.toString(payPeriod.getId())}
                    );
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("PayPeriodTable.delete", e);
                }
            }
        }
        super.execute(new DeleteTask(payPeriod), listener, true);
    }

    /**
     * Returns the period with this _id, or null when none exists or the query throws.
     */
    public PayPeriod getRecord(long rowId) {
        PayPeriod res = null;
        try{
            Cursor cursor = App.openDatabase().rawQuery(
                "select * from pay_periods where _id = ?",
                new String[] {
                    Long.toString(rowId)
                }
            );

            if((null != cursor) && (cursor.getCount() > 0)){
                cursor.moveToFirst();

                res = fromCursor(cursor);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.getRecord", e);
        }

        return res;
    }

    /**
     * Runs on the calling thread, unlike the Task-based writers. It rewrites the name, employer
     * and both dates of the row chosen by the period's id. A failure is only logged, so callers
     * cannot tell whether a row changed.
     */
    public void update(PayPeriod payPeriod) {
        ContentValues cv = new ContentValues();
        cv.put("name", payPeriod.getName());
        cv.put("employer_id", payPeriod.getEmployerId());
        long fromDate =  PeriodUtils.truncateSeconds(payPeriod.getStartDate());
        long toDate =  PeriodUtils.truncateSeconds(payPeriod.getEndDate());
        cv.put("from_date", fromDate);
        cv.put("to_date", toDate);

        try {
            App.openDatabase().update(
                "pay_periods",
                cv,
                " _id=? ",
                new String[]{Long.toString(payPeriod.getId())}
            );
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.update", e);
        }
    }

    /**
     * Returns the employer's period with the latest to_date, or null when the employer has none or
     * the query fails.
     */
    public PayPeriod getLastRecord(long employer_id) {
        PayPeriod res = null;
        try{
            Cursor cursor = App.openDatabase().
                rawQuery(
                "select * from pay_periods" +
                    " where employer_id = ?" +
                    " order by to_date DESC" +
                    " limit 1",
                new String[]{
                    Long.toString(employer_id)
                }
            );

            if((null != cursor) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                res = fromCursor(cursor);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("PayPeriodTable.getLastRecord", e);
        }
        return res;
    }

    /**
     * Picks the earliest-ending period that starts strictly after the current one ends: if the
     * current period ends at 500, a period starting at 500 is skipped and one starting at 501
     * qualifies. A null currPeriod gives null without running a query.
     */
    public PayPeriod getNextPeriod(PayPeriod currPeriod) {

        PayPeriod res = null;
        if(null != currPeriod){
            try {
                String sql =
                    "select * from pay_periods" +
                    " where from_date > ? AND " +
                    "employer_id = ?" +
                    " order by to_date ASC" +
                    " limit 1";
                // The argument order follows the placeholders: the current end date for from_date,
                // then the employer id.
                String selectionArgs[] = new String[]{
                    Long.toString(currPeriod.getEndDate()),
                    Long.toString(currPeriod.getEmployerId())
                };

                Cursor cursor = App.openDatabase().rawQuery(sql, selectionArgs);

                if ((null != cursor) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    res = fromCursor(cursor);
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("PayPeriodTable.getNextPeriod", e);
            }
        }
        return res;
    }

    /**
     * Mirrors getNextPeriod: it picks the latest-ending period whose to_date is strictly before
     * the current start. With a current start of 100, a period ending at 99 qualifies and one
     * ending at 100 does not.
     */
    public PayPeriod getPrevPeriod(PayPeriod currPeriod) {
        PayPeriod res = null;
        if(null != currPeriod){
            try{
                String sql = "select * from pay_periods" +
                    " where to_date < ? AND " +
                    "employer_id = ?" +
                    " order by to_date DESC" +
                    " limit 1";
                Cursor cursor = App.openDatabase().rawQuery(
                    sql,
                    new String[]{
                        Long.toString(currPeriod.getStartDate()),
                        Long.toString(currPeriod.getEmployerId())
                    }
                );

                if((null != cursor) && (cursor.getCount() > 0)){
                    cursor.moveToFirst();

                    res = fromCursor(cursor);
                }
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("PayPeriodTable.getPrevPeriod", e);
            }
        }
        return res;
    }
}
