// Stand-in for the licences-dialog library's GNU Lesser General Public License 3 (the app gives it
// to JExcelApi).
package de.psdev.licensesdialog.licenses;

public class GnuLesserGeneralPublicLicense3 extends License {

    @Override
    public String getName() {
        return "GNU Lesser General Public License 3";
    }

    @Override
    public String getUrl() {
        return "https://www.gnu.org/licenses/lgpl-3.0.html";
    }
}
