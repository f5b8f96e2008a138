/*
 * Plain holder for one navigation group: a title, an icon resource id (-1 until set) and a list of
 * child labels. getChildren returns that same list, so callers share it rather than receiving a
 * copy.
 */
package com.nortaria.timesheet.nav;

import java.util.ArrayList;
import java.util.List;

public class NavigationGroup {
    private String title;
    private int iconRes;
    private List<String> children;

    public NavigationGroup() {
        title = "";
        iconRes = -1;
        children = new ArrayList<String>();
    }

    public List<String> getChildren() {
        return children;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
    public void addChild(String child) {
        if (children != null) {
            children.add(child);
        }
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public int getIconRes() {
        return iconRes;
    }
}
