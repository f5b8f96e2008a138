/*
 * Builds the dashboard's totals and breakdown lists by running raw SQL over the app database for a
 * date range, optionally narrowed to one employer and one employee. Each public method reads the
 * same parameter bundle, works out the range the same way (taken as given, filter 8, or a
 * PeriodUtils range), and builds where clauses whose `?` placeholders line up with the argument
 * arrays from buildArgs. getData returns pay, hours, payout sums and a beginning balance in a
 * Bundle. getEPDs, getExpenses and getTaxes return grouped rows as model objects. Every query
 * opens its own cursor, closes it, and logs any exception instead of throwing it.
 */
package com.nortaria.timesheet.dashboard;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.shifts.epd.ShiftEpd;
import com.nortaria.timesheet.tables.ExpenseTable;
import com.nortaria.timesheet.tables.ExtraPayTable;
import com.nortaria.timesheet.tables.TaxTable;
import com.nortaria.timesheet.tax_doc.TaxDoc;
import com.nortaria.timesheet.taxes.Tax;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DashboardQueries {

    /**
     * Packs the selection arguments as start date, end date, then employer id and employee id when
     * each is positive. The where clauses beside each call append the employer filter before the
     * employee filter, so positions match. The callers set employeeId to 0 when employerId is 0,
     * so an employee argument only ever follows an employer argument. For example, employer 5 and
     * employee 0 give three strings: start, end, "5".
     */
    private String[] buildArgs(
        long employerId,
        long employeeId,
        long filterStartDate,
        long filterEndDate
    ) {
        // The two date bounds are always present; each positive id adds one more slot.
        int numArgs = 2;

        if (employerId > 0) {
            ++numArgs;
        }

        if (employeeId > 0) {
            ++numArgs;
        }

        String[] args = new String[numArgs];
        args[0] = Long.toString(filterStartDate);
        args[1] = Long.toString(filterEndDate);

        // Slot 2 is filled only when at least one id was counted, and slot 3 only when both were.
        if (numArgs > 2) {
            args[2] = Long.toString(employerId);
        }

        if (numArgs > 3) {
            args[3] = Long.toString(employeeId);
        }

        return args;
    }


    // region Public

    public Bundle getData(Bundle params) {
        // A null params bundle yields this empty Bundle. A zero start or end date yields null
        // instead (see the else branch near the end).
        Bundle bundle = new Bundle();

        if (params != null) {
            long employerId = params.getLong("employerId");
            long employeeId = params.getLong("employeeId");

            // An employee filter only applies inside an employer filter, so clearing it here keeps
            // the argument arrays and where clauses in step.
            if (employerId == 0) {
                employeeId = 0;
            }

            // When updateBottomSheet is true, the startDate and endDate passed in are used as they
            // are and the filter id is ignored.
            boolean updateBottomSheet = params.getBoolean("updateBottomSheet");
            long filterStartDate = params.getLong("startDate");
            long filterEndDate = params.getLong("endDate");

            if (!updateBottomSheet) {
                int filterId = params.getInt("filter");

                // Filter 8 covers all dates: from 1970 up to 100 years ahead
                if (filterId == 8) {
                    // Only year, month and day are set, so the start keeps the current time of day
                    // on that date.
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    filterStartDate = calendar.getTimeInMillis();

                    calendar = GregorianCalendar.getInstance();
                    // The end is now plus 100 years, taken from a fresh calendar set to the
                    // current moment.
                    calendar.add(Calendar.YEAR, 100);
                    filterEndDate = calendar.getTimeInMillis();
                }
                else {
                    filterStartDate = PeriodUtils.getRangeStart(filterId, params);
                    filterEndDate = PeriodUtils.getRangeEnd(filterId, params);
                }
            }

            // Both bounds must be non-zero. A zero from PeriodUtils or an unset bundle key makes
            // the method return null.
            if (filterStartDate != 0
                && filterEndDate != 0
            ) {
                // Shift totals use an inclusive range on start_date. The employer and employee
                // filters are appended in the same order buildArgs fills them.
                String whereClause = " where doc.start_date >= ? AND doc.start_date <= ?";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                String[] args = buildArgs(
                    employerId,
                    employeeId,
                    filterStartDate,
                    filterEndDate
                );

                try {
                    // Every shift column is summed into one row. The employer multipliers are not
                    // aggregated, so SQLite takes them from one of the joined rows; with several
                    // employers in the range, that is only one employer's value.
                    final String query = "select"
                        + " SUM(doc.regular_pay) as regular_pay,"
                        + " SUM(doc.ot_pay) as ot_pay,"
                        + " SUM(doc.ot_pay2) as ot_pay2,"
                        + " SUM(doc.regular_hours) as regular_hours,"
                        + " SUM(doc.ot_hours) as ot_hours,"
                        + " SUM(doc.ot_hours2) as ot_hours2, "
                        + " SUM(doc.breaks) as breaks,"
                        + " SUM(doc.over_under_time) as over_under_time, "
                        + " employers.ot_multiplier as otMultiplier,"
                        + " employers.ot_multiplier2 as otMultiplier2 "
                        + " from shifts as doc "
                        + " left join employers on doc.employer_id = employers._id  "
                        + whereClause
                        + "  ";

                    Cursor c = App.openDatabase().rawQuery(query, args);

                    // An aggregate query with no matching shifts still returns one row, with NULL
                    // sums; how those read back depends on CursorUtils.
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        long regularPay = CursorUtils.getLongColumn(c, "regular_pay");
                        long overtimePay = CursorUtils.getLongColumn(c, "ot_pay");
                        long overtime2Pay = CursorUtils.getLongColumn(c, "ot_pay2");
                        long regularHours = CursorUtils.getLongColumn(c, "regular_hours");
                        long overtimeHours = CursorUtils.getLongColumn(c, "ot_hours");
                        long overtime2Hours = CursorUtils.getLongColumn(c, "ot_hours2");
                        float otMultiplier = CursorUtils.getFloatColumn(c, "otMultiplier");
                        float otMultiplier2 = CursorUtils.getFloatColumn(c, "otMultiplier2");
                        long breaks = CursorUtils.getLongColumn(c, "breaks");
                        long overUnderTime = CursorUtils.getLongColumn(c, "over_under_time");

                        bundle.putLong("regularPay", regularPay);
                        bundle.putLong("otPay", overtimePay);
                        bundle.putLong("otPay2", overtime2Pay);
                        bundle.putLong("regularHours", regularHours);
                        bundle.putLong("otHours", overtimeHours);
                        bundle.putLong("otHours2", overtime2Hours);
                        bundle.putFloat("otMultiplier", otMultiplier);
                        bundle.putFloat("otMultiplier2", otMultiplier2);
                        bundle.putLong("breaks", breaks);
                        bundle.putLong("overUnderTime", overUnderTime);
                    }

                    // The cursor is closed outside the getCount check so an empty cursor is
                    // released too. An exception thrown before this point skips the close.
                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData", e);
                }

                // Payouts are filtered on doc_date rather than start_date. The clause has the same
                // placeholder count and order as the shift clause, which is why the earlier args
                // array is reused below.
                whereClause = " where doc.doc_date >= ? AND doc.doc_date <= ?";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                try {
                    final String query = "select"
                        + " SUM(doc.amount) as amount "
                        + " from payouts as doc "
                        + whereClause;

                    // Reuses args from the shift query: start, end and the optional ids line up
                    // with this clause.
                    Cursor c = App.openDatabase().rawQuery(query, args);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        long payoutAmount = CursorUtils.getLongColumn(c, "amount");
                        bundle.putLong("payout", payoutAmount);
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData12", e);
                }

                // Beginning Balance (2000-02-01 - Start Date)
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.set(Calendar.YEAR, 2000);
                calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                long startDate2000 = calendar.getTimeInMillis();
                // Trims the current time of day so the history window begins at the start of that
                // day.
                startDate2000 = PeriodUtils.startOfDay(startDate2000);

                // Employee balances are not date-bound, so this clause has only id filters and its
                // own argument array. With no ids, args2 stays null and the query runs without
                // arguments.
                whereClause = "";
                String[] args2 = null;

                if (employerId > 0) {
                    whereClause += " where employee.employer_id = ? ";
                    args2 = new String[] {
                        Long.toString(employerId)
                    };
                }

                if (employeeId > 0) {
                    // When both ids are set, the array is rebuilt with two entries so it matches
                    // the two placeholders.
                    if (employerId > 0) {
                        whereClause += " AND employee._id = ? ";
                        args2 = new String[] {
                            Long.toString(employerId),
                            Long.toString(employeeId)
                        };
                    }
                    else {
                        whereClause += " where employee._id = ?";
                        args2 = new String[] {
                            Long.toString(employeeId)
                        };
                    }
                }

                // Stays 0 if the query fails or returns no row, so the beginning balance is still
                // computed from the other parts.
                long employeesBalance = 0;
                try {
                    final String query = "select"
                        + " SUM(employee.balance) as amount "
                        + " from employees_a as employee"
                        + " "
                        + whereClause;

                    Cursor c = App.openDatabase().rawQuery(query, args2);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        employeesBalance = CursorUtils.getLongColumn(c, "amount");
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData12", e);
                }

                // The upper bound here is strict (<), so shifts on the filter start itself count
                // toward the period, not toward the history before it.
                whereClause = " where doc.start_date >= ? AND doc.start_date < ? ";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                // Bounds run from the fixed start date to the filter start. This array serves
                // every history query below, because each history clause uses the same placeholder
                // layout.
                String[] args3 = buildArgs(
                    employerId,
                    employeeId,
                    startDate2000,
                    filterStartDate
                );

                // Each history sum defaults to 0, so a failed query adds nothing to the balance.
                long regularHistoryAmount = 0;
                long overtimeHistoryAmount = 0;
                long overtime2HistoryAmount = 0;

                try {
                    final String query = "select"
                        + " SUM(doc.regular_pay) as regular_pay,"
                        + " SUM(doc.ot_pay) as ot_pay,"
                        + " SUM(doc.ot_pay2) as ot_pay2 "
                        + " from shifts as doc "
                        + whereClause + " "
                        ;

                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        regularHistoryAmount = CursorUtils.getLongColumn(c, "regular_pay");
                        overtimeHistoryAmount = CursorUtils.getLongColumn(c, "ot_pay");
                        overtime2HistoryAmount = CursorUtils.getLongColumn(c, "ot_pay2");
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData8", e);
                }

                // Extra pays from shifts and from standalone documents go into these same two
                // accumulators across the next two queries.
                long epdHistoryAdditions = 0;
                long epdHistoryDeductions = 0;
                try {
                    // Reuses the shift history clause: the shifts table is aliased doc here too,
                    // so doc.start_date and the id filters still refer to the shift. Rows are
                    // grouped by the extra pay kind.
                    String query = "select"
                        + " extra_pays.kind as kind,"
                        + " SUM(epd.amount) as amount "
                        + " from shift_epd as epd "
                        + " left join shifts as doc on epd.shift_id = doc._id "
                        + " left join extra_pays on epd.extra_pay_id = extra_pays._id "
                        + whereClause
                        + " group by extra_pays.kind ";

                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    // moveToFirst returns false for an empty result, so the loop body runs only
                    // when at least one kind group exists.
                    if (c != null
                        && c.moveToFirst()
                    ) {
                        do {
                            final long amount = CursorUtils.getLongColumn(c, "amount");
                            final int kind = CursorUtils.getIntColumn(c, "kind");

                            // Only the MODE_FIXED kind adds to the balance; every other kind value
                            // goes to deductions. For example, a fixed group of 500 and another
                            // kind group of 200 give +500 and -200.
                            if (kind == ExtraPay.MODE_FIXED) {
                                epdHistoryAdditions += amount;
                            }
                            else {
                                epdHistoryDeductions += amount;
                            }

                        } while (c.moveToNext());
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData9", e);
                }

                // Document-based history uses doc_date with the same strict upper bound. It keeps
                // the placeholder order, so args3 still fits.
                whereClause = " where doc.doc_date >= ? AND doc.doc_date < ? ";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                try {
                    // epd_doc rows are split by kind the same way as shift extra pays and add to
                    // the same accumulators.
                    String query = "select"
                        + " extra_pays.kind as kind,"
                        + " SUM(doc.amount) as amount "
                        + " from epd_doc as doc "
                        + " left join extra_pays on doc.extra_pay_id = extra_pays._id "
                        + whereClause
                        + " group by extra_pays.kind ";

                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    if (c != null
                        && c.moveToFirst()
                    ) {
                        do {
                            final long amount = CursorUtils.getLongColumn(c, "amount");
                            final int kind = CursorUtils.getIntColumn(c, "kind");

                            if (kind == ExtraPay.MODE_FIXED) {
                                epdHistoryAdditions += amount;
                            }
                            else {
                                epdHistoryDeductions += amount;
                            }

                        } while (c.moveToNext());
                    }

                    if (c != null)   {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData10", e);
                }

                // Tax documents in the history window are subtracted from the beginning balance.
                long taxHistoryAmount = 0;

                try {
                    final String query = "select"
                        + " SUM(doc.amount) as amount "
                        + " from tax_doc as doc "
                        + whereClause + " "
                    ;

                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        taxHistoryAmount = CursorUtils.getLongColumn(c, "amount");
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData11", e);
                }

                // Payouts made before the filter start are subtracted from the beginning balance.
                long payoutHistoryAmount = 0;

                try {
                    final String query = "select"
                        + " SUM(doc.amount) as amount "
                        + " from payouts as doc "
                        + whereClause + "  "
                        ;

                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        payoutHistoryAmount = CursorUtils.getLongColumn(c, "amount");
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData14", e);
                }

                // Only expense lines whose reim column is true are counted. The date and id
                // filters apply to the parent exp_doc through the join below.
                whereClause = " where doc.doc_date >= ? AND doc.doc_date < ? AND exp.reim ";

                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }

                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                long expHistoryAdditions = 0;
                try {
                    String query = "select"
                        + " SUM(exp.amount) as amount "
                        + " from exp as exp "
                        + " left join exp_doc as doc on exp.exp_doc_id = doc._id "
                        + whereClause
                        + "  ";

                    // The extra condition on exp.reim adds no placeholder, so args3 still lines
                    // up.
                    Cursor c = App.openDatabase().rawQuery(query, args3);

                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        expHistoryAdditions = CursorUtils.getLongColumn(c, "amount");
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getData10", e);
                }

                // Starting from stored employee balances, history pay and fixed extra pays plus
                // reimbursable expenses are added, and other extra pays, taxes and payouts are
                // subtracted. Example: balance 1000, regular pay 3000, OT 500, OT2 0, fixed extras
                // 200, other extras 100, expenses 50, tax 400, payouts 2000 give 2250.
                long beginningBalance = employeesBalance
                    + regularHistoryAmount
                    + overtimeHistoryAmount
                    + overtime2HistoryAmount
                    + epdHistoryAdditions
                    - epdHistoryDeductions
                    + expHistoryAdditions
                    - taxHistoryAmount
                    - payoutHistoryAmount;

                bundle.putLong("beginningBalance", beginningBalance);

            } // filter dates
            else {
                // Callers must handle a null result here, which differs from the empty Bundle
                // returned when params is null.
                bundle = null;
            }
        }

        return bundle;
    }


    /**
     * Returns extra-pay totals for the range, merging amounts recorded on shifts with those from
     * standalone epd documents. Rows with the same extra pay and comment are combined into one. It
     * returns null when params is null or a date bound is zero, and otherwise a list, empty if
     * nothing matched or the query failed.
     */
    public List<ShiftEpd> getEPDs(Bundle params) {
        List<ShiftEpd> result = null;

        if (params != null) {
            long employerId = params.getLong("employerId");
            long employeeId = params.getLong("employeeId");

            // Same rule as getData: an employee filter needs an employer filter.
            if (employerId == 0) {
                employeeId = 0;
            }

            boolean updateBottomSheet = params.getBoolean("updateBottomSheet");
            long filterStartDate = params.getLong("startDate");
            long filterEndDate = params.getLong("endDate");

            // Same range logic as getData: the passed dates are kept when updateBottomSheet is
            // true.
            if (!updateBottomSheet) {
                int filterId = params.getInt("filter");

                // Filter 8 covers all dates: from 1970 up to 100 years ahead
                if (filterId == 8) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    filterStartDate = calendar.getTimeInMillis();

                    calendar = GregorianCalendar.getInstance();
                    calendar.add(Calendar.YEAR, 100);
                    filterEndDate = calendar.getTimeInMillis();
                }
                else {
                    filterStartDate = PeriodUtils.getRangeStart(filterId, params);
                    filterEndDate = PeriodUtils.getRangeEnd(filterId, params);
                }
            }

            if (filterStartDate != 0
                && filterEndDate != 0
            ) {
                // The shift clause uses inclusive bounds on start_date, unlike the strict bound in
                // the getData history queries.
                String shiftWhereClause = " where shift.start_date >= ? AND shift.start_date <= ? ";
                if (employerId > 0) {
                    shiftWhereClause += " AND shift.employer_id = ?";
                }
                if (employeeId > 0) {
                    shiftWhereClause += " AND shift.employee_id = ?";
                }

                // The standalone document clause filters on doc_date with the same inclusive
                // bounds and the same optional id filters.
                String epdDocWhereClause = " where epd_doc.doc_date >= ? AND epd_doc.doc_date <= ? ";
                if (employerId > 0) {
                    epdDocWhereClause += " AND epd_doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    epdDocWhereClause += " AND epd_doc.employee_id = ?";
                }

                // The union query holds two where clauses, so each argument array repeats the date
                // pair and ids once per clause, shift clause first. The three branches cover both
                // ids set, neither set, and employer only; employer 5, employee 0 gives start,
                // end, 5, start, end, 5.
                String[] args = null;

                if (employeeId > 0
                    && employerId > 0
                ) {
                    args = new String[] {
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate),
                        Long.toString(employerId),
                        Long.toString(employeeId),
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate),
                        Long.toString(employerId),
                        Long.toString(employeeId)
                    };
                }
                else if (employeeId == 0
                    && employerId == 0
                ) {
                    args = new String[] {
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate),
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate)
                    };
                }
                else if (employerId > 0
                    && employeeId == 0
                ) {
                    args = new String[] {
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate),
                        Long.toString(employerId),
                        Long.toString(filterStartDate),
                        Long.toString(filterEndDate),
                        Long.toString(employerId)
                    };
                }

                // Stays empty when the query fails or returns no rows, so a non-null range always
                // gives a non-null list.
                List<ShiftEpd> epds = new ArrayList<>();

                try {
                    // The inner shift query and the inner document query each group by extra pay
                    // and comment; the document side supplies 0 for hours and qty. The outer query
                    // then sums both sides per extra pay and comment and sorts by the extra pay's
                    // kind, kind period, calc method and name. An extra pay missing from
                    // extra_pays still appears, but with NULL sort keys.
                    String query = " select"
                        + " query.extra_pay_id as extra_pay_id, "
                        + " query.comment as comment, "
                        + " SUM(query.hours) as hours,"
                        + " SUM(query.qty) as qty,"
                        + " SUM(query.amount) as amount"
                        + " from "
                        + " (select"
                        + " epd.extra_pay_id as extra_pay_id, "
                        + " epd.comment as comment, "
                        + " SUM(epd.hours) as hours,"
                        + " SUM(epd.qty) as qty,"
                        + " SUM(epd.amount) as amount "
                        + " from shift_epd as epd "
                        + " left join shifts as shift on epd.shift_id = shift._id "
                        + shiftWhereClause
                        + " group by epd.extra_pay_id, epd.comment "
                        + " UNION ALL "
                        + " select"
                        + " epd_doc.extra_pay_id, "
                        + "  epd_doc.comment, "
                        + " 0, 0, SUM(epd_doc.amount) "
                        + " from epd_doc as epd_doc "
                        + epdDocWhereClause
                        + " group by epd_doc.extra_pay_id, epd_doc.comment) as query "
                        + " left join extra_pays on query.extra_pay_id = extra_pays._id "
                        + " group by query.extra_pay_id, query.comment "
                        + " order by"
                        + " extra_pays.kind ASC,"
                        + " extra_pays.kind_period ASC,"
                        + " extra_pays.calc_method ASC,"
                        + " extra_pays.name ASC "
                        + " ";

                    Cursor c = App.openDatabase().rawQuery(query, args);

                    if (c != null
                        && c.moveToFirst()
                    ) {
                        // Replaces the list made above with a fresh empty one before filling it.
                        epds = new ArrayList<>();

                        do {
                            long extraPayId = CursorUtils.getLongColumn(c, "extra_pay_id");
                            long hours = CursorUtils.getLongColumn(c, "hours");
                            float qty = CursorUtils.getFloatColumn(c, "qty");
                            long amount = CursorUtils.getLongColumn(c, "amount");
                            String comment = CursorUtils.getStringColumn(c, "comment");

                            // Each aggregated row becomes a ShiftEpd with ids of 0 and a null in
                            // the fifth argument; only extra pay id, hours, qty, amount and
                            // comment come from the query.
                            ShiftEpd epd = new ShiftEpd(
                                0L,
                                extraPayId,
                                hours,
                                qty,
                                null,
                                new Money(amount),
                                comment,
                                0L
                            );

                            // The full ExtraPay is looked up once per row, so a result with many
                            // rows makes that many table reads.
                            ExtraPayTable table = new ExtraPayTable();
                            ExtraPay extraPay = table.getById(extraPayId);
                            epd.setExtraPay(extraPay);

                            epds.add(epd);

                        } while (c.moveToNext());
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getEPDs", e);
                }

                // If an exception occurs mid-loop, the rows added before it are still returned.
                result = epds;
            }
        }

        return result;
    }


    /**
     * Returns reimbursable expense lines in the range, summed per expense and comment and ordered
     * by expense name. It returns null when params is null or a date bound is zero, and otherwise
     * a list that may be empty.
     */
    public List<ExpItem> getExpenses(Bundle params) {
        List<ExpItem> result = null;

        if (params != null) {
            long employerId = params.getLong("employerId");
            long employeeId = params.getLong("employeeId");

            // Same rule as getData: an employee filter needs an employer filter.
            if (employerId == 0) {
                employeeId = 0;
            }

            boolean updateBottomSheet = params.getBoolean("updateBottomSheet");
            long filterStartDate = params.getLong("startDate");
            long filterEndDate = params.getLong("endDate");

            // Same range logic as getData: the passed dates are kept when updateBottomSheet is
            // true.
            if (!updateBottomSheet) {
                int filterId = params.getInt("filter");

                // Filter 8 covers all dates: from 1970 up to 100 years ahead
                if (filterId == 8) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    filterStartDate = calendar.getTimeInMillis();

                    calendar = GregorianCalendar.getInstance();
                    calendar.add(Calendar.YEAR, 100);
                    filterEndDate = calendar.getTimeInMillis();
                }
                else {
                    filterStartDate = PeriodUtils.getRangeStart(filterId, params);
                    filterEndDate = PeriodUtils.getRangeEnd(filterId, params);
                }
            }

            if (filterStartDate != 0
                && filterEndDate != 0
            ) {
                // Dates are taken from the parent exp_doc and are inclusive. Only lines with a
                // true reim flag are included, which matches the expense part of the beginning
                // balance.
                String whereClause = " where doc.doc_date >= ? AND doc.doc_date <= ? AND exp.reim ";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                // The reim condition has no placeholder, so the standard buildArgs layout matches
                // this clause.
                String[] args = buildArgs(
                    employerId,
                    employeeId,
                    filterStartDate,
                    filterEndDate
                );

                List<ExpItem> expenses = new ArrayList<>();

                try {
                    String query = "select"
                        + " exp.expense_id as expense_id, "
                        + " exp.comment as comment, "
                        + " SUM(exp.qty) as qty,"
                        + " SUM(exp.amount) as amount "
                        + " from exp as exp "
                        + " left join exp_doc as doc on exp.exp_doc_id = doc._id "
                        + " left join expenses on exp.expense_id = expenses._id "
                        + whereClause
                        + " group by exp.expense_id, exp.comment "
                        + " order by"
                        + " expenses.name ASC "
                        + " ";

                    // The expenses join is used only for ordering by name. Each item's Expense
                    // object is loaded separately in the loop.
                    Cursor c = App.openDatabase().rawQuery(query, args);

                    if (c != null
                        && c.moveToFirst()
                    ) {
                        expenses = new ArrayList<>();

                        do {
                            long expenseId = CursorUtils.getLongColumn(c, "expense_id");
                            float qty = CursorUtils.getFloatColumn(c, "qty");
                            long amount = CursorUtils.getLongColumn(c, "amount");
                            String comment = CursorUtils.getStringColumn(c, "comment");

                            // Builds an ExpItem from the grouped row with ids of 0, true in the
                            // fourth position, an empty string in the eighth, and the summed qty
                            // and amount.
                            ExpItem item = new ExpItem(
                                0L,
                                0L,
                                expenseId,
                                true,
                                qty,
                                null,
                                new Money(amount),
                                "",
                                comment,
                                0L
                            );

                            ExpenseTable table = new ExpenseTable();
                            // One expense lookup per row.
                            item.setExpense(table.getById(expenseId));

                            expenses.add(item);

                        } while (c.moveToNext());
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getExpenses", e);
                }

                // Rows read before an exception are kept; otherwise the list is empty or complete.
                result = expenses;
            }
        }

        return result;
    }


    /**
     * Returns tax documents in the range, summed per tax and comment and ordered by tax name. Each
     * is wrapped in a TaxDoc with its Tax attached. It returns null when params is null or a date
     * bound is zero, and otherwise a list that may be empty.
     */
    public List<TaxDoc> getTaxes(Bundle params) {
        List<TaxDoc> result = null;

        if (params != null) {
            long employerId = params.getLong("employerId");
            long employeeId = params.getLong("employeeId");

            // Same rule as getData: an employee filter needs an employer filter.
            if (employerId == 0) {
                employeeId = 0;
            }

            boolean updateBottomSheet = params.getBoolean("updateBottomSheet");
            long filterStartDate = params.getLong("startDate");
            long filterEndDate = params.getLong("endDate");

            // Same range logic as getData: the passed dates are kept when updateBottomSheet is
            // true.
            if (!updateBottomSheet) {
                int filterId = params.getInt("filter");

                // Filter 8 covers all dates: from 1970 up to 100 years ahead
                if (filterId == 8) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.set(Calendar.YEAR, 1970);
                    calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    filterStartDate = calendar.getTimeInMillis();

                    calendar = GregorianCalendar.getInstance();
                    calendar.add(Calendar.YEAR, 100);
                    filterEndDate = calendar.getTimeInMillis();
                }
                else {
                    filterStartDate = PeriodUtils.getRangeStart(filterId, params);
                    filterEndDate = PeriodUtils.getRangeEnd(filterId, params);
                }
            }

            if (filterStartDate != 0
                && filterEndDate != 0
            ) {
                // Inclusive doc_date bounds, unlike the strict upper bound in getData's tax
                // history.
                String whereClause = " where doc.doc_date >= ? AND doc.doc_date <= ? ";
                if (employerId > 0) {
                    whereClause += " AND doc.employer_id = ?";
                }
                if (employeeId > 0) {
                    whereClause += " AND doc.employee_id = ?";
                }

                String[] args = buildArgs(
                    employerId,
                    employeeId,
                    filterStartDate,
                    filterEndDate
                );

                List<TaxDoc> docs = new ArrayList<>();

                try {
                    // The taxes join supplies only the sort key. Rows whose tax no longer exists
                    // in taxes still appear, with a NULL sort key.
                    String query = "select"
                        + " doc.tax_id as tax_id, "
                        + " doc.comment as comment, "
                        + " SUM(doc.amount) as amount "
                        + " from tax_doc as doc "
                        + " left join taxes on doc.tax_id = taxes._id "
                        + whereClause
                        + " group by doc.tax_id, doc.comment "
                        + " order by"
                        + " taxes.name ASC "
                        + " ";

                    Cursor c = App.openDatabase().rawQuery(query, args);

                    if (c != null
                        && c.moveToFirst()
                    ) {
                        docs = new ArrayList<>();

                        do {
                            long taxId = CursorUtils.getLongColumn(c, "tax_id");
                            long amount = CursorUtils.getLongColumn(c, "amount");
                            String comment = CursorUtils.getStringColumn(c, "comment");

                            TaxTable taxTable = new TaxTable();
                            // The Tax is looked up per row before the TaxDoc is built so it can be
                            // attached with setDetails below.
                            Tax tax = taxTable.getTax(taxId);

                            // Ids are 0 because each row is an aggregate over many documents
                            // rather than one stored document.
                            TaxDoc doc = new TaxDoc(
                                0L,
                                0L,
                                0L,
                                taxId,
                                new Money(amount),
                                comment,
                                0L
                            );
                            // Attaches the looked-up Tax; the two text details are set to empty
                            // strings.
                            doc.setDetails("", "", tax);

                            docs.add(doc);

                        } while (c.moveToNext());
                    }

                    if (c != null) {
                        c.close();
                    }
                }
                catch (Exception e) {
                    TimesheetUtils.logErrorEvent("DashboardQueries.getTaxes", e);
                }

                // Rows read before an exception are kept; otherwise the list is empty or complete.
                result = docs;
            }
        }

        return result;
    }

    // endregion
}
