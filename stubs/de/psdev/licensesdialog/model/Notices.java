// Stand-in for the licences-dialog library's Notices: the list of notices the dialog shows.
package de.psdev.licensesdialog.model;

import java.util.ArrayList;
import java.util.List;

public class Notices {

    private final List<Notice> notices = new ArrayList<>();

    public void addNotice(Notice notice) {
        notices.add(notice);
    }

    public List<Notice> getNotices() {
        return notices;
    }
}
