/*
 * Tests of extra pay and deduction documents added from the work log. add opens the document
 * editor from the FAB sheet, picks an extra pay by name, types an amount and saves. The percentage
 * tests seed a shift, an optional reimbursable expense and a percent-mode deduction straight into
 * the tables. They then check the net pay and amount the editor fills in once that deduction is
 * picked. The last test checks the toast shown when saving with no extra pay picked.
 */
package com.nortaria.timesheet.epd_doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.WorkLogCase;
import com.nortaria.timesheet.exp_doc.ExpDocRecord;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.tables.EpdDocTable;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ExtraPayTable;

import org.junit.Test;

import java.util.List;

/** Extra pay / deduction documents from the work log. */
public class EpdDocTest extends WorkLogCase {

    /**
     * Each call stores one document, so the work log gains one row per call.
     */
    private void add(String kind, String amount) {
        EpdDocActivity editor = fabItem(R.id.fab_sheet_item_epd, EpdDocActivity.class, 8);
        pick(editor, R.id.extra_pay_arrow, kind);
        type(editor, R.id.amount_edit, amount);
        save(editor);
    }

    @Test
    public void extraPayDocument() {
        openWorkLog(false);
        add("Vacation", "12.50");
        add("Union fees", "3");
        assertEquals(2, rows().getChildCount());
        // Editing a row changes the stored document in place, and the later checks find no extra
        // document.
        EpdDocActivity editor = tapRow(row("Union fees"), EpdDocActivity.class, 9);
        type(editor, R.id.comment_edit, "May");
        type(editor, R.id.amount_edit, "4");
        save(editor);
        deleteRow(row("Vacation"));
        List<EpdDocValues> docs = new EpdDocTable().getAllRecords(all());
        assertEquals(1, docs.size());
        assertEquals("Ann", docs.get(0).getEmployeeName());
        assertEquals("May", docs.get(0).getComment());
        // Amounts are stored in hundredths, so the typed "4" is kept as 400.
        assertEquals(400, docs.get(0).getAmount().getValue());
        assertEquals(1, rows().getChildCount());
        // The row label joins the extra pay name and the comment with ", ", and row fails when no
        // such row is shown.
        row("Union fees, May");
    }

    /** A percentage deduction is that share of the period's net pay, whose figure goes to the comment. */
    @Test
    public void percentOfNetPay() {
        // The seeded shift's 20000 is later shown as the net pay 200.00.
        seedShift(1, 20000);
        // A percent-mode, negative-sign extra pay of 2.5 for employer 1, with every other option
        // off or zero.
        new ExtraPayTable().insert(new ExtraPay(1, "Union dues", ExtraPay.MODE_PERCENT, ExtraPay.SIGN_NEGATIVE, 0, 0, 2.5f,
                false, 0, 0, false, false, false, false, false, false, false, false, false, false, 0, 0, true, 0));
        openWorkLog(false);
        EpdDocActivity editor = fabItem(R.id.fab_sheet_item_epd, EpdDocActivity.class, 8);
        pick(editor, R.id.extra_pay_arrow, "Union dues");
        assertEquals("2.5%", text(editor.getWindow().getDecorView(), R.id.percent_label));
        // The net pay the percentage is taken of goes to the comment: 2.5% of 200.00 gives the
        // 5.00 amount below.
        assertEquals("200.00", text(editor.getWindow().getDecorView(), R.id.comment_edit));
        assertEquals("5.00", text(editor.getWindow().getDecorView(), R.id.amount_edit));
        save(editor);
        // The 5.00 shown is stored as 500 hundredths.
        assertEquals(500, new EpdDocTable().getAllRecords(all()).get(0).getAmount().getValue());
    }

    /** Reimbursable expenses of the period add to the net pay a percentage is taken of. */
    @Test
    public void percentOfNetPayWithExpenses() {
        seedShift(1, 20000);
        // One hour past the start of today keeps the expense on the current day.
        long today = PeriodUtils.startOfDay(System.currentTimeMillis()) + 3600_000L;
        long expDoc = new ExpDocTable().add(new ExpDocRecord(today, 1, 1, "", 0));
        // A reimbursable expense of 4000 hundredths, that is 40.00.
        new ExpTable().add(new ExpItem(expDoc, today, 1, true, 0, null, new Money(4000), "", "", 0));
        new ExtraPayTable().insert(new ExtraPay(1, "Union dues", ExtraPay.MODE_PERCENT, ExtraPay.SIGN_NEGATIVE, 0, 0, 2.5f,
                false, 0, 0, false, false, false, false, false, false, false, false, false, false, 0, 0, true, 0));
        openWorkLog(true);
        EpdDocActivity editor = fabItem(R.id.fab_sheet_item_epd, EpdDocActivity.class, 8);
        pick(editor, R.id.extra_pay_arrow, "Union dues");
        // Worked: 200.00 from the shift plus the 40.00 reimbursable expense gives 240.00, and 2.5%
        // of that is 6.00.
        assertEquals("240.00", text(editor.getWindow().getDecorView(), R.id.comment_edit));
        assertEquals("6.00", text(editor.getWindow().getDecorView(), R.id.amount_edit));
    }

    @Test
    public void emptyExtraPay() {
        openWorkLog(false);
        EpdDocActivity editor = fabItem(R.id.fab_sheet_item_epd, EpdDocActivity.class, 8);
        // Saving with no extra pay picked is refused, and the editor stays open.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The toast joins the fill-field text and the field's label with one space.
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.epd), toast());
    }
}
