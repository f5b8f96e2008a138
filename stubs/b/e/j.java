// Stand-in for JExcelApi's jxl.write.WritableFont under the shrunk name b.e.j. jxl's BoldStyle
// class is not public, so f and g are own tokens that pick jxl's NO_BOLD or BOLD.
package b.e;

import jxl.write.WritableFont;
import jxl.write.WriteException;

public class j extends WritableFont {

    /** ARIAL */
    public static final FontName b_6 = ARIAL;
    /** NO_BOLD */
    public static final Weight f = new Weight(false);
    /** BOLD */
    public static final Weight g = new Weight(true);

    /** Bold or not bold, standing for jxl's BoldStyle. */
    public static final class Weight {
        final boolean bold;

        private Weight(boolean bold) {
            this.bold = bold;
        }
    }

    public j(FontName name, int points) {
        super(name, points);
    }

    public j(FontName name, int points, Weight weight) {
        super(name, points, weight.bold ? BOLD : NO_BOLD);
    }

    public j(FontName name, int points, Weight weight, boolean italic, b.c.o underline, b.c.e colour) {
        super(name, points, weight.bold ? BOLD : NO_BOLD, italic, underline.value, colour.value);
    }

    /** setColour */
    public void a(b.c.e colour) throws WriteException {
        setColour(colour.value);
    }
}
