// Stand-in for JExcelApi's jxl.Workbook under the shrunk name b.m: creates a writable workbook
// through jxl and wraps it as b.e.n.
package b;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;

public class m {

    /** createWorkbook(File, WorkbookSettings) */
    public static b.e.n a(File file, n settings) throws IOException {
        return new b.e.n(Workbook.createWorkbook(file, settings.settings));
    }
}
