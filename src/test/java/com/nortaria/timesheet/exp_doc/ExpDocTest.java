/*
 * Tests of expense documents in the work log, with their lines, edits, cancel, delete and the
 * Excel report. newDoc and addLine build a document through the UI. Each line is edited in an
 * ExpActivity started for a result, and saveLine hands that result back to the document by hand.
 * Tests check the toolbar subtitle, given as reimbursable total over total, the work log rows, and
 * what the tables hold afterwards. newDocWithReceipt writes an image file and an attachments row
 * directly, so the report has a receipt to embed.
 */
package com.nortaria.timesheet.exp_doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.dashboard.WorkLogCase;
import com.nortaria.timesheet.exp_doc.exp.ExpActivity;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.nortaria.attachments.Attachment;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/** Expense documents, their lines, the expense report, delete. */
public class ExpDocTest extends WorkLogCase {

    /** A new document of Acme (which tracks expenses) with Tips 15.00 and 10 mi of Mileage at 0.50. */
    private ExpDocActivity newDoc(String comment) {
        // Worked totals: Tips 15.00 plus Mileage 10 × 0.50 = 5.00 gives 20.00, all of it
        // reimbursable.
        ExpDocActivity doc = fabItem(R.id.fab_sheet_item_exp, ExpDocActivity.class, 10);
        type(doc, R.id.comment_edit, comment);
        addLine(doc, "Tips", null, "15");
        addLine(doc, "Mileage", "10", "0.5");
        return doc;
    }

    /** The document's FAB, the expense picked, then the line's editor filled and saved. */
    private static ExpActivity addLine(ExpDocActivity doc, String expense, String qty, String amountOrRate) {
        // Picking an expense from the document's FAB starts the line editor for a result.
        pick(doc, R.id.fab, expense);
        IntentForResult started = shadowOf(doc).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the line editor is built from the
        // started intent.
        ExpActivity line = Robolectric.buildActivity(ExpActivity.class, started.intent).setup().get();
        idle();
        // A quantity means the line is quantity times rate, as for Mileage; otherwise the amount
        // is typed directly.
        if (qty != null) {
            type(line, R.id.qty_edit, qty);
            type(line, R.id.rate_edit, amountOrRate);
        } else {
            type(line, R.id.amount_edit, amountOrRate);
        }
        saveLine(doc, line, started);
        return line;
    }

    private static void saveLine(ExpDocActivity doc, Activity line, IntentForResult started) {
        shadowOf(line).clickMenuItem(R.id.action_save);
        // Passing the line editor's result code and intent back to the document does what the
        // system would, so the document gets the saved line.
        shadowOf(doc).receiveResult(started.intent, shadowOf(line).getResultCode(), shadowOf(line).getResultIntent());
        idle();
    }

    private static List<ExpItem> lines(long docId) {
        Bundle filter = new Bundle();
        // Lines are looked up by their document's id under the "expDocId" key.
        filter.putLong("expDocId", docId);
        return new ExpTable().getAllRecords(filter);
    }

