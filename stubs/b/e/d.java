// Stand-in for JExcelApi's jxl.write.Label (a text cell) under the shrunk name b.e.d.
package b.e;

import jxl.write.Label;

public class d extends Label {

    public d(int column, int row, String text) {
        super(column, row, text);
    }

    public d(int column, int row, String text, i format) {
        super(column, row, text, format);
    }
}
