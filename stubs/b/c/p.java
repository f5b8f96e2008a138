// Stand-in for JExcelApi's jxl.format.VerticalAlignment under the shrunk name b.c.p: tokens
// holding jxl's constants.
package b.c;

import jxl.format.VerticalAlignment;

public final class p {

    /** TOP */
    public static final p a = new p(VerticalAlignment.TOP);
    /** CENTRE */
    public static final p b = new p(VerticalAlignment.CENTRE);

    public final VerticalAlignment value;

    private p(VerticalAlignment value) {
        this.value = value;
    }
}
