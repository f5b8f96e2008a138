// Stand-in for the licences-dialog library's GNU Lesser General Public License 3 (shrunk name
// a.a.a.a.i, read from the library's class order; the app gives it to JExcelApi).
package a.a.a.a;

public class i extends License {

    @Override
    public String getName() {
        return "GNU Lesser General Public License 3";
    }

    @Override
    public String getUrl() {
        return "https://www.gnu.org/licenses/lgpl-3.0.html";
    }
}
