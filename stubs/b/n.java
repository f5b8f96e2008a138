// Stand-in for JExcelApi's jxl.WorkbookSettings under the shrunk name b.n. The jxl class is final,
// so this wraps one and hands it to jxl when a workbook is created (b.m).
package b;

import java.util.Locale;

import jxl.WorkbookSettings;

public class n {

    final WorkbookSettings settings = new WorkbookSettings();

    /** setLocale */
    public void a(Locale locale) {
        settings.setLocale(locale);
    }
}
