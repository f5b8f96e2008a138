/*
 * Adds tax withholding documents from the work log's FAB sheet and checks the amount computed from
 * the period's 200.00 base. It then edits one document and deletes the other through their rows. A
 * second test saves with no tax picked and expects the fill-field toast.
 */
package com.nortaria.timesheet.tax_doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.WorkLogCase;
import com.nortaria.timesheet.tables.TaxDocTable;

import org.junit.Test;

import java.util.List;

/** Tax withholding documents, the amount from the period's pay. */
public class TaxDocTest extends WorkLogCase {

    private void add(String tax) {
        TaxDocActivity editor = fabItem(R.id.fab_sheet_item_tax, TaxDocActivity.class, 16);
        // The tax is picked by the text its picker row shows, so these names must match the seeded
        // taxes.
        pick(editor, R.id.tax_arrow, tax);
        save(editor);
    }

    @Test
    public void taxDocument() {
        seedShift(1, 20000);
        openWorkLog(false);
        add("Federal income tax");
        add("Medicare");
        List<TaxDoc> docs = new TaxDocTable().getAllRecords(all());
        assertEquals(2, docs.size());
        TaxDoc federal = docs.stream().filter(d -> d.getTaxId() == 2).findFirst().get();
        // 2000 is 20.00, a tenth of the 200.00 base, and the base itself is written into the
        // document's comment.
        assertEquals(2000, federal.getAmount().getValue());
        assertEquals(main.getString(R.string.tax_base) + " 200.00", federal.getComment());

        TaxDocActivity editor = tapRow(row("Medicare"), TaxDocActivity.class, 17);
        type(editor, R.id.amount_edit, "30");
        save(editor);
        // Reading every record afterwards shows that only the federal document was removed and
        // that the Medicare edit was kept.
        deleteRow(row("Federal income tax"));
        docs = new TaxDocTable().getAllRecords(all());
        assertEquals(1, docs.size());
        assertEquals("Medicare", docs.get(0).getTaxRecord().getName());
        assertEquals(3000, docs.get(0).getAmount().getValue());
    }

    @Test
    public void emptyTax() {
        openWorkLog(false);
        TaxDocActivity editor = fabItem(R.id.fab_sheet_item_tax, TaxDocActivity.class, 16);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.tax), toast());
    }
}
