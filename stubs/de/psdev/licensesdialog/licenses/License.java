// Stand-in for the licences-dialog library's licence base class: a licence is shown by its name
// and the address of its text.
package de.psdev.licensesdialog.licenses;

public abstract class License {

    public abstract String getName();

    public abstract String getUrl();
}