    private static String subtitle(Activity activity) {
        return String.valueOf(((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void expenseDocument() {
        openWorkLog(true);
        ExpDocActivity doc = newDoc("Trip");
        assertEquals("20.00 / 20.00", subtitle(doc));
        save(doc);
        // An empty second document is also saved, so the log holds two documents and shows two
        // rows.
        save(fabItem(R.id.fab_sheet_item_exp, ExpDocActivity.class, 10));
        List<ExpDocRecord> docs = new ExpDocTable().getAllRecords(all());
        assertEquals(2, docs.size());
        assertEquals(2, rows().getChildCount());

        // The row label is the expenses string, ", " and the comment.
        doc = tapRow(row(main.getString(R.string.expenses) + ", Trip"), ExpDocActivity.class, 11);
        assertEquals("20.00 / 20.00", subtitle(doc));
        type(doc, R.id.comment_edit, "Trip A");
        save(doc);
        row(main.getString(R.string.expenses) + ", Trip A");
        // Editing a document updates it, so there are still two.
        assertEquals(2, new ExpDocTable().getAllRecords(all()).size());
    }

    @Test
    public void expenseLines() {
        openWorkLog(true);
        ExpDocActivity doc = newDoc("Trip");
        RecyclerView rv = doc.findViewById(R.id.rv);
        assertEquals(2, rv.getChildCount());
        click(rv.getChildAt(find(rv, "Tips")), "Tips");
        IntentForResult started = shadowOf(doc).getNextStartedActivityForResult();
        ExpActivity line = Robolectric.buildActivity(ExpActivity.class, started.intent).setup().get();
        idle();
        type(line, R.id.amount_edit, "16");
        // Turning off reimbursable on Tips leaves only Mileage's 5.00 reimbursable, while the
        // total becomes 16.00 + 5.00 = 21.00.
        line.findViewById(R.id.reim_switch).performClick();
        saveLine(doc, line, started);
        assertEquals("5.00 / 21.00", subtitle(doc));

        // Swiping Mileage away removes its 5.00 from both figures, giving 0.00 / 16.00.
        swipe(doc, rv, find(rv, "Mileage"));
        assertEquals("0.00 / 16.00", subtitle(doc));
        save(doc);
        List<ExpItem> stored = lines(new ExpDocTable().getAllRecords(all()).get(0).getRecordId());
        assertEquals(1, stored.size());
        // The edited 16 is stored as 1600 hundredths.
        assertEquals(1600, stored.get(0).getAmount().getValue());
        assertTrue(!stored.get(0).isReimbursable());
    }

    @Test
    public void emptyExpenseAndCancelledDocument() {
        openWorkLog(true);
        ExpDocActivity doc = fabItem(R.id.fab_sheet_item_exp, ExpDocActivity.class, 10);
        addLine(doc, "Tips", null, "15");
        pick(doc, R.id.fab, "Mileage");
        ExpActivity line = Robolectric.buildActivity(ExpActivity.class,
                shadowOf(doc).getNextStartedActivityForResult().intent).setup().get();
        // With the expense field cleared, save is refused with a toast.
        type(line, R.id.expense_edit, "");
        shadowOf(line).clickMenuItem(R.id.action_save);
        assertEquals(main.getString(R.string.fill_field) + " " + main.getString(R.string.expense), toast());

        // Cancelling the new document drops the line already stored under its id.
        long reserved = new ExpDocTable().add(new ExpDocRecord(0, 0, 0, "", 0));
        new ExpDocTable().delete(new ExpDocRecord(0, 0, 0, "", reserved));
        assertEquals(1, lines(reserved).size());
        cancel(doc);
        // getAllRecords gives null, not an empty list, when nothing matches.
        assertNull(lines(reserved));
    }

    @Test
    public void expenseReport() throws Exception {
        openWorkLog(true);
        newDocWithReceipt();
        // The preview runs with write permission for external storage granted.
        shadowOf((Application) App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(0, R.id.action_preview);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The report is written as "Expense report.xls" in the app's files directory, and the URI
        // encodes the space as %20.
        assertTrue(view.getData().toString().endsWith("/files/Expense%20report.xls"));
        Workbook book = Workbook.getWorkbook(new File(App.getInstance().getFilesDir(), "Expense report.xls"));
        Sheet sheet = book.getSheet(0);
        // jxl cells are addressed as column, row: the employer name is in column 0 of row 2, the
        // employee in row 3.
        assertEquals("Acme", sheet.getCell(0, 2).getContents());
        assertEquals("Ann", sheet.getCell(0, 3).getContents());
        assertEquals("15.00", beside(sheet, "Meals"));
        assertEquals("15.00", beside(sheet, "Tips"));
        assertEquals("5.00", beside(sheet, "Mileage"));
        // The cell in column 1 just below the Mileage label describes the line as quantity, unit
        // and rate.
        assertEquals("Mileage, 10.0 Mile \u2022 0.50", sheet.getCell(1, sheet.findCell("Mileage").getRow() + 1).getContents());
        assertEquals("20.00", beside(sheet, main.getString(R.string.total)));
        assertEquals("20.00", beside(sheet, main.getString(R.string.reim_expenses)));
        // The receipt gets a second sheet, named after the attachment.
        assertEquals(2, book.getNumberOfSheets());
        assertEquals("receipt", book.getSheet(1).getName());
        assertEquals(main.getString(R.string.amount) + ": 15.00", book.getSheet(1).getCell(0, 4).getContents());
        assertEquals(1, book.getSheet(1).getNumberOfImages());

        rowMenu(0, R.id.action_send);
        // The started intent holds the real send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.ms-excel", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.expense_report) + ", "));
    }

    @Test
    public void deleteExpenseDocument() {
        openWorkLog(true);
        save(newDoc("Trip"));
        long id = new ExpDocTable().getAllRecords(all()).get(0).getRecordId();
        assertEquals(2, lines(id).size());
        deleteRow(row(main.getString(R.string.expenses) + ", Trip"));
        // Deleting the document also removes its lines.
        assertNull(new ExpDocTable().getAllRecords(all()));
        assertNull(lines(id));
        assertEquals(0, rows().getChildCount());
    }

    /** A saved document whose Tips line has an image receipt attached. */
    private void newDocWithReceipt() throws Exception {
        save(newDoc("Trip"));
        long docId = new ExpDocTable().getAllRecords(all()).get(0).getRecordId();
        // Finds the Tips line by its expense name; get throws when there is none.
        ExpItem tips = lines(docId).stream().filter(l -> l.getExpense().getName().equals("Tips")).findFirst().get();
        File image = new File(App.getInstance().getFilesDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 64 × 34 PNG is written so that an image file exists to embed.
            Bitmap.createBitmap(64, 34, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("name", "receipt");
        // Enum ordinals are stored, so reordering those enums changes what this row refers to.
        values.put("kind", Attachment.ItemSource.ExpenseA.ordinal());
        values.put("aID", tips.getId());
        values.put("atype", Attachment.AttachmentType.Image.ordinal());
        values.put("fileuri", image.getPath());
        // The row goes straight into the attachments table, without the attachment UI.
        App.getDatabase().insert("attachments", null, values);
    }

    private static String beside(Sheet sheet, String label) {
        // findCell returns null when the label is missing, so an absent label fails here with a
        // NullPointerException.
        jxl.Cell cell = sheet.findCell(label);
        // The figure for a label is read from column 3 of the label's row.
        return sheet.getCell(3, cell.getRow()).getContents();
    }
}
