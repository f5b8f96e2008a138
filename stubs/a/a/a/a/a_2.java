// Stand-in for the licences-dialog library's Apache License 2.0 (shrunk name a.a.a.a.a).
package a.a.a.a;

public class a_2 extends License {

    @Override
    public String getName() {
        return "Apache Software License 2.0";
    }

    @Override
    public String getUrl() {
        return "https://www.apache.org/licenses/LICENSE-2.0";
    }
}
