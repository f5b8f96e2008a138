// Stand-in for JExcelApi's jxl.write.WritableCellFormat under the shrunk name b.e.i; the b.c
// tokens are turned back into jxl's format constants.
package b.e;

import jxl.write.WritableCellFormat;
import jxl.write.WriteException;

public class i extends WritableCellFormat {

    public i(j font) {
        super(font);
    }

    /** setBorder(Border, BorderLineStyle) */
    public void a(b.c.b_2 border, b.c.c style) throws WriteException {
        setBorder(border.value, style.value);
    }

    /** setAlignment */
    public void b(b.c.a_2 alignment) throws WriteException {
        setAlignment(alignment.value);
    }

    /** setVerticalAlignment */
    public void b(b.c.p alignment) throws WriteException {
        setVerticalAlignment(alignment.value);
    }

    /** setWrap */
    public void c(boolean wrap) throws WriteException {
        setWrap(wrap);
    }

    /** setBackground */
    public void a(b.c.e colour) throws WriteException {
        setBackground(colour.value);
    }
}
