/*
 * Drives the payout editor from the work log's floating menu and checks the results through
 * PayoutTable. It covers adding, editing and deleting payouts, the required employee field, and
 * the trial gate on saving.
 */
package com.nortaria.timesheet.payout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.WorkLogCase;
import com.nortaria.timesheet.tables.PayoutTable;

import org.junit.Test;

import java.util.List;

/** Payouts from the work log. */
public class PayoutTest extends WorkLogCase {

    /**
     * Each call adds one payout; its comment later identifies its row in the list.
     */
    private void add(String amount, String comment) {
        PayoutActivity editor = fabItem(R.id.fab_sheet_item_payout, PayoutActivity.class, 18);
        type(editor, R.id.amount_edit, amount);
        type(editor, R.id.comment_edit, comment);
        save(editor);
    }

    @Test
    public void payout() {
        openWorkLog(false);
        add("50", "cash");
        add("20.25", "bank");
        assertEquals(2, new PayoutTable().getAllRecords(all()).size());
        // Rows are found by their text, which is the payout label joined with the comment.
        PayoutActivity editor = tapRow(row(main.getString(R.string.payout) + ", bank"), PayoutActivity.class, 19);
        type(editor, R.id.amount_edit, "21");
        save(editor);
        deleteRow(row(main.getString(R.string.payout) + ", cash"));
        List<PayoutItem> payouts = new PayoutTable().getAllRecords(all());
        assertEquals(1, payouts.size());
        assertEquals("Ann", payouts.get(0).getEmployeeName());
        // Amounts are stored in cents, so the edited "21" becomes 2100.
        assertEquals(2100, payouts.get(0).getAmount().getValue());
        assertEquals("bank", payouts.get(0).getComment());
    }

    @Test
    public void emptyEmployee() {
        openWorkLog(false);
        PayoutActivity editor = fabItem(R.id.fab_sheet_item_payout, PayoutActivity.class, 18);
        // After Acme is picked as employer and the employee is left empty, saving is refused with
        // a fill-field toast naming the employee.
        pick(editor, R.id.employer_arrow, "Acme");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.employee), toast());
    }

    /** Unpaid, with two employees: an editor opened in the trial stores nothing once the trial has ended. */
    @Test
    public void freeLimitGate() {
        openWorkLog(false, "Ann", "Bob");
        PayoutActivity editor = fabItem(R.id.fab_sheet_item_payout, PayoutActivity.class, 18);
        type(editor, R.id.amount_edit, "50");
        // The trial start moves 30 days back only after the editor has opened, so the gate is met
        // at save time.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("trialStart", System.currentTimeMillis() - 30L * 24 * 3600 * 1000).commit();
        save(editor);
        // The table yields null rather than an empty list when nothing is stored.
        assertNull(new PayoutTable().getAllRecords(all()));
        assertEquals(0, rows().getChildCount());
    }
}
