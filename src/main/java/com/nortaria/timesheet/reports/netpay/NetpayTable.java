/*
 * Builds the rows of the net pay report from the app's SQLite database. buildRecords resolves the
 * date range, finds employers with pay periods lying fully inside it, and calls calculateTotals
 * for each of their periods. calculateTotals runs five aggregate queries to arrive at hours and a
 * net amount: shift pay, per-shift extra pays, document extra pays, withholdings and
 * reimbursements. The result is an employer row (type 1) holding summed totals, one row per period
 * (type 2) and, optionally, per-employee rows (type 3).
 */
package com.nortaria.timesheet.reports.netpay;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.employees_a.Employee;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.ReportRow;
import com.nortaria.timesheet.tables.EmployeeATable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NetpayTable {

    /**
     * Builds the positional arguments in the same order as the where clauses appended by callers:
     * start, end, then employerId, then employeeId. For example, employerId 5 and employeeId 9
     * give four strings, "start", "end", "5", "9"; employerId 5 and employeeId 0 give three.
     */
    private String[] buildQueryArgs(long employerId, long employeeId, long start, long end) {

        int paramsCount = 2;    // start and end of the period in milliseconds
        if( 0 < employerId ) {
            paramsCount += 1;
        }
        if( 0 < employeeId) {
            paramsCount += 1;
        }

        String[] targets = new String[paramsCount];
        targets[0] = Long.toString(start);
        targets[1] = Long.toString(end);
        if( 2 < paramsCount ) {
            targets[2] = Long.toString(employerId);
        }
        if( 3 < paramsCount ) {
            targets[3] = Long.toString(employeeId);
        }

        return targets;
    }

    /**
     * Returns a Bundle with "hours" and "amount", or null when both totals are zero or any query
     * throws. The net amount starts from shift pay, adds extra-pay additions and reimbursements,
     * and subtracts every other extra-pay kind and withholdings.
     */
    private Bundle calculateTotals(Bundle args) {

        Bundle totals = null;

        long employerId = args.getLong("employerId");
        long employeeId = args.getLong("employeeId");

        long start = args.getLong("startDate");
        long end = args.getLong("endDate");
        String[] targets = buildQueryArgs(employerId, employeeId, start, end);


        // Build query where
        String where = " where doc.start_date>=? AND doc.start_date<=? ";
        // The id filters are appended only for positive ids, so the placeholder count matches what
        // buildQueryArgs produced for the same ids.
        if (0 < employerId) {
            where += " AND doc.employer_id = ?";
        }
        if (0 < employeeId) {
            where += " AND doc.employee_id = ?";
        }

        try {
            Cursor cur;
            long hours = 0;
            long amount = 0;

            // Calculate self pay and hours gross amount
            String query = "select SUM(doc.regular_pay) as regular_pay, SUM(doc.ot_pay) as ot_pay, SUM(doc.ot_pay2) as ot_pay2, SUM(doc.regular_hours) as regular_hours, SUM(doc.ot_hours) as ot_hours, SUM(doc.ot_hours2) as ot_hours2  from shifts as doc "
                    + where
                    + " group by doc.employer_id ";
            // The query is grouped by employer, but only the first result row is read.
            cur = App.openDatabase().rawQuery(query, targets);
            if (null != cur && cur.moveToFirst()) {

                // Net pay starts from regular plus both overtime pays, and hours from the three
                // matching hour columns.
                long selfPay = CursorUtils.getLongColumn(cur, "regular_pay");
                selfPay += CursorUtils.getLongColumn(cur, "ot_pay");
                selfPay += CursorUtils.getLongColumn(cur, "ot_pay2");

                hours = CursorUtils.getLongColumn(cur, "regular_hours");
                hours += CursorUtils.getLongColumn(cur, "ot_hours");
                hours += CursorUtils.getLongColumn(cur, "ot_hours2");

                amount = selfPay;
            }
            if (null != cur) {
                cur.close();
            }

            // Extra pays
            query = "select extra_pays.kind as kind, SUM(epd.amount) as amount  from shift_epd as epd  left join shifts as doc on epd.shift_id = doc._id  left join extra_pays on epd.extra_pay_id = extra_pays._id "
                    + where
                    + " group by extra_pays.kind ";
            // Amounts are grouped by extra-pay kind. KIND_ADDITION raises the net amount, and
            // every other kind lowers it; for example, additions of 5000 and deductions of 1200
            // change the amount by +3800.
            cur = App.openDatabase().rawQuery(query, targets);
            if (null != cur && cur.moveToFirst()) {

                do {
                    long epdAmount = CursorUtils.getLongColumn(cur, "amount");
                    int kind = CursorUtils.getIntColumn(cur, "kind");
                    if (kind == ExtraPay.KIND_ADDITION) {
                        amount += epdAmount;
                    }else{
                        amount -= epdAmount;
                    }
                }while(cur.moveToNext());
            }
            if (null != cur) {
                cur.close();
            }


            // Document-based extra pays
            where = " where doc.doc_date >= ? AND doc.doc_date < ? ";
            // Document tables filter on doc_date with an exclusive end, whereas the shift queries
            // use an inclusive end on start_date. The placeholder order is unchanged, so the same
            // targets array is reused.
            if (0 < employerId) {
                where += " AND doc.employer_id = ?";
            }
            if (0 < employeeId) {
                where += " AND doc.employee_id = ?";
            }

            query = "select extra_pays.kind as kind, SUM(doc.amount) as amount  from epd_doc as doc  left join extra_pays on doc.extra_pay_id = extra_pays._id "
                    + where
                    + " group by extra_pays.kind ";
            // Document-based extra pays use the same sign rule as per-shift extra pays: additions
            // add and all other kinds subtract.
            cur = App.openDatabase().rawQuery(query, targets);
            if (null != cur && cur.moveToFirst()) {

                do {
                    long docAmount = CursorUtils.getLongColumn(cur, "amount");
                    int kind = CursorUtils.getIntColumn(cur, "kind");
                    if( kind == ExtraPay.KIND_ADDITION ) {
                        amount += docAmount;
                    }else{
                        amount -= docAmount;
                    }
                }while(cur.moveToNext());
            }
            if (null != cur) {
                cur.close();
            }


            // Calculate withholdings
            query = "select SUM(doc.amount) as amount  from tax_doc as doc " + where + " ";
            // This reuses the doc_date where clause built for the extra-pay documents. An
            // aggregate with no group by yields a single row, which is read once and subtracted as
            // withholdings.
            cur = App.openDatabase().rawQuery(query, targets);
            if( null != cur && 0 < cur.getCount() ) {

                cur.moveToFirst();

                long docAmount = CursorUtils.getLongColumn(cur, "amount");
                amount -= docAmount;
            }
            if (null != cur) {
                cur.close();
            }


            // Addition of reimbursements
            where = " where doc.doc_date >= ? AND doc.doc_date < ? AND exp.reim ";
            // Only expense lines whose reim flag is set count, and they are added to the net
            // amount. The join to exp_doc supplies the date, employer and employee filters.
            if (0 < employerId) {
                where += " AND doc.employer_id = ?";
            }
            if (0 < employeeId) {
                where += " AND doc.employee_id = ?";
            }

            query = "select SUM(exp.amount) as amount  from exp as exp  left join exp_doc as doc on exp.exp_doc_id = doc._id "
                    + where
                    + "  ";
            cur = App.openDatabase().rawQuery(query, targets);
            if( null != cur && 0 < cur.getCount() ) {

                cur.moveToFirst();

                long docAmount = CursorUtils.getLongColumn(cur, "amount");
                amount += docAmount;
            }
            if (null != cur) {
                cur.close();
            }



            // A period with zero hours and zero net amount yields null, so buildRecords adds no
            // row for it.
            if( 0 != hours || 0 != amount ) {
                totals = new Bundle();
                totals.putLong("hours", hours);
                totals.putLong("amount", amount);
            }

        } catch (Exception e) {
            // totals is only assigned after all five queries succeed, so any exception makes the
            // method return null.
            TimesheetUtils.logErrorEvent("ReportNetpayTable.calculate", e);
        }
        return totals;
    }

    public List<ReportRow> buildRecords(Bundle args) {

        ArrayList<ReportRow> result = null;

        // The employer and employee ids come from ReportParams. The start and end read just below
        // are replaced by the filter logic in both branches.
        ReportParams params = new ReportParams();
        params.loadFrom(args);
        long employerId = params.getLong("employerId");
        long employeeId = params.getLong("employeeId");

        long start = args.getLong("startDate");
        long end = args.getLong("endDate");

        int filterPeriod = args.getInt("filter");
        // Filter 8 spans from 1 January 1970 to 100 years from now. Only the date fields are set
        // on the first calendar, so it keeps the current time of day.
        if( 8 == filterPeriod ) {

            Calendar c = GregorianCalendar.getInstance();
            c.set(Calendar.YEAR, 1970);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);

            start = c.getTimeInMillis();

            c = GregorianCalendar.getInstance();
            c.add(Calendar.YEAR, 100);

            end = c.getTimeInMillis();
        }else{
            start = PeriodUtils.getRangeStart(filterPeriod, args);
            end = PeriodUtils.getRangeEnd(filterPeriod, args);
        }

        // A zero bound on either side leaves result null, and the activity then shows only its
        // title and total rows.
        if( 0 != start && 0 != end ) {

            // Passing 0 as the employee keeps the arguments at start, end and an optional
            // employer, matching the employer-only where clause below.
            String[] targets = buildQueryArgs(employerId, 0, start, end);

            String where = "";
            if (0 < employerId) {
                where = " AND employer_id = ? ";
            }

            // Extract all employers to build total for each of them
            try {
                Cursor cur;
                // A pay period counts only if it lies fully inside the range: from_date at or
                // after start and to_date at or before end. Periods crossing either edge are
                // skipped. There is one row per employer, ordered by employer name.
                String query = "select pperiod.employer_id as employer_id, employers.name as name  from pay_periods as pperiod  left join employers on pperiod.employer_id = employers._id  where (pperiod.from_date >=? AND pperiod.to_date <= ?) "
                        + where
                        + " group by pperiod.employer_id  order by employers.name ";
                cur = App.openDatabase().rawQuery(query, targets);
                if (null != cur && cur.moveToFirst()) {

                    // The list is created only when at least one employer is found; otherwise the
                    // method returns null.
                    result = new ArrayList<>();
                    do {
                        long iterEmployerIdExtracted = CursorUtils.getLongColumn(cur, "employer_id");
                        String iterEmployerNameExtracted = CursorUtils.getStringColumn(cur, "name");

                        // The employer row starts with zero totals and is added just before its
                        // first period that has totals. Its hours and amount are filled in after
                        // the loop, and because it is already in result by reference, they still
                        // show. Employers with no non-zero period produce no rows at all.
                        ReportRow row1 = new ReportRow(iterEmployerNameExtracted, 0, null, 0, "", 1);
                        long hours = 0;
                        long amount = 0;

                        String[] targets1 = buildQueryArgs(iterEmployerIdExtracted, 0, start, end);
                        // The employer's own periods inside the range are read in order of
                        // to_date, which gives the order of the type 2 rows.
                        Cursor cur1 = App.openDatabase().rawQuery("select from_date, to_date  from pay_periods where (from_date >=? AND to_date <= ?) AND employer_id = ?  order by to_date ", targets1);
                        if (null != cur1 && cur1.moveToFirst()) {

                            boolean needEmployer = true;
                            do {
                                long periodStartTmp = CursorUtils.getLongColumn(cur1, "from_date");
                                long periodEndTmp = CursorUtils.getLongColumn(cur1, "to_date");
                                String periodRangeFormatted = PeriodUtils.formatDateRange(App.getInstance().getApplicationContext(), periodStartTmp, periodEndTmp);

                                Bundle totalsTarget = new Bundle();
                                totalsTarget.putLong("employerId", iterEmployerIdExtracted);
                                totalsTarget.putLong("employeeId", employeeId);
                                totalsTarget.putLong("startDate", periodStartTmp);
                                totalsTarget.putLong("endDate", periodEndTmp);
                                // Totals are computed for exactly this period's bounds. employeeId
                                // comes from the report parameters, so 0 covers all employees.
                                Bundle totals = calculateTotals(totalsTarget);
                                if (null != totals) {
                                    if (true == needEmployer) {
                                        result.add(row1);
                                        needEmployer = false;
                                    }

                                    // The period row shows this period's totals, and the same
                                    // values are added into the employer row's running sums.
                                    ReportRow row2 = new ReportRow(periodRangeFormatted, totals.getLong("hours"), new Money(totals.getLong("amount")), 0, "", 2);
                                    result.add(row2);
                                    hours += totals.getLong("hours");
                                    amount += totals.getLong("amount");

                                    // Per-employee rows are added only when showEmployeesValue is
                                    // 20; the activity starts it at 10.
                                    if (params.getInt("showEmployeesValue") == 20) {

                                        // The same bundle is reused for every employee, with all
                                        // four keys rewritten before each calculateTotals call.
                                        // Employees whose totals are null get no row.
                                        List<Employee> employees = new EmployeeATable().getAll(totalsTarget);
                                        if (null != employees) {
                                            for (Employee employee : employees) {
                                                totalsTarget.putLong("employerId", iterEmployerIdExtracted);
                                                totalsTarget.putLong("employeeId", employee.getId());
                                                totalsTarget.putLong("startDate", periodStartTmp);
                                                totalsTarget.putLong("endDate", periodEndTmp);
                                                Bundle totals2 = calculateTotals(totalsTarget);
                                                if (null != totals2) {

                                                    String employeeName = employee.getEmployee().getName();
                                                    ReportRow row3 = new ReportRow(employeeName, totals2.getLong("hours"), new Money(totals2.getLong("amount")), 0, "", 3);
                                                    result.add(row3);
                                                }
                                            }
                                        }
                                    }
                                }
                            } while (cur1.moveToNext());

                            row1.setHours(hours);
                            row1.setAmount(new Money(amount));
                        }
                        if (null != cur1) {
                            cur1.close();
                        }
                    } while (cur.moveToNext());
                }
                if (null != cur) {
                    cur.close();
                }

            } catch (Exception e) {
                // An exception here can leave result holding the rows gathered so far, and that
                // partial list is returned.
                TimesheetUtils.logErrorEvent("ReportNetpayTable.getAllRecords", e);
            }
        }

        return result;
    }
}
