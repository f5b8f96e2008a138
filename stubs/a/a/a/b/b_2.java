// Stand-in for the licences-dialog library's Notices (shrunk name a.a.a.b.b): the list of notices
// the dialog shows.
package a.a.a.b;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private final List<a_2> notices = new ArrayList<>();

    /** addNotice */
    public void a(a_2 notice) {
        notices.add(notice);
    }

    public List<a_2> getNotices() {
        return notices;
    }
}
