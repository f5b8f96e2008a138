/*
 * Stores expense items in the exp table, each linked to an expense document by exp_doc_id and to
 * an Expense by expense_id, and reads them back per document in date order. The single-item add,
 * delete and update send an "updateTotals" broadcast after a write that does not throw, and
 * getTotals supplies per-document sums to ExpDocTable. Deleting by employer cascades: the
 * employer's exp_doc ids are read, each id schedules deleteForExpDoc, which removes the items'
 * attachment files through AttachmentTable and then the item rows. fillAmounts derives rate and
 * amount from an Expense into a Bundle.
 */
package com.nortaria.timesheet.tables;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils.CursorUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;
import com.nortaria.timesheet.nortaria.a.AsyncRunner;
import com.nortaria.timesheet.nortaria.a.AttachmentTable;
import com.nortaria.timesheet.nortaria.a.Task;

import java.util.ArrayList;
import java.util.List;

public class ExpTable extends AsyncRunner<ExpItem> {

    public void deleteAsync(final ExpItem item, final Loader callback) {
        class DeleteTask implements Task {
            private ExpItem expItem;

            public DeleteTask(ExpItem expItem) {
                this.expItem = expItem;
            }

            @Override
            public void run() {
                delete(expItem);
            }
        }
        execute(new DeleteTask(item), callback, true);
    }

    /**
     * Removes one item by _id, then broadcasts "updateTotals"; the broadcast is skipped when the
     * delete throws.
     */
    public void delete(ExpItem expItem) {
        try {
            App.openDatabase().delete("exp", " _id=? ", new String[]{Long.toString(expItem.getId())});
            App.getInstance().sendBroadcast(new Intent("updateTotals"));

        } catch (Exception exc) {
            TimesheetUtils.logErrorEvent("ExpTable.delete", exc);
        }
    }

    public void deleteForEmployer(final long employerId, final Loader callback) {
        class DeleteEmployerTask implements Task {
            private long employerId;

            public DeleteEmployerTask(long employerId) {
                this.employerId = employerId;
            }

            @Override
            public void run() {
                try {
                    // Only document ids are read here; deleteForExpDoc is called once per document
                    // with the same callback, and each call schedules its own task.
                    Cursor c = App.openDatabase().rawQuery("select _id as expDocId " +
                                "from exp_doc " +
                                " where employer_id = ? ",
                        new String[] { Long.toString(employerId) });
                    if ( c != null && c.moveToFirst() ) {
                        do {
                            long expDocId = CursorUtils.getLongColumn(c, "expDocId");
                            deleteForExpDoc(expDocId, callback);
                        } while ( c.moveToNext() );
                    }
                    if ( c != null ) {
                        c.close();
                    }
                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpTable.deleteForEmployer", exc);
                }
            }
        }
        execute(new DeleteEmployerTask(employerId), callback, false);
    }

    public void deleteForExpDoc(final long expDocId, final Loader callback) {
        class DeleteExpDocTask implements Task {
            private long expDocId;

            public DeleteExpDocTask(long expDocId) {
                this.expDocId = expDocId;
            }

            @Override
            public void run() {
                try {
                    // Item ids are read before the delete below, because attachment files are
                    // looked up by the ItemSource.ExpenseA ordinal and the item id, which can no
                    // longer be read once the rows are gone.
                    Cursor c = App.openDatabase().rawQuery("select * from exp where exp_doc_id = ? ",
                            new String[] { Long.toString(expDocId) });
                    if ( c != null && c.moveToFirst() ) {
                        do {
                            long id = CursorUtils.getLongColumn(c, "_id");
                            AttachmentTable.deleteFiles(Attachment.ItemSource.ExpenseA.ordinal(),id, callback);
                        } while ( c.moveToNext() );
                    }
                    if ( c != null ) {
                        c.close();
                    }
                    // One statement removes every item of the document; no "updateTotals"
                    // broadcast follows here, unlike the single-item delete.
                    App.openDatabase().delete("exp", " exp_doc_id=? ", new String[]{Long.toString(expDocId)});
                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpTable.deleteForExpDoc", exc);
                }
            }
        }
        execute(new DeleteExpDocTask(expDocId), callback, false);

    }

