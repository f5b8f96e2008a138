/*
 * Builds an expense report spreadsheet for one expense document and saves it as an .xls file in
 * the app's private files directory. buildReport writes a header block, then for each expense
 * category a summary row followed by one row per expense item, then grand and reimbursable totals
 * and a footer line. Category sums and item ids come from raw SQL queries on the app database, and
 * each item is then reloaded through ExpTable. Image attachments of an item each get an extra
 * sheet holding the item's details and the picture. Running totals are kept in two local counters
 * while the loops walk the categories and items.
 */
package com.nortaria.timesheet.exp_doc;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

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

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExpenseReportXls {
    /**
     * Document whose header and items are rendered; when it is null, buildReport writes nothing
     * and only returns the file path.
     */
    private ExpDocRecord expenseDoc;

    public ExpenseReportXls(ExpDocRecord expenseDoc) {
        this.expenseDoc = expenseDoc;
    }

    /**
     * Returns the target file whether or not the workbook was written, so a failed or skipped
     * build still yields a path. The name comes from the trimmed expense_report string plus ".xls"
     * in the fixed files directory, so each call overwrites the previous report.
     */
    public File buildReport() {
        String reportName = App.getInstance().getString(R.string.expense_report).trim() + ".xls";
        File wbReportFile = new File(App.getInstance().getFilesDir(), reportName);
        WorkbookSettings wbSettings = new WorkbookSettings();
        // The workbook locale follows LocaleHelper and falls back to en_US when that yields null.
        if (new LocaleHelper().getLocale() != null) {
            wbSettings.setLocale(new LocaleHelper().getLocale());
        } else {
            wbSettings.setLocale(new Locale("en", "US"));
        }

        if (expenseDoc != null) {
            WritableWorkbook workbook = null;
            Cursor ecatCursor = null, cursorExp = null, attachments = null;
            try {
                workbook = Workbook.createWorkbook(wbReportFile, wbSettings);
                WritableSheet sheet = workbook.createSheet(App.getInstance().getString(R.string.app_name), 0);
                WritableFont headerFmt = new WritableFont(WritableFont.ARIAL, 16);
                WritableCellFormat headerCellFmt = new WritableCellFormat(headerFmt);
                sheet.addCell(new Label(0, 0, App.getInstance().getString(R.string.expense_report), headerCellFmt));
                // Row 0 holds the title and row 1 stays blank. Without a comment, rows 2 to 4 hold
                // employer, employee and date, row 5 is blank and the column header lands on row
                // 6. With a comment, the comment takes row 6 after a blank row 5, and the header
                // moves to row 8.
                int row = 2;
                sheet.addCell(new Label(0, row++, expenseDoc.getEmployerName()));
                sheet.addCell(new Label(0, row++, expenseDoc.getEmployeeName()));
                // The medium date format and, further down, the short date format both follow the
                // device's system settings.
                java.text.DateFormat df = DateFormat.getMediumDateFormat(App.getInstance().getApplicationContext());
                sheet.addCell(new Label(0, row++, App.getInstance().getString(R.string.report_date) + ": " + df.format(expenseDoc.getDocDate())));
                // getComment() must not return null. The blank row before it is added only when there
                // is a comment.
                if (!expenseDoc.getComment().isEmpty()) {
                    row++;
                    sheet.addCell(new Label(0, row++, expenseDoc.getComment()));
                }
                // Background colour shared by every category summary row.
                Colour hAlignCenter = Colour.LIGHT_GREEN;
                row++;
                WritableFont headFormat = new WritableFont(WritableFont.ARIAL, 9, WritableFont.BOLD);
                WritableCellFormat headFormatCell = new WritableCellFormat(headFormat);

                headFormatCell.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
                headFormatCell.setWrap(true);
                headFormatCell.setAlignment(Alignment.CENTRE);
                headFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);

                // Column widths are given in characters: date, expense, merchant and comment, then
                // amount.
                sheet.setColumnView(0, 11);
                sheet.setColumnView(1, 30);
                sheet.setColumnView(2, 31);
                sheet.setColumnView(3, 13);

                sheet.addCell(new Label(0, row, App.getInstance().getString(R.string.date), headFormatCell));
                sheet.addCell(new Label(1, row, App.getInstance().getString(R.string.expense), headFormatCell));
                sheet.addCell(new Label(2, row, App.getInstance().getString(R.string.merchant)
                        + " / " + App.getInstance().getString(R.string.comment), headFormatCell));
                // The amount header carries the current currency symbol, so all amounts in the
                // column are read in that currency.
                sheet.addCell(new Label(3, row, App.getInstance().getString(R.string.amount) + ", " + new LocaleHelper().getCurrencySymbol(), headFormatCell));

                row++;
                WritableFont ecatFormat;
                WritableCellFormat ecatFormatCell;
                WritableFont itemFormat;
                WritableCellFormat itemFormatCell;
                WritableCellFormat itemCommentFormatCell;
                int jpgNum = 1;
                // One row per category with the SQL sum of its item amounts, ordered by name. The
                // left joins keep items whose expense or category is missing, and those fall into
                // a group with a null name and id.
                ecatCursor = App.openDatabase().rawQuery("select ecats.name as ecatName, ecats._id as ecatId, " +
                        "SUM(exp.amount) as amount from exp as exp  " +
                        "left join expenses on expenses._id = exp.expense_id  " +
                        "left join ecats on ecats._id = expenses.ecat_id  " +
                        "where exp.exp_doc_id = ?  group by ecatName, ecatId  order by ecatName ",
                        new String[]{Long.toString(expenseDoc.getId())});
                // Grand and reimbursable totals, summed from each item's Money value rather than
                // from the category sums of the query.
                long totalRepCents = 0, totalReimCents = 0;
                // An empty result skips the loops entirely, and the report then shows both totals
                // as zero.
                if (ecatCursor != null && ecatCursor.moveToFirst()) {
                    do {
                        long ecatId = TimesheetUtils.CursorUtils.getLongColumn(ecatCursor, "ecatId");
                        String ecatName = TimesheetUtils.CursorUtils.getStringColumn(ecatCursor, "ecatName");
                        long ecatTotal = TimesheetUtils.CursorUtils.getLongColumn(ecatCursor, "amount");

                        ecatFormat = new WritableFont(WritableFont.ARIAL, 8);
                        ecatFormatCell = new WritableCellFormat(ecatFormat);
                        ecatFormatCell.setBorder(Border.ALL, BorderLineStyle.THIN);
                        itemFormatCell = new WritableCellFormat(ecatFormat);
                        itemFormatCell.setBorder(Border.ALL, BorderLineStyle.THIN);
                        itemFormatCell.setAlignment(Alignment.RIGHT);
                        itemFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);

                        ecatFormatCell.setBackground(hAlignCenter);
                        itemFormatCell.setBackground(hAlignCenter);

                        // The category name spans columns 0 to 2, and its total sits in the amount
                        // column.
                        sheet.mergeCells(0, row, 2, row);
                        sheet.addCell(new Label(0, row, ecatName, ecatFormatCell));
                        sheet.addCell(new Label(1, row, "", ecatFormatCell));
                        sheet.addCell(new Label(2, row, "", ecatFormatCell));
                        sheet.addCell(new Label(3, row, new Money(ecatTotal).format(), itemFormatCell));
                        row++;
                        // Lists the items of this category only, matched through expenses.ecat_id.
                        // Grouping by exp_id gives one row per item, and only the id is used; the
                        // full item is loaded through ExpTable.
                        cursorExp = App.openDatabase().rawQuery("select exp._id as exp_id, SUM(exp.amount) as amount from exp as exp  " +
                                "left join expenses on expenses._id = exp.expense_id  " +
                                "where exp.exp_doc_id = ? AND expenses.ecat_id = ?  group by exp_id order by exp_id ",
                                new String[]{Long.toString(expenseDoc.getId()), Long.toString(ecatId)});
                        if (cursorExp != null && cursorExp.moveToFirst()) {
                            do {

                                long expId = TimesheetUtils.CursorUtils.getLongColumn(cursorExp, "exp_id");
                                ExpItem expItem = new ExpTable().getRecord(expId);
                                // Date, expense and details cells use the category font, which is
                                // always black. Wrapping lets the two-line details text show on
                                // separate lines.
                                itemFormatCell = new WritableCellFormat(ecatFormat);
                                itemFormatCell.setBorder(Border.ALL, BorderLineStyle.THIN);
                                itemFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);
                                itemFormatCell.setBackground(Colour.WHITE);
                                itemFormatCell.setWrap(true);

                                itemFormat = new WritableFont(WritableFont.ARIAL, 8);
                                // Only the amount cell uses this font, so a non-reimbursable item
                                // shows its amount in grey while the rest of its row stays black.
                                if (expItem.isReimbursable()) {
                                    itemFormat.setColour(Colour.BLACK);
                                } else {
                                    itemFormat.setColour(Colour.GRAY_50);
                                }

                                itemCommentFormatCell = new WritableCellFormat(itemFormat);
                                itemCommentFormatCell.setBorder(Border.ALL, BorderLineStyle.THIN);
                                itemCommentFormatCell.setAlignment(Alignment.RIGHT);
                                itemCommentFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);
                                itemCommentFormatCell.setBackground(Colour.WHITE);


                                java.text.DateFormat dFmt = DateFormat.getDateFormat(App.getInstance());
                                String dateStr = dFmt.format(expItem.getDocDate());
                                sheet.addCell(new Label(0, row, dateStr, itemFormatCell));
                                // When the item has no expense, the expense column is left empty
                                // for that row.
                                if (expItem.getExpense() != null) {
                                    String extra = "";
                                    // Quantity details are added only for quantity-based expenses
                                    // with a positive quantity. For example, a qty of 12.0 with
                                    // unit "km" and expense "Mileage" gives "Mileage, 12.0 km • "
                                    // followed by the formatted rate.
                                    if (expItem.getExpense().getCalcMethod() == Expense.TYPE_QTY) {
                                        if (expItem.getQty() > 0) {
                                            extra = Float.toString(expItem.getQty()) + " "
                                                    + expItem.getExpense().getUnit() + " \u2022 "
                                                    + new Money(expItem.getRate().getValue()).format();
                                        }
                                    }
                                    sheet.addCell(new Label(1, row, expItem.getExpense().getName()
                                            + (extra.isEmpty() ? "" : (", " + extra)), itemFormatCell));
                                }
                                // The merchant and the comment are joined with the platform line
                                // separator only when the trimmed comment is not empty.
                                String details = expItem.getMerchant();
                                if (!expItem.getComment().trim().isEmpty()) {
                                    details += System.getProperty("line.separator") + expItem.getComment();
                                }
                                sheet.addCell(new Label(2, row, details, itemFormatCell));
                                sheet.addCell(new Label(3, row, expItem.getAmount().format(), itemCommentFormatCell));
                                row++;
                                // Every item counts toward the grand total, and only reimbursable
                                // ones count toward the second total. For example, 1000
                                // reimbursable plus 250 non-reimbursable gives 1250 and 1000.
                                totalRepCents += expItem.getAmount().getValue();
                                if (expItem.isReimbursable()) {
                                    totalReimCents += expItem.getAmount().getValue();
                                }

                                // Attachments are matched by the ordinal of ExpenseA stored in
                                // kind and by the item id. Reordering that enum would change which
                                // stored rows match.
                                attachments = App.openDatabase().rawQuery("select name, fileuri, atype from attachments " +
                                                "where kind = ? AND aID = ? ",
                                        new String[]{Integer.toString(Attachment.ItemSource.ExpenseA.ordinal()), Long.toString(expId)});
                                if (attachments != null && attachments.moveToFirst()) {
                                    do {
                                        String aName = TimesheetUtils.CursorUtils.getStringColumn(attachments, "name");
                                        String aUri = TimesheetUtils.CursorUtils.getStringColumn(attachments, "fileuri");
                                        int aType = TimesheetUtils.CursorUtils.getIntColumn(attachments, "atype");
                                        // Only image attachments are exported, and other types are
                                        // passed over silently.
                                        if (aType == Attachment.AttachmentType.Image.ordinal()) {
                                            try {
                                                // The report sheet is index 0, and attachment sheets
                                                // follow at 1, 2 and so on in the order met. Each is
                                                // named after its attachment.
                                                WritableSheet jpgSheet = workbook.createSheet(aName, jpgNum++);
                                                WritableFont pFormat = new WritableFont(WritableFont.ARIAL, 8);
                                                pFormat.setColour(Colour.BLACK);
                                                WritableCellFormat pFormatCell = new WritableCellFormat(pFormat);
                                                pFormatCell.setBorder(Border.NONE, BorderLineStyle.THIN);
                                                pFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);
                                                pFormatCell.setBackground(Colour.WHITE);

                                                // Rows 1 to 4 repeat the item's date, expense,
                                                // category and amount. Row 0 and row 5 stay empty
                                                // above the image anchored at row 6.
                                                jpgSheet.addCell(new Label(0, 1, App.getInstance().getString(R.string.date)
                                                        + ": " + dateStr, pFormatCell));
                                                jpgSheet.addCell(new Label(0, 2, App.getInstance().getString(R.string.expense)
                                                        + ": " + expItem.getExpense().getName(), pFormatCell));
                                                jpgSheet.addCell(new Label(0, 3, App.getInstance().getString(R.string.ecat)
                                                        + ": " + ecatName, pFormatCell));
                                                jpgSheet.addCell(new Label(0, 4, App.getInstance().getString(R.string.amount)
                                                        + ": " + expItem.getAmount().format(), pFormatCell));

                                                // The stored fileuri is used directly as a
                                                // filesystem path here and in decodeFile below.
                                                File jpgFile = new File(aUri);
                                                byte[] jpgData = new byte[(int) jpgFile.length()];
                                                try {
                                                    BufferedInputStream bf = new BufferedInputStream(new FileInputStream(jpgFile));
                                                    bf.read(jpgData, 0, jpgData.length);
                                                    bf.close();
                                                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                                                    // Decodes only the dimensions without allocating a
                                                    // bitmap, because the image cell needs its size
                                                    // while the raw bytes are embedded as read.
                                                    bitmapOptions.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(aUri, bitmapOptions);
                                                    int imageWidth = bitmapOptions.outWidth;
                                                    int imageHeight = bitmapOptions.outHeight;
                                                    // image size in sheet columns and rows, taken from its pixel size
                                                    WritableImage logo = new WritableImage(0, 6, imageWidth / 64.0d, imageHeight / 17.0d, jpgData);
                                                    // With this anchor, the picture is resized together
                                                    // with the cells it covers.
                                                    logo.setImageAnchor(WritableImage.MOVE_AND_SIZE_WITH_CELLS);
                                                    jpgSheet.addImage(logo);
                                                } catch (Exception e) {
                                                    // the sheet is kept without the image
                                                }

                                            } catch (Exception e) {
                                                // an attachment that cannot be added is skipped
                                            }

                                        }
                                    } while (attachments.moveToNext());
                                }
                                // The attachments cursor is closed after each item because the
                                // next item reassigns it. The finally block covers the one that is
                                // open when an exception leaves the loop.
                                if (attachments != null) {
                                    attachments.close();
                                }
                            } while (cursorExp.moveToNext());
                        }
                        // Closed per category for the same reason, before the next category opens
                        // a new item cursor.
                        if (cursorExp != null) {
                            cursorExp.close();
                        }

                    } while (ecatCursor.moveToNext());
                }
                if (ecatCursor != null) {
                    ecatCursor.close();
                }
                Money total = new Money(totalRepCents);
                WritableFont tFormat = new WritableFont(WritableFont.ARIAL, 9, WritableFont.BOLD);
                WritableCellFormat tFormatCell = new WritableCellFormat(tFormat);
                tFormatCell.setAlignment(Alignment.RIGHT);
                tFormatCell.setVerticalAlignment(VerticalAlignment.CENTRE);


                // Row heights are in twentieths of a point, so 320 makes each totals row 16 points
                // high.
                sheet.setRowView(row, 320);
                sheet.mergeCells(0, row, 2, row);
                sheet.addCell(new Label(0, row, App.getInstance().getString(R.string.total), tFormatCell));
                sheet.addCell(new Label(1, row, "", tFormatCell));
                sheet.addCell(new Label(2, row, "", tFormatCell));
                sheet.addCell(new Label(3, row, total.format(), tFormatCell));
                row++;

                // Sum of reimbursable items only, shown on the row under the grand total.
                Money totalReim = new Money(totalReimCents);
                sheet.setRowView(row, 320);
                sheet.mergeCells(0, row, 2, row);
                sheet.addCell(new Label(0, row, App.getInstance().getString(R.string.reim_expenses), tFormatCell));
                sheet.addCell(new Label(1, row, "", tFormatCell));
                sheet.addCell(new Label(2, row, "", tFormatCell));
                sheet.addCell(new Label(3, row, totalReim.format(), tFormatCell));
                row++;

                WritableFont footFormat = new WritableFont(WritableFont.ARIAL, 9, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.DARK_GREEN);
                WritableCellFormat footFormatCell = new WritableCellFormat(footFormat);
                // Writing at row + 3 leaves three empty rows between the totals and the footer.
                sheet.addCell(new Label(0, row + 3, App.getInstance().getString(R.string.powered_by)
                        + " " + App.getInstance().getString(R.string.app_name)
                        + " - " + App.getInstance().getString(R.string.app_description), footFormatCell));

                // Nothing reaches the file until write. Setting workbook to null after close stops
                // the finally block from closing it a second time.
                workbook.write();
                workbook.close();
                workbook = null;
            } catch (Exception e) {
                // Any failure while querying or building ends the report here and is only logged.
                // The file may then be missing or partly written, while its path is still
                // returned.
                TimesheetUtils.logErrorEvent("ExpDoc2XLS.perform", e);
            } finally {
                // Releases whichever cursors were still open when an exception cut the loops
                // short.
                if (attachments != null) {
                    attachments.close();
                }
                if (cursorExp != null) {
                    cursorExp.close();
                }
                if (ecatCursor != null) {
                    ecatCursor.close();
                }
                // Only reached on failure, because a successful build already set workbook to
                // null.
                if (workbook != null) {
                    try {
                        workbook.close();
                    } catch (Exception e) {
                        // the build already failed and was logged
                    }
                }
            }
        }
        return wbReportFile;
    }
}
