// Stand-in for JExcelApi's jxl.write.WritableWorkbook under the shrunk name b.e.n. jxl hands out
// an internal implementation object, so this wraps it.
package b.e;

import java.io.IOException;

import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class n {

    private final WritableWorkbook workbook;

    public n(WritableWorkbook workbook) {
        this.workbook = workbook;
    }

    /** createSheet(name, index) */
    public m a(String name, int index) {
        return new m(workbook.createSheet(name, index));
    }

    /** write() */
    public void c() throws IOException {
        workbook.write();
    }

    /** close() */
    public void b() throws IOException, WriteException {
        workbook.close();
    }
}