    /**
     * Queues add(item); the new row id is not passed on.
     */
    public void addAsync(final ExpItem expenseItem, final Loader callback) {
        class AddTask implements Task {
            private ExpItem item;

            public AddTask(ExpItem item) {
                this.item = item;
            }

            @Override
            public void run() {
                add(item);
            }
        }
        execute(new AddTask(expenseItem), callback, true);
    }

    /**
     * Inserts an item and returns the insert call's result, or 0 when it throws; the broadcast is
     * sent only when the insert did not throw. A null rate or amount is left out of the values, so
     * that column takes the table's default.
     */
    public long add(ExpItem item) {
        ContentValues cv = new ContentValues();
        cv.put("exp_doc_id", item.getExpDocId());
        cv.put("doc_date", item.getDocDate());
        cv.put("expense_id", item.getExpenseId());
        // reim is stored as a Boolean and read back by readExpense through getBooleanColumn.
        cv.put("reim", item.isReimbursable());
        cv.put("qty", item.getQty());
        if ( item.getRate() != null ) {
            cv.put("rate", item.getRate().getValue());
        }
        if ( item.getAmount() != null ) {
            cv.put("amount", item.getAmount().getValue());
        }
        cv.put("comment", item.getComment());
        cv.put("merchant", item.getMerchant());
        long result = 0;
        try {
            result = App.openDatabase().insert("exp", null, cv);
            App.getInstance().sendBroadcast(new Intent("updateTotals"));
        } catch ( Exception exc) {
            TimesheetUtils.logErrorEvent("ExpTable.add", exc);
        }
        return result;
    }

    public String describe(long itemId) {
        return null;
    }

    /**
     * Returns the items of the filter's expDocId ordered by date, then expense_id, or null when
     * the filter is null, no row matches or the query fails. A missing expDocId reads as 0 from
     * the Bundle and is queried as such.
     */
    public List<ExpItem> getAllRecords(Bundle filter) {
        List<ExpItem> list = null;
        if ( filter != null ) {
            long expDocId = filter.getLong("expDocId");
            Cursor c = null;
            try {
                c = App.openDatabase().rawQuery("select exp._id as _id, " +
                                "exp.exp_doc_id as exp_doc_id, " +
                                "exp.expense_id as expense_id,  " +
                                "exp.doc_date as doc_date," +
                                "exp.qty as qty, " +
                                "exp.rate as rate, " +
                                "exp.amount as amount, " +
                                "exp.comment as comment, " +
                                "exp.reim as reim,  " +
                                "exp.merchant as merchant  " +
                                "from exp as exp " +
                                " where exp.exp_doc_id = ? " +
                                " order by exp.doc_date ASC, exp.expense_id ASC ", new String[]{
                                Long.toString(expDocId)
                        });
                // The list exists only after a first row, so a document without items yields null.
                if ( c != null && c.moveToFirst() ) {
                    list = new ArrayList<>();
                    do {
                        ExpItem item = readExpense(c);
                        list.add(item);
                    } while (c.moveToNext());
                }

                if ( c != null ) {
                    c.close();
                }
            } catch (Exception exc) {
                TimesheetUtils.logErrorEvent("ExpTable.getAllRecords", exc);
            }
        }
        return list;
    }

    /**
     * Looks up one item by _id; select * returns the table's own column names, which are the names
     * readExpense asks for. Returns null when no row matches or the query fails.
     */
    public ExpItem getRecord(long itemId) {
        Cursor c = null;
        ExpItem result = null;
        try {
            c = App.openDatabase().rawQuery("select * from exp " +
                            "where _id = ?",
                    new String[] { Long.toString(itemId)});
            if ( c != null && c.getCount() > 0 )  {
                c.moveToFirst();
                result = readExpense(c);
            } else {
                result = null;
            }
            if ( c != null ) {
                c.close();
            }
        } catch (Exception exc) {
            TimesheetUtils.logErrorEvent("ExpTable.getRecord", exc);
        }
        return result;
    }

