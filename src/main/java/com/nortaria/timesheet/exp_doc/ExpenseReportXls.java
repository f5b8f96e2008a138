package com.nortaria.timesheet.exp_doc;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import b.c.c;
import b.c.e;
import b.c.o;
import b.c.p;
import b.e.d;
import b.e.i;
import b.e.j;
import b.e.m;
import b.n;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.exp_doc.exp.ExpItem;
import com.nortaria.timesheet.expenses.Expense;
import com.nortaria.timesheet.nortaria.LocaleHelper;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.attachments.Attachment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class ExpenseReportXls {
    private ExpDocRecord expenseDoc;

    public ExpenseReportXls(ExpDocRecord expenseDoc) {
        this.expenseDoc = expenseDoc;
    }

    public File buildReport() {
        // The name comes from a resource string, so every build overwrites the same file in the
        // app's private files directory for the current language.
        String reportName = App.getInstance().getString(R.string.expense_report).trim() + ".xls";
        File wbReportFile = new File(App.getInstance().getFilesDir(), reportName);
        n wbSettings = new n();
        // LocaleHelper's locale is used when it has one; otherwise en_US is the fallback.
        if (new LocaleHelper().getLocale() != null) {
            wbSettings.a(new LocaleHelper().getLocale());
        } else {
            wbSettings.a(new Locale("en", "US"));
        }

        if (expenseDoc != null) {
            b.e.n workbook = null;
            Cursor ecatCursor = null, cursorExp = null, attachments = null;
            try {
                workbook = b.m.a(wbReportFile, wbSettings);
                m sheet = workbook.a(App.getInstance().getString(R.string.app_name), 0);
                j headerFmt = new j(j.b_6, 16);
                i headerCellFmt = new i(headerFmt);
                sheet.a(new d(0, 0, App.getInstance().getString(R.string.expense_report), headerCellFmt));
                // The report starts at row 2, leaving row 1 empty below the title. Each
                // post-increment moves to the next free row.
                int row = 2;
                sheet.a(new d(0, row++, expenseDoc.getEmployerName()));
                sheet.a(new d(0, row++, expenseDoc.getEmployeeName()));
                java.text.DateFormat df = DateFormat.getMediumDateFormat(App.getInstance().getApplicationContext());
                sheet.a(new d(0, row++, App.getInstance().getString(R.string.report_date) + ": " + df.format(expenseDoc.getDocDate())));
                // getComment() must not return null. The blank row before it is added only when there
                // is a comment.
                if (!expenseDoc.getComment().isEmpty()) {
                    row++;
                    sheet.a(new d(0, row++, expenseDoc.getComment()));
                }
                e hAlignCenter = e.M;
                row++;
                j headFormat = new j(j.b_6, 9, j.g);
                i headFormatCell = new i(headFormat);

                headFormatCell.a(b.c.b_2.b, c.c);
                headFormatCell.c(true);
                headFormatCell.b(b.c.a_2.c);
                headFormatCell.b(p.b);

                sheet.b(0, 11);
                sheet.b(1, 30);
                sheet.b(2, 31);
                sheet.b(3, 13);

                sheet.a(new d(0, row, App.getInstance().getString(R.string.date), headFormatCell));
                sheet.a(new d(1, row, App.getInstance().getString(R.string.expense), headFormatCell));
                sheet.a(new d(2, row, App.getInstance().getString(R.string.merchant)
                        + " / " + App.getInstance().getString(R.string.comment), headFormatCell));
                // The currency symbol appears only in the header, because the amount cells hold
                // formatted text.
                sheet.a(new d(3, row, App.getInstance().getString(R.string.amount) + ", " + new LocaleHelper().getCurrencySymbol(), headFormatCell));

                row++;
                j ecatFormat;
                i ecatFormatCell;
                j itemFormat;
                i itemFormatCell;
                i itemCommentFormatCell;
                // Sheet index 0 holds the report, so image sheets are numbered from 1, one per
                // image in the order items are visited.
                int jpgNum = 1;
                // The left joins keep exp rows whose expense or category is missing. Ordering by
                // name makes the category blocks alphabetical.
                ecatCursor = App.openDatabase().rawQuery("select ecats.name as ecatName, ecats._id as ecatId, " +
                        "SUM(exp.amount) as amount from exp as exp  " +
                        "left join expenses on expenses._id = exp.expense_id  " +
                        "left join ecats on ecats._id = expenses.ecat_id  " +
                        "where exp.exp_doc_id = ?  group by ecatName, ecatId  order by ecatName ",
                        new String[]{Long.toString(expenseDoc.getId())});
                // Totals are kept as whole cents in a long to avoid floating point rounding. The
                // first counts every item and the second only reimbursable ones.
                long totalRepCents = 0, totalReimCents = 0;
                // With no cursor or no rows, no category lines are written and both totals stay at
                // zero.
                if (ecatCursor != null && ecatCursor.moveToFirst()) {
                    do {
                        long ecatId = TimesheetUtils.CursorUtils.getLongColumn(ecatCursor, "ecatId");
                        String ecatName = TimesheetUtils.CursorUtils.getStringColumn(ecatCursor, "ecatName");
                        long ecatTotal = TimesheetUtils.CursorUtils.getLongColumn(ecatCursor, "amount");

                        ecatFormat = new j(j.b_6, 8);
                        ecatFormatCell = new i(ecatFormat);
                        ecatFormatCell.a(b.c.b_2.b, c.b);
                        itemFormatCell = new i(ecatFormat);
                        itemFormatCell.a(b.c.b_2.b, c.b);
                        itemFormatCell.b(b.c.a_2.d);
                        itemFormatCell.b(p.b);

                        ecatFormatCell.a(hAlignCenter);
                        itemFormatCell.a(hAlignCenter);

                        sheet.a(0, row, 2, row);
                        sheet.a(new d(0, row, ecatName, ecatFormatCell));
                        sheet.a(new d(1, row, "", ecatFormatCell));
                        sheet.a(new d(2, row, "", ecatFormatCell));
                        // exp.amount is summed in cents, the same unit Money is given for the
                        // totals below.
                        sheet.a(new d(3, row, new Money(ecatTotal).format(), itemFormatCell));
                        row++;
                        // Grouping by exp_id gives each item once, in id order. The summed amount
                        // is not read, because the full record is loaded from ExpTable.
                        cursorExp = App.openDatabase().rawQuery("select exp._id as exp_id, SUM(exp.amount) as amount from exp as exp  " +
                                "left join expenses on expenses._id = exp.expense_id  " +
                                "where exp.exp_doc_id = ? AND expenses.ecat_id = ?  group by exp_id order by exp_id ",
                                new String[]{Long.toString(expenseDoc.getId()), Long.toString(ecatId)});
                        if (cursorExp != null && cursorExp.moveToFirst()) {
                            do {

                                long expId = TimesheetUtils.CursorUtils.getLongColumn(cursorExp, "exp_id");
                                ExpItem expItem = new ExpTable().getRecord(expId);
                                itemFormatCell = new i(ecatFormat);
                                itemFormatCell.a(b.c.b_2.b, c.b);
                                itemFormatCell.b(p.b);
                                itemFormatCell.a(e.c);
                                itemFormatCell.c(true);

                                itemFormat = new j(j.b_6, 8);
                                // Only the font of the amount cell depends on the reimbursable
                                // flag, so the two kinds can be told apart in the amount column.
                                if (expItem.isReimbursable()) {
                                    itemFormat.a(e.b);
                                } else {
                                    itemFormat.a(e.ak);
                                }

                                // Despite its name, this format is used only for the amount
                                // column.
                                itemCommentFormatCell = new i(itemFormat);
                                itemCommentFormatCell.a(b.c.b_2.b, c.b);
                                itemCommentFormatCell.b(b.c.a_2.d);
                                itemCommentFormatCell.b(p.b);
                                itemCommentFormatCell.a(e.c);


                                java.text.DateFormat dFmt = DateFormat.getDateFormat(App.getInstance());
                                String dateStr = dFmt.format(expItem.getDocDate());
                                sheet.a(new d(0, row, dateStr, itemFormatCell));
                                // Without a linked expense, the expense column of this row is left
                                // empty.
                                if (expItem.getExpense() != null) {
                                    String extra = "";
                                    if (expItem.getExpense().getCalcMethod() == Expense.TYPE_QTY) {
                                        // Quantity details are added only for a positive quantity.
                                        // For example, 2.5 with unit km gives "2.5 km • " followed
                                        // by the rate's value.
                                        if (expItem.getQty() > 0) {
                                            extra = Float.toString(expItem.getQty()) + " "
                                                    + expItem.getExpense().getUnit() + " \u2022 "
                                                    + new Money(expItem.getRate().getValue()).format();
                                        }
                                    }
                                    sheet.a(new d(1, row, expItem.getExpense().getName()
                                            + (extra.isEmpty() ? "" : (", " + extra)), itemFormatCell));
                                }
                                String details = expItem.getMerchant();
                                // The comment goes on a new line under the merchant only when it
                                // is not blank. getComment must not return null.
                                if (!expItem.getComment().trim().isEmpty()) {
                                    details += System.getProperty("line.separator") + expItem.getComment();
                                }
                                sheet.a(new d(2, row, details, itemFormatCell));
                                sheet.a(new d(3, row, expItem.getAmount().format(), itemCommentFormatCell));
                                row++;
                                // The totals come from each item's own amount, not from the
                                // category sums written above them.
                                totalRepCents += expItem.getAmount().getValue();
                                if (expItem.isReimbursable()) {
                                    totalReimCents += expItem.getAmount().getValue();
                                }

                                // kind and atype are stored as enum ordinals, so reordering
                                // ItemSource or AttachmentType would stop these rows from
                                // matching.
                                attachments = App.openDatabase().rawQuery("select name, fileuri, atype from attachments " +
                                                "where kind = ? AND aID = ? ",
                                        new String[]{Integer.toString(Attachment.ItemSource.ExpenseA.ordinal()), Long.toString(expId)});
                                if (attachments != null && attachments.moveToFirst()) {
                                    do {
                                        String aName = TimesheetUtils.CursorUtils.getStringColumn(attachments, "name");
                                        String aUri = TimesheetUtils.CursorUtils.getStringColumn(attachments, "fileuri");
                                        int aType = TimesheetUtils.CursorUtils.getIntColumn(attachments, "atype");
                                        // Only image attachments get their own sheet; attachments
                                        // of any other type are passed over.
                                        if (aType == Attachment.AttachmentType.Image.ordinal()) {
                                            try {
                                                m jpgSheet = workbook.a(aName, jpgNum++);
                                                j pFormat = new j(j.b_6, 8);
                                                pFormat.a(e.b);
                                                i pFormatCell = new i(pFormat);
                                                pFormatCell.a(b.c.b_2.a, c.b);
                                                pFormatCell.b(p.b);
                                                pFormatCell.a(e.c);

                                                jpgSheet.a(new d(0, 1, App.getInstance().getString(R.string.date)
                                                        + ": " + dateStr, pFormatCell));
                                                jpgSheet.a(new d(0, 2, App.getInstance().getString(R.string.expense)
                                                        + ": " + expItem.getExpense().getName(), pFormatCell));
                                                jpgSheet.a(new d(0, 3, App.getInstance().getString(R.string.ecat)
                                                        + ": " + ecatName, pFormatCell));
                                                jpgSheet.a(new d(0, 4, App.getInstance().getString(R.string.amount)
                                                        + ": " + expItem.getAmount().format(), pFormatCell));

                                                File jpgFile = new File(aUri);
                                                byte[] jpgData = new byte[(int) jpgFile.length()];
                                                try {
                                                    BufferedInputStream bf = new BufferedInputStream(new FileInputStream(jpgFile));
                                                    bf.read(jpgData, 0, jpgData.length);
                                                    bf.close();
                                                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                                    // With inJustDecodeBounds set, decodeFile reads only
                                                    // the width and height and allocates no pixels.
                                                    bitmapOptions.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(aUri, bitmapOptions);
                                                    // A 640 x 340 pixel picture gives 640 / 64 = 10.0
                                                    // and 340 / 17 = 20.0 in the divisions below.
                                                    int imageWidth = bitmapOptions.outWidth;
                                                    int imageHeight = bitmapOptions.outHeight;
                                                    // image size in sheet columns and rows, taken from its pixel size
                                                    b.e.l logo = new b.e.l(0, 6, imageWidth / 64.0d, imageHeight / 17.0d, jpgData);
                                                    logo.a(b.e.l.d);
                                                    jpgSheet.a(logo);
                                                } catch (Exception e) {
                                                    // the sheet is kept without the image
                                                }

                                            } catch (Exception e) {
                                                // an attachment that cannot be added is skipped
                                            }

                                        }
                                    } while (attachments.moveToNext());
                                }
                                if (attachments != null) {
                                    attachments.close();
                                }
                            } while (cursorExp.moveToNext());
                        }
                        if (cursorExp != null) {
                            cursorExp.close();
                        }

                    } while (ecatCursor.moveToNext());
                }
                if (ecatCursor != null) {
                    ecatCursor.close();
                }
                Money total = new Money(totalRepCents);
                j tFormat = new j(j.b_6, 9, j.g);
                i tFormatCell = new i(tFormat);
                tFormatCell.b(b.c.a_2.d);
                tFormatCell.b(p.b);


                sheet.c(row, 320);
                sheet.a(0, row, 2, row);
                sheet.a(new d(0, row, App.getInstance().getString(R.string.total), tFormatCell));
                sheet.a(new d(1, row, "", tFormatCell));
                sheet.a(new d(2, row, "", tFormatCell));
                sheet.a(new d(3, row, total.format(), tFormatCell));
                row++;

                Money totalReim = new Money(totalReimCents);
                sheet.c(row, 320);
                sheet.a(0, row, 2, row);
                sheet.a(new d(0, row, App.getInstance().getString(R.string.reim_expenses), tFormatCell));
                sheet.a(new d(1, row, "", tFormatCell));
                sheet.a(new d(2, row, "", tFormatCell));
                sheet.a(new d(3, row, totalReim.format(), tFormatCell));
                row++;

                j footFormat = new j(j.b_6, 9, j.f, false, o.a, e.ac);
                i footFormatCell = new i(footFormat);
                // The footer sits three rows below the last total, leaving a gap of blank rows.
                sheet.a(new d(0, row + 3, App.getInstance().getString(R.string.powered_by)
                        + " " + App.getInstance().getString(R.string.app_name)
                        + " - " + App.getInstance().getString(R.string.app_description), footFormatCell));

                workbook.c();
                workbook.b();
                workbook = null;
            } catch (Exception e) {
                // Any failure ends the build here; it is only logged and no exception reaches the
                // caller.
                TimesheetUtils.logErrorEvent("ExpDoc2XLS.perform", e);
            } finally {
                if (attachments != null) {
                    attachments.close();
                }
                if (cursorExp != null) {
                    cursorExp.close();
                }
                if (ecatCursor != null) {
                    ecatCursor.close();
                }
                if (workbook != null) {
                    try {
                        workbook.b();
                    } catch (Exception e) {
                        // the build already failed and was logged
                    }
                }
            }
        }
        // The file is returned even when expenseDoc is null or the build failed, so the caller
        // gets a path that may be missing, stale or partly written.
        return wbReportFile;
    }
}
