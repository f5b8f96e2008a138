/*
 * Expandable-list adapter that draws navigation groups with icons, their text children, and a
 * highlight on one selected child. Groups come from a list and children from a map keyed by group
 * object; both are held by reference, not copied. setSelection stores a group/child pair and
 * invalidates the list so child rows are fetched again. getChildView compares each row with that
 * pair to choose highlight or normal colours. Positions serve as ids for both groups and children.
 */
package com.nortaria.timesheet.nav;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

import java.util.HashMap;
import java.util.List;

public class NavAdapter extends BaseExpandableListAdapter {
    private Context context;

    private HashMap<NavigationGroup, List<String>> childMap;
    private List<NavigationGroup> groups;

    /**
     * -1 in either field means nothing is selected, as set by the constructor and clearSelection.
     */
    private int selectedGroup;
    private int selectedChild;

    ExpandableListView listView;

    public NavAdapter(Context context, List<NavigationGroup> groups, HashMap<NavigationGroup, List<String>> childMap, ExpandableListView listView) {
        this.context = context;
        this.groups = groups;
        this.childMap = childMap;

        this.listView = listView;

        selectedGroup = -1;
        selectedChild = -1;
    }

    public void clearSelection() {
        setSelection(-1,-1);
    }
    public void setSelection(int selectedGroup, int selectedChild) {
        this.selectedGroup = selectedGroup;
        this.selectedChild = selectedChild;
        // Invalidating makes the list fetch its rows again, which removes the old highlight and
        // draws the new one.
        notifyDataSetInvalidated();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Every group in groups needs an entry in childMap, which NavigationMenu.addSubItem
        // creates, or this lookup and getChildrenCount fail.
        return childMap.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so layout params on the XML root are not applied.
            convertView = inflater.inflate(R.layout.nav_submenu_item, null);
        }

        TextView submenu = convertView.findViewById(R.id.submenu);
        submenu.setText(childText);

        // highlight selected item
        if (groupPosition == selectedGroup && childPosition == selectedChild) {
            // Both indices must match, so the -1/-1 default highlights no row.
            convertView.setBackgroundColor(Color.parseColor("#DEDEDE"));
            submenu.setTextColor(Color.parseColor("#4caf50"));
        } else {
            // Normal colours are reset explicitly because convertView may be a recycled row that
            // was highlighted.
            submenu.setTextColor(TimesheetUtils.getPrimaryTextColor(context));
            convertView.setBackground(ContextCompat.getDrawable(context, R.drawable.custom_bg));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childMap.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so the stable ids reported below hold only while groups and children
        // are not reordered or changed.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        NavigationGroup menuGroup = (NavigationGroup) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.nav_menu_item, null);
        }

        TextView menuitem = convertView.findViewById(R.id.submenu);
        menuitem.setText(menuGroup.getTitle());

        ImageView menuIcon = convertView.findViewById(R.id.iconimage);
        menuIcon.setImageResource(menuGroup.getIconRes());

        // The tint is reapplied because setImageResource has just loaded a fresh drawable.
        TimesheetUtils.tintImageIcon(context, menuIcon);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child accepts clicks, which lets NavigationMenu's child click listener fire.
        return true;
    }
}
