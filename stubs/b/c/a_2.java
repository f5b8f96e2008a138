// Stand-in for JExcelApi's jxl.format.Alignment under the shrunk name b.c.a_2 (b.c.a in the
// shrunk build): tokens holding jxl's constants.
package b.c;

import jxl.format.Alignment;

public final class a_2 {

    /** GENERAL */
    public static final a_2 a = new a_2(Alignment.GENERAL);
    /** LEFT */
    public static final a_2 b = new a_2(Alignment.LEFT);
    /** CENTRE */
    public static final a_2 c = new a_2(Alignment.CENTRE);
    /** RIGHT */
    public static final a_2 d = new a_2(Alignment.RIGHT);

    public final Alignment value;

    private a_2(Alignment value) {
        this.value = value;
    }
}
