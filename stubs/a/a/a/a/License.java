// Stand-in for the licences-dialog library's licence base class (its shrunk name is never used by
// the app): a licence is shown by its name and the address of its text.
package a.a.a.a;

public abstract class License {

    public abstract String getName();

    public abstract String getUrl();
}
