// Stand-in for JExcelApi's jxl.write.WritableSheet (an interface) under the shrunk name b.e.m:
// wraps the sheet jxl creates.
package b.e;

import jxl.Range;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class m {

    private final WritableSheet sheet;

    m(WritableSheet sheet) {
        this.sheet = sheet;
    }

    /** addCell */
    public void a(d cell) throws WriteException {
        sheet.addCell(cell);
    }

    /** addImage */
    public void a(l image) {
        sheet.addImage(image);
    }

    /** setColumnView(column, width in characters) */
    public void b(int column, int width) {
        sheet.setColumnView(column, width);
    }

    /** setRowView(row, height in 1/20 pt) */
    public void c(int row, int height) throws WriteException {
        sheet.setRowView(row, height);
    }

    /** mergeCells(col1, row1, col2, row2) */
    public Range a(int col1, int row1, int col2, int row2) throws WriteException {
        return sheet.mergeCells(col1, row1, col2, row2);
    }
}
