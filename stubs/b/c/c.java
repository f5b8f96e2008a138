// Stand-in for JExcelApi's jxl.format.BorderLineStyle under the shrunk name b.c.c: tokens holding
// jxl's constants.
package b.c;

import jxl.format.BorderLineStyle;

public final class c {

    /** THIN */
    public static final c b = new c(BorderLineStyle.THIN);
    /** MEDIUM */
    public static final c c = new c(BorderLineStyle.MEDIUM);

    public final BorderLineStyle value;

    private c(BorderLineStyle value) {
        this.value = value;
    }
}
