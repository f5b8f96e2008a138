// Stand-in for JExcelApi's jxl.write.WritableImage under the shrunk name b.e.l.
package b.e;

import jxl.biff.drawing.Drawing;
import jxl.write.WritableImage;

public class l extends WritableImage {

    /** MOVE_AND_SIZE_WITH_CELLS */
    public static final Drawing.ImageAnchorProperties d = WritableImage.MOVE_AND_SIZE_WITH_CELLS;

    /** (column, row, width in columns, height in rows, image data) */
    public l(double column, double row, double width, double height, byte[] data) {
        super(column, row, width, height, data);
    }

    /** setImageAnchor */
    public void a(Drawing.ImageAnchorProperties anchor) {
        setImageAnchor(anchor);
    }
}
