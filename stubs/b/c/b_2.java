// Stand-in for JExcelApi's jxl.format.Border under the shrunk name b.c.b_2 (b.c.b in the shrunk
// build): tokens holding jxl's constants.
package b.c;

import jxl.format.Border;

public final class b_2 {

    /** NONE */
    public static final b_2 a = new b_2(Border.NONE);
    /** ALL */
    public static final b_2 b = new b_2(Border.ALL);
    /** TOP */
    public static final b_2 c = new b_2(Border.TOP);
    /** BOTTOM */
    public static final b_2 d = new b_2(Border.BOTTOM);
    /** LEFT */
    public static final b_2 e = new b_2(Border.LEFT);
    /** RIGHT */
    public static final b_2 f = new b_2(Border.RIGHT);

    public final Border value;

    private b_2(Border value) {
        this.value = value;
    }
}