    /**
     * Maps the current row to an ExpItem, wrapping the stored long rate and amount in Money, then
     * loads its Expense through ExpenseTable.getById, one extra lookup per row.
     */
    private ExpItem readExpense(Cursor c) {
        long id = CursorUtils.getLongColumn(c, "_id");
        long exp_doc_id = CursorUtils.getLongColumn(c, "exp_doc_id");
        long expense_id = CursorUtils.getLongColumn(c, "expense_id");
        long docDate = CursorUtils.getLongColumn(c, "doc_date");
        boolean reim = CursorUtils.getBooleanColumn(c, "reim");
        float qty = CursorUtils.getFloatColumn(c, "qty");
        Money rate = new Money(CursorUtils.getLongColumn(c, "rate"));
        Money amount = new Money(CursorUtils.getLongColumn(c, "amount"));
        String comment = CursorUtils.getStringColumn(c, "comment");
        String merchant = CursorUtils.getStringColumn(c, "merchant");
        ExpItem item = new ExpItem(exp_doc_id,
                docDate,
                expense_id,
                reim,
                qty,
                rate,
                amount,
                merchant,
                comment,
                id);
        ExpenseTable expTable = new ExpenseTable();
        item.setExpense(expTable.getById(expense_id));
        return item;
    }

    // Fixed-price expenses store the price as amount and no rate; others multiply the rate by qty
    public void fillAmounts(Expense expense, Bundle data) {
        // A null expense leaves data unchanged. A fixed expense with value 2500 gives amount 2500
        // and rate 0. Otherwise the expense value becomes the rate, and amount is Money.multiply
        // of that rate by the Bundle's qty, which reads as 0 when missing.
        if (expense != null) {
            if ( expense.getCalcMethod() == Expense.TYPE_FIXED ) {
                long ammount = expense.getValueLong();
                data.putLong("amount", ammount);
                data.putLong("rate", 0);
            } else {
                float qty = data.getFloat("qty");
                long rate2 = expense.getValueLong();
                Money money = new Money(rate2);
                long amount2 = money.multiply(qty*1f);
                data.putLong("amount", amount2);
                data.putLong("rate", rate2);
            }
        }
    }

    /**
     * Rewrites every column of the row matched by _id, except rate and amount when they are null,
     * then broadcasts "updateTotals".
     */
    public void updateAsync(final ExpItem item, final Loader callback) {
        // The values are built inside run from the item's getters, so they reflect the item's
        // state when the task runs, not when it was queued.
        class UpdateTotalsTask implements Task {
            private ExpItem item;

            public UpdateTotalsTask(ExpItem item) {
                this.item = item;
            }

            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("exp_doc_id", item.getExpDocId());
                cv.put("doc_date", item.getDocDate());
                cv.put("expense_id", item.getExpenseId());
                cv.put("reim", item.isReimbursable());
                cv.put("qty", item.getQty());
                if ( item.getRate() != null ) {
                    cv.put("rate", item.getRate().getValue());
                }
                if ( item.getAmount() != null ) {
                    cv.put("amount", item.getAmount().getValue());
                }
                cv.put("comment", item.getComment());
                cv.put("merchant", item.getMerchant());
                try {
                    // The broadcast follows any update that does not throw, including one where no
                    // row has the given _id.
                    App.openDatabase().update("exp", cv, " _id=? ", new String[]{Long.toString(item.getId())});
                    App.getInstance().sendBroadcast(new Intent("updateTotals"));
                } catch (Exception exc) {
                    TimesheetUtils.logErrorEvent("ExpTable.update", exc);
                }
            }
        }
        execute(new UpdateTotalsTask(item), callback, true);
    }

    // Sums all amounts of the document and, separately, the reimbursable ones
    public Bundle getTotals(long expDocId) {
        // Both sums start at zero and are always put in the Bundle, so a document with no items,
        // or a failed query, gives 0 for totalAmount and reimAmount. For items of 1000
        // reimbursable and 500 not, totalAmount is 1500 and reimAmount 1000;
        // ExpDocTable.readExpDoc reads these two keys.
        Bundle b = new Bundle();
        long totalAmount = 0;
        long reimAmount = 0;
        try {
            Cursor c = App.openDatabase().rawQuery("select exp.amount as amount, " +
                            "exp.reim as reim  " +
                            "from exp as exp " +
                            " where exp.exp_doc_id = ? ",
                    new String[] { Long.toString(expDocId) });
            if (c != null && c.moveToFirst()) {
                do {
                    long amount = CursorUtils.getLongColumn(c, "amount");
                    boolean reim = CursorUtils.getBooleanColumn(c, "reim");
                    totalAmount += amount;
                    if (reim) {
                        reimAmount += amount;
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
        } catch ( Exception exc ) {
            TimesheetUtils.logErrorEvent("ExpTable.getTotals", exc);
        }
        b.putLong("totalAmount", totalAmount);
        b.putLong("reimAmount", reimAmount);
        return b;
    }
}
