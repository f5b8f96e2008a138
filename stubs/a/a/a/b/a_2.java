// Stand-in for the licences-dialog library's Notice (shrunk name a.a.a.b.a): one library with its
// address, copyright line and licence.
package a.a.a.b;

import a.a.a.a.License;

public class a_2 {

    private final String name;
    private final String url;
    private final String copyright;
    private final License license;

    public a_2(String name, String url, String copyright, License license) {
        this.name = name;
        this.url = url;
        this.copyright = copyright;
        this.license = license;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }

    public License getLicense() {
        return license;
    }
}
