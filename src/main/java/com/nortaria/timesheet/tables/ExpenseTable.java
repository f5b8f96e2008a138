/*
 * Maps rows of the expenses table to Expense objects and back, using SQL on the database returned
 * by App.openDatabase(). Reads run on the calling thread: getById and listAll position a cursor
 * and pass it to cursorToExpense, which also fetches the row's ECat and unit name. insert writes
 * synchronously, while insertAsync, updateAsync and both delete methods wrap their work in local
 * Task classes and hand them, with a Loader, to the inherited AsyncRunner.execute. Each database
 * call catches its exceptions and logs them through TimesheetUtils.logErrorEvent instead of
 * throwing to the caller.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.munits.MUnit;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class ExpenseTable extends AsyncRunner<Expense> {

    // Columns
    public static final String EXPENSES = "expenses";
    /**
     * The row key: getById, deleteAsync and updateAsync all select on it, and cursorToExpense
     * reads it as the Expense id.
     */
    public static final String ENTITY_ID = "_id";
    public static final String FLD_NAME = "name";
    /**
     * The column names below are used both when reading rows in cursorToExpense and when writing
     * them in insert and updateAsync, so a rename has to stay consistent across all three.
     */
    private static final String FLD_EMPLOYER_ID = "employer_id";
    private static final String FLD_ECAT_ID = "ecat_id";
    private static final String FLD_CALC_METHOD = "calc_method";
    private static final String FLD_VALUE = "value_long";
    private static final String FLD_UNIT_ID = "m_unit_id";

    /**
     * Builds one Expense from the row the cursor already points at, so callers must call
     * moveToFirst or moveToNext first. Columns are looked up by name, so the column order of
     * "select *" does not matter. Each row also costs one ECatTable.get and one
     * MUnitTable.getRecord call; a listAll over 20 rows makes 20 of each.
     */
    private Expense cursorToExpense(Cursor cursor) {
        long entityId = TimesheetUtils.CursorUtils.getLongColumn(cursor, ENTITY_ID);
        String name = TimesheetUtils.CursorUtils.getStringColumn(cursor, FLD_NAME);
        long employerId = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_EMPLOYER_ID);
        long ecatId = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_ECAT_ID);
        int calcMethod = TimesheetUtils.CursorUtils.getIntColumn(cursor, FLD_CALC_METHOD);
        long value = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_VALUE);
        long unitId = TimesheetUtils.CursorUtils.getLongColumn(cursor, FLD_UNIT_ID);

        ECat ecat = new ECatTable().get(ecatId);
        Expense expense = new Expense(employerId, name, ecatId, calcMethod, value, unitId,
                entityId);

        // munit name
        MUnitTable mUnitTable = new MUnitTable();

        final MUnit unit = mUnitTable.getRecord(unitId);
        if (unit != null) {
            expense.setUnitName(unit.getName(), ecat);
        } else {
            expense.setUnitName("", ecat);
        }
        return expense;
    }


    /**
     * Writes a new row synchronously from the six data fields; _id is not put, leaving the key to
     * the database. Returns what the database insert returns, or 0 when an exception was caught
     * and logged. insertAsync reuses this method.
     */
    public long insert(Expense expense) {
        long r = 0;
        ContentValues vAdd;

        vAdd = new ContentValues();
        vAdd.put(FLD_NAME, expense.getName());
        vAdd.put(FLD_EMPLOYER_ID, expense.getEmployerId());
        vAdd.put(FLD_ECAT_ID, expense.getEcatId());
        vAdd.put(FLD_CALC_METHOD, expense.getCalcMethod());
        vAdd.put(FLD_VALUE, expense.getValueLong());
        vAdd.put(FLD_UNIT_ID, expense.getMUnitId());

        try {
            r = App.openDatabase().insert(EXPENSES, null, vAdd);
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpenseTable" + ".add", e);
        }
        return r;
    }

    // Lists the kinds of records that still refer to the expense; null if there are none.
    public String describeDependents(long id) {
        String result = null;
        try {
            // "group by name" collapses any number of referencing exp rows into a single "expDoc"
            // row, so the loop sees that label at most once.
            Cursor cursor = App.openDatabase().
                    rawQuery(" select \"expDoc\" as name from exp where expense_id = ? group by name ",
                            new String[]{Long.toString(id)});

            if ((cursor != null) && (cursor.moveToFirst())) {
                // The result starts with one line separator, and each kind found adds another
                // separator plus its localized label. With three referencing exp rows the result
                // is a separator, a second separator, then the R.string.expenses text.
                result = System.getProperty("line.separator");
                do {
                    String itemName = TimesheetUtils.CursorUtils.getStringColumn(cursor, "name");
                    if (itemName.equals("expDoc")) {
                        result += System.getProperty("line.separator") +
                                App.getInstance().getString(R.string.expenses);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpenseTable.checkForDelete", e);
        }
        return result;
    }


    /**
     * Expenses of the employer given by the "employerId" long in arguments, sorted by category id,
     * then calculation method, then name. Returns null when arguments is null, when no row
     * matches, or when an exception is caught, never an empty list. A missing "employerId" key
     * reads as 0 through Bundle.getLong.
     */
    public List<Expense> listAll(final Bundle arguments) {

        Cursor cursor;
        List<Expense> list = null;

        if (arguments != null) {
            long employerId = arguments.getLong("employerId");


            try {
                cursor = App.openDatabase().rawQuery("select * from " + EXPENSES + " where " + FLD_EMPLOYER_ID + " = ? " +
                                " order by " + FLD_ECAT_ID + " ASC, " + FLD_CALC_METHOD + " ASC, " +
                                FLD_NAME + " ASC ",
                        new String[]{Long.toString(employerId)});

                if (cursor != null && cursor.moveToFirst()) {
                    list = new ArrayList<Expense>();
                    do {
                        list.add(cursorToExpense(cursor));
                    } while (cursor.moveToNext());
                }
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ExpenseTable.getAllRecords", e);
            }
        }
        return list;
    }

    /**
     * Queues removal of every expense row with this employer_id. The id is copied into the local
     * Task, so run() uses the value given at this call. This method passes false as the last
     * execute argument; the other async methods here pass true.
     */
    public void deleteForEmployer(long employerId,
                                 android.support.v4.content.Loader exection) {
        class ExpenseDeleteForEmployerAction implements Task {
            private long employerId;

            public ExpenseDeleteForEmployerAction(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().
                            delete(EXPENSES, " " + FLD_EMPLOYER_ID + "=? ",
                                    new String[]{Long.toString(employerId)});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExpenseTable.deleteForEmployer", e);
                }
            }
        };

        super.execute(new ExpenseDeleteForEmployerAction(employerId), exection,
                false);
    }


    public void deleteAsync(Expense expense,
                            android.support.v4.content.Loader exection) {
        // The id is read from the Expense inside run(), when the task executes rather than when it
        // is queued.
        class ExpenseDeleteAction implements Task {
            private Expense expense;

            public ExpenseDeleteAction(Expense expense) {
                this.expense = expense;
            }

            @Override
            public void run() {
                try {
                    App.openDatabase().
                            delete(EXPENSES, " " + ENTITY_ID + "=? ",
                                    new String[]{Long.toString(expense.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExpenseTable.delete_async", e);
                }
            }
        }
        ;

        super.execute(new ExpenseDeleteAction(expense), exection,
                true);
    }


    /**
     * Returns the expense with this _id, or null when no row matches or an exception was caught
     * and logged. getCount is checked before moveToFirst, so an empty result never reaches
     * cursorToExpense.
     */
    public Expense getById(long idExpense) {
        Expense expense = null;
        Cursor cursor;
        try {
            cursor = App.openDatabase().rawQuery("select * from " + EXPENSES + " where " + ENTITY_ID + " = ?",
                    new String[]{Long.toString(idExpense)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                expense = cursorToExpense(cursor);
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception e) {
            TimesheetUtils.logErrorEvent("ExpenseTable" + ".getRecord", e);
        }
        return expense;
    }


    /**
     * Queues insert(expense). The row id that insert returns is dropped, so a caller that needs it
     * must call insert directly.
     */
    public void insertAsync(Expense expense,
                            android.support.v4.content.Loader completion) {

        class ExpenseInsertAction implements Task {
            private Expense expense;

            public ExpenseInsertAction(Expense expense) {
                this.expense = expense;
            }

            @Override
            public void run() {
                insert(expense);
            }
        }

        super.execute(new ExpenseInsertAction(expense), completion, true);
    }


    /**
     * Queues an update of the row keyed by expense.getId(). All six data columns are rewritten
     * from the Expense, not only changed ones, and the values are read inside run(), so the object
     * must hold every current value when the task executes.
     */
    public void updateAsync(Expense expense,
                            android.support.v4.content.Loader exection) {
        class ExpenseUpdateAction implements Task {
            private Expense expense;

            public ExpenseUpdateAction(Expense expense) {
                this.expense = expense;
            }

            @Override
            public void run() {
                ContentValues vUpdate;
                vUpdate = new ContentValues();
                vUpdate.put(FLD_NAME, expense.getName());
                vUpdate.put(FLD_EMPLOYER_ID, expense.getEmployerId());
                vUpdate.put(FLD_ECAT_ID, expense.getEcatId());
                vUpdate.put(FLD_CALC_METHOD, expense.getCalcMethod());
                vUpdate.put(FLD_VALUE, expense.getValueLong());
                vUpdate.put(FLD_UNIT_ID, expense.getMUnitId());

                try {
                    App.openDatabase().
                            update(EXPENSES, vUpdate, " " + ENTITY_ID + "=? ",
                                    new String[]{Long.toString(expense.getId())});
                } catch (Exception e) {
                    TimesheetUtils.logErrorEvent("ExpenseTable.update", e);
                }
            }
        }

        super.execute(new ExpenseUpdateAction(expense),
                exection, true);
    }
}
