/*
 * Builds the rows of the expense report from the database, using the period and filter options
 * carried in a Bundle. loadRecords first resolves the date range and queries the employers that
 * have documents in it. For each employer it runs a summing query per expense and, when the
 * employee breakdown is on, a summing query per employee for each expense. Rows come back in
 * display order, with a level in the last constructor argument: 1 for an employer heading, 2 for
 * an expense under it and 3 for an employee under that expense. Each argument builder must produce
 * its values in the same order as the '?' placeholders of the filter string it is paired with.
 */
package com.nortaria.timesheet.reports.expenses;

import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.reports.ReportParams;
import com.nortaria.timesheet.reports.ReportRow;
import com.nortaria.timesheet.tables.ExpenseTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ExpenseReportBuilder {

    // Arguments in placeholder order: the two dates, then the optional employer and employee ids
    private String[] buildQueryArgs(long employerId, long employeeId, long startDate, long endDate){
        // Starts at two for the dates and adds one per id above zero; with employer 5 and employee
        // 7 the result is {start, end, "5", "7"}.
        int rank = 2;
        if (employerId > 0)
            rank ++;
        if (employeeId > 0)
            rank ++;
        String[] queryArgs = new String[rank];
        queryArgs[0] = Long.toString(startDate);
        queryArgs[1] = Long.toString(endDate);
        if (rank > 2)
            queryArgs[2] = Long.toString(employerId);
        if (rank > 3)
            queryArgs[3] = Long.toString(employeeId);
        return queryArgs;
    }

    /**
     * Pairs with expEmployeeFilter: the dates, the employer and the expense id are always present,
     * and the employee id is appended only when it is above zero, matching the optional clause
     * added to that filter.
     */
    private String[] buildEmployeeQueryArgs(long employerId, long employeeId, long startDate, long endDate, long expenseId){
        int rank = 4;
        if (employeeId > 0)
            rank ++;
        String[] queryArgs = new String[rank];
        queryArgs[0] = Long.toString(startDate);
        queryArgs[1] = Long.toString(endDate);
        queryArgs[2] = Long.toString(employerId);
        queryArgs[3] = Long.toString(expenseId);
        if (rank > 4)
            queryArgs[4] = Long.toString(employeeId);
        return queryArgs;
    }

    /**
     * Returns null when either end of the range resolves to zero or the employer query yields no
     * row. If a query throws, the error is logged and whatever rows were built before it are
     * returned.
     */
    public List<ReportRow> loadRecords(Bundle args){
        ReportParams params = new ReportParams();
        params.setBundle(args);
        long employerId = params.getLong("employerId");
        long employeeId = params.getLong("employeeId");
        long startDate = args.getLong("startDate");
        long endDate = args.getLong("endDate");
        int period = args.getInt("filter");

        if (period == 8){ // all
            Calendar c = GregorianCalendar.getInstance();

            c.set(Calendar.YEAR, 1970);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);
            startDate = c.getTimeInMillis();
            c = GregorianCalendar.getInstance();
            c.add(Calendar.YEAR, 100);
            endDate = c.getTimeInMillis();
        } else {
            // Both branches overwrite the startDate and endDate read from the bundle above, so
            // those values reach the queries only through PeriodUtils.
            startDate = PeriodUtils.getRangeStart(period, args);
            endDate = PeriodUtils.getRangeEnd(period, args);
        }
        if (startDate != 0 && endDate != 0) {
            String genFilter = "";
            // With reimValue 20, the expense and employee sums count only lines with exp.reim=1;
            // any other value counts every line. The clause has no placeholder, so argument counts
            // are unchanged.
            if (params.getInt("reimValue") == 20){
                genFilter = " AND exp.reim=1 ";
            }
            // Filter for the employer query. The dates are always bound, and the employer and
            // employee clauses are appended in the same order in which buildQueryArgs appends
            // their ids.
            String genEF = " where doc." + "doc_date" + ">=?"+
                    " AND doc." + "doc_date" +"<=?";
            if (employerId > 0) {
                genEF += " AND doc." + "employer_id" + " = ?";
            }
            if (employeeId > 0)
                genEF += " AND doc." + "employee_id" + " = ?";


            String[] queryArgs = buildQueryArgs(employerId, employeeId, startDate, endDate);
            // Always carries an employer placeholder because it is run once per employer row, with
            // that row's id passed to buildQueryArgs.
            String expFilter = " where doc." + "doc_date" + ">=?"+
                    " AND doc." + "doc_date" +"<=?"
                    + " AND doc." + "employer_id" + " = ? "
                    + genFilter;
            if (employeeId > 0)
                expFilter += " AND doc.employee_id = ? ";
            String expEmployeeFilter = " where doc." + "doc_date" + ">=?"+
                    " AND doc." + "doc_date" +"<=?"
                    + " AND doc." + "employer_id" + " = ? AND exp.expense_id=? "
                    + genFilter;
            if (employeeId > 0){
                expEmployeeFilter += " AND doc.employee_id = ?";
            }


            // Stays null until the employer cursor yields a first row, which is what lets callers
            // tell "nothing found" from an empty report.
            List<ReportRow> result = null;
            try {
                // One row per employer that has documents in the range; the left join keeps a
                // document even when no employer record matches, so the name may be missing.
                Cursor cursor = App.openDatabase().rawQuery("select doc." + "employer_id" +" as " + "employer_id" + ", "
                        + "employers" + ".name as " + "employer_name" +" " +
                        " from " + "exp_doc" +" as doc " +
                        " " + "left join " + "employers" + " on doc." + "employer_id" +
                        " = " + "employers" + "._id " +
                        genEF +
                        " " +
                        " group by doc." + "employer_id" + " ", queryArgs);

                // Built once and rerun for every employer with fresh arguments; it sums qty and
                // amount over all expense lines of the matching documents, grouped by expense.
                String perExpenseSelect = "select exp." + "expense_id" +" as " + "expense_id" + ", "
                        + "expenses" + ".name as " + "expense_name" + ",  "+
                        " SUM(exp." + "qty" +") as " + "qty"  + ", " +
                        " SUM(exp." + "amount" +") as " + "amount" + " "
                        + " from " + "exp_doc" + " as doc " +
                        " " + "left join " + "exp" + " on doc." + "_id" +
                        " = " + "exp" + "." + "exp_doc_id" + "" + "" +

                        " " + "left join " + "expenses" + " on exp." + "expense_id" +
                        " = " + "expenses" + "._id " +

                        expFilter +

                        " group by  " +
                        "exp." + "expense_id" +
                        " " ;
                // Sums one expense's lines per employee; the employee name is reached through
                // employees_a, whose employee_id points into employees.
                String perEmployeeSelect = "select doc." + "employee_id" +" as " + "employee_id" + ", "
                        + "employees" + ".name as " + "employee_name" + ",  "+
                        " SUM(exp." + "qty" +") as " + "qty"  + ", " +
                        " SUM(exp." + "amount" +") as " + "amount" + " "
                        + " from " + "exp_doc" + " as doc " +
                        " " + "left join " + "employees_a" + "  " +
                        " on doc." + "employee_id" +
                        " = " + "employees_a" + "." + "_id" + "" +
                        " " + "left join " + "employees" + " on employees_a.employee_id = employees._id " +
                        " " + "left join " + "exp" + " on doc." + "_id" +
                        " = " + "exp" + "." + "exp_doc_id" + "" + "" +

                        expEmployeeFilter +

                        " group by  " +
                        "doc." + "employee_id" +
                        " " ;
                if (cursor != null && cursor.moveToFirst()) {
                    result = new ArrayList<>();
                    do {
                        long agentId = TimesheetUtils.CursorUtils.getLongColumn(cursor, "employer_id");
                        String agentName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "employer_name");
                        // Heading row whose amount is filled in only after its expenses are
                        // summed. It is added to the result only when the first expense row
                        // arrives, so an employer with no expense lines produces no rows.
                        ReportRow row = new ReportRow(agentName, 0, null, 0, "", 1);

                        boolean isFirst = true;
                        // Rebinds the arguments with this employer's id, replacing the array used
                        // for the employer query.
                        queryArgs = buildQueryArgs(agentId, employeeId, startDate, endDate);

                        Cursor expCursor = App.openDatabase().rawQuery(perExpenseSelect, queryArgs);

                        if (expCursor != null && expCursor.moveToFirst()) {
                            long localSum = 0;
                            do {
                                long expenseId = TimesheetUtils.CursorUtils.getLongColumn(expCursor, "expense_id");
                                String expenseName = TimesheetUtils.CursorUtils.getStringColumn(expCursor, "expense_name");
                                long amount = TimesheetUtils.CursorUtils.getLongColumn(expCursor, "amount");
                                float qty = TimesheetUtils.CursorUtils.getFloatColumn(expCursor, "qty");
                                String comment = "";
                                // One extra lookup per expense row, used to take the expense's
                                // unit; the unit goes into the comment slot and stays empty when
                                // the lookup finds nothing.
                                Expense rec = new ExpenseTable().getById(expenseId);
                                if (rec != null)
                                    comment = rec.getUnit();

                                if (isFirst) {
                                    result.add(row);
                                    isFirst = false;
                                }
                                // For two expenses of 300 and 200 this adds two level-2 rows, and
                                // localSum reaches 500 for the heading.
                                result.add(new ReportRow(expenseName, 0, new Money(amount), qty, comment, 2));
                                localSum += amount;
                                // A value of 20 turns on the breakdown, so the employee rows
                                // (level 3) follow their expense row directly in the list.
                                if (params.getInt("showEmployeesValue") == 20) {
                                    queryArgs = buildEmployeeQueryArgs(agentId, employeeId, startDate, endDate, expenseId);
                                    Cursor empCursor = App.openDatabase().rawQuery(perEmployeeSelect, queryArgs);
                                    if (empCursor != null && empCursor.moveToFirst()) {
                                        do {
                                            String empName = TimesheetUtils.CursorUtils.getStringColumn(empCursor, "employee_name");
                                            long empAmount = TimesheetUtils.CursorUtils.getLongColumn(empCursor, "amount");
                                            // Quantity is passed as 0, which makes the adapter
                                            // hide the quantity field for employee rows.
                                            result.add(new ReportRow(empName, 0, new Money(empAmount), 0,
                                                    "", 3));
                                        } while (empCursor.moveToNext());
                                    }
                                    if (empCursor != null)
                                        empCursor.close();
                                }

                            } while (expCursor.moveToNext());
                            // Set after the loop; the heading object is already in the list, so it
                            // shows the final sum without being re-added.
                            row.setAmount(new Money(localSum));
                        }

                        if (expCursor != null)
                            expCursor.close();
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ReportExpensesTable.getAllRecords", e);

            }

            return result;
        } else
            return null;
    }

}
