// Stand-in for the licences-dialog library's Mozilla Public License 1.1 (shrunk name a.a.a.a.m,
// read from the library's class order; the app gives it to MaterialSheetFab).
package a.a.a.a;

public class m extends License {

    @Override
    public String getName() {
        return "Mozilla Public License 1.1";
    }

    @Override
    public String getUrl() {
        return "https://www.mozilla.org/en-US/MPL/1.1/";
    }
}
