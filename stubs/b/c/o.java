// Stand-in for JExcelApi's jxl.format.UnderlineStyle under the shrunk name b.c.o: tokens holding
// jxl's constants.
package b.c;

import jxl.format.UnderlineStyle;

public final class o {

    /** NO_UNDERLINE */
    public static final o a = new o(UnderlineStyle.NO_UNDERLINE);

    public final UnderlineStyle value;

    private o(UnderlineStyle value) {
        this.value = value;
    }
}
