// Stand-in for the licences-dialog library's Apache License 2.0.
package de.psdev.licensesdialog.licenses;

public class ApacheSoftwareLicense20 extends License {

    @Override
    public String getName() {
        return "Apache Software License 2.0";
    }

    @Override
    public String getUrl() {
        return "https://www.apache.org/licenses/LICENSE-2.0";
    }
}
