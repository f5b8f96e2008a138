// Stand-in for the licences-dialog library's Mozilla Public License 1.1 (the app gives it to
// MaterialSheetFab).
package de.psdev.licensesdialog.licenses;

public class MozillaPublicLicense11 extends License {

    @Override
    public String getName() {
        return "Mozilla Public License 1.1";
    }

    @Override
    public String getUrl() {
        return "https://www.mozilla.org/en-US/MPL/1.1/";
    }
}
