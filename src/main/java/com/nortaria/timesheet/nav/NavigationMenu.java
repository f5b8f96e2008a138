/*
 * Builds and runs a navigation drawer with two parts: plain items inflated directly into the
 * menu_layout LinearLayout, and an ExpandableListView of groups with sub-items backed by
 * NavAdapter. Callers add groups and sub-items and then call build to attach the adapter. addItem
 * and addSeparator insert views at given indices. A click records the selection, updates the
 * highlight, reports to the NavigationListener and closes the drawer. The list's height is set to
 * its measured rows while any group is open and to wrap_content when none is. saveState and
 * restoreState carry the selection across recreation.
 */
package com.nortaria.timesheet.nav;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.content.res.AppCompatResources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationMenu {
    private Activity activity;
    private NavigationListener listener;

    private ExpandableListView listView;
    private NavAdapter adapter;

    /**
     * True when the current selection is an expandable-list child, false when it is a plain item
     * in menu_layout. resetSelection uses it to know where to clear the highlight.
     */
    private boolean expanded;
    /**
     * -1 means nothing is selected. For a plain item, selectedItemPos is the position given to
     * addItem, which is also its child index in menu_layout.
     */
    private int selectedGroupPos = -1;
    private int selectedItemPos = -1;

    /**
     * Whether any group is open; adjustListHeight uses it to choose between a measured height and
     * wrap_content.
     */
    private boolean groupExpanded;
    /**
     * Counts addChild calls across all groups. It is saved with the state.
     */
    private int expandedChildCount = 0;

    private List<NavigationGroup> groups = new ArrayList<>();
    /**
     * Maps each group to its own children list; build passes it to NavAdapter by reference.
     */
    private HashMap<NavigationGroup, List<String>> childMap = new HashMap<>();

    /**
     * listviewid must name an ExpandableListView in the activity's current layout, so
     * setContentView has to run before this constructor.
     */
    public NavigationMenu(final Activity activity, int listviewid, final NavigationListener listener) {
        this.activity = activity;
        this.listView = activity.findViewById(listviewid);
        this.listener = listener;

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                // handle individual child item
                resetSelection();

                // resetSelection runs first, while expanded still describes the previous
                // selection, so it clears the old highlight in the right part of the menu. Only
                // after that is the new child stored.
                expanded = true;
                selectedGroupPos = i;
                selectedItemPos = i1;

                if (adapter != null)
                    adapter.setSelection(i, i1);

                // groupPos and itemPos are the clicked child's group and child indices.
                listener.onMenuItemSelected(expanded, selectedGroupPos, selectedItemPos);

                // now close the drawer
                DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);

                // Returning true consumes the click.
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Returning false lets the list expand or collapse the group itself, which then
                // triggers the expand and collapse listeners below.
                return false;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                groupExpanded = true;
                adjustListHeight(true);
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                groupExpanded = false;
                // Another group may still be open after this one collapses, so every group is
                // checked. For example, if groups 0 and 2 are open and 2 collapses, groupExpanded
                // stays true.
                for (int g = 0; g < listView.getExpandableListAdapter().getGroupCount(); g++) {
                    if (listView.isGroupExpanded(g)) groupExpanded = true;
                }
                adjustListHeight(groupExpanded);
            }
        });

        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so this runs once, at the first layout, when the
                // list's width is known for measuring.
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustListHeight(groupExpanded);
            }
        });
    }

    /**
     * Highlights a plain menu item with a grey background, a green label and an icon tinted with
     * colorPrimary. A null view is ignored.
     */
    private void highlightView(View v) {
        if (v != null) {
            v.setBackgroundColor(Color.parseColor("#DEDEDE"));
            TextView submenu = v.findViewById(R.id.submenu);
            submenu.setTextColor(Color.parseColor("#4caf50"));

            ImageView iconimage = (ImageView)v.findViewById(R.id.iconimage);
            ColorStateList csl = AppCompatResources.getColorStateList(activity, R.color.colorPrimary);
            Drawable drawable = DrawableCompat.wrap(iconimage.getDrawable());
            DrawableCompat.setTintList(drawable, csl);
            iconimage.setImageDrawable(drawable);
        }
    }

    /**
     * Clears the previous highlight where it lives: through the adapter for a child, or by
     * restoring the colours of the menu_layout view at selectedItemPos for a plain item. When
     * selectedItemPos is -1, getChildAt returns null and nothing is restored.
     */
    private void resetSelection() {
        if (expanded) {
            if (adapter != null) {
                adapter.clearSelection();
            }
        } else {
            // un-highlight selected item
            if (activity != null) {
                LinearLayout moduleLayout = activity.findViewById(R.id.menu_layout);
                View v = moduleLayout.getChildAt(selectedItemPos);
                if (v != null) {
                    TextView submenu = v.findViewById(R.id.submenu);
                    submenu.setTextColor(TimesheetUtils.getPrimaryTextColor(activity));
                    v.setBackground(ContextCompat.getDrawable(activity, R.drawable.custom_bg));

                    ImageView iconimage = (ImageView)v.findViewById(R.id.iconimage);
                    TimesheetUtils.tintImageIcon(activity, iconimage);
                }
            }
        }

        selectedGroupPos = -1;
        selectedItemPos = -1;
    }

    /**
     * Adds the group to groups only. childMap gets its entry from addSubItem, and NavAdapter looks
     * each group up there.
     */
    public NavigationGroup addGroup(String title, int iconRes) {
        NavigationGroup menuGroup = new NavigationGroup();
        menuGroup.setTitle(title);
        menuGroup.setIconRes(iconRes);

        groups.add(menuGroup);

        return menuGroup;
    }

    /**
     * The adapter shares groups and childMap by reference. Call this after adding groups and
     * sub-items, because later additions are not announced to the list.
     */
    public void build() {
        if (listView != null) {
            adapter = new NavAdapter(activity, groups, childMap, listView);
            listView.setAdapter(adapter);
        }
    }

    /**
     * position is an index in menu_layout, so inserting a separator shifts the indices that later
     * addItem positions and selectedItemPos refer to.
     */
    public void addSeparator(int position) {
        if (activity != null) {
            View separator = activity.getLayoutInflater().inflate(R.layout.nav_separator, null);
            LinearLayout moduleLayout = activity.findViewById(R.id.menu_layout);
            moduleLayout.addView(separator, position);
        }
    }

    /**
     * Call this after build so the adapter exists to re-select a child, and after menu_layout
     * holds its items for a plain-item highlight. A missing key reads as false or 0.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.expanded = savedInstanceState.getBoolean("expandedMenuItem");

            this.selectedGroupPos = savedInstanceState.getInt("selectedGroupPos");
            this.selectedItemPos = savedInstanceState.getInt("selectedItemPos");
            this.groupExpanded = savedInstanceState.getBoolean("groupExpanded");

            this.expandedChildCount = savedInstanceState.getInt("expandedChildCount");

            // restore the expanded/selected item on rotate
            if (this.expanded) {
                // re-select expanded item
                if (adapter != null) {
                    adapter.setSelection(selectedGroupPos, selectedItemPos);
                }
            } else {
                // re-highlight selected menuitem
                if (activity != null) {
                    LinearLayout moduleLayout = activity.findViewById(R.id.menu_layout);
                    View v = moduleLayout.getChildAt(selectedItemPos);
                    highlightView(v);
                }
            }
        }
    }

    /**
     * Appends the child to the group's own list and maps the group to that same list, so adding
     * several children to one group just replaces the entry with the same list.
     */
    public void addSubItem(NavigationGroup group, String child){
        if (group != null) {
            group.addChild(child);
            if (childMap != null) {
                childMap.put(group, group.getChildren());
                expandedChildCount++;
            }
        }
    }

    /**
     * position serves as both the view's tag and its index in menu_layout. Items with expands
     * false take the selection; items with expands true only report the click.
     */
    public void addItem(String menuitem, int iconRes, int position, final boolean expands) {
        View group = activity.getLayoutInflater().inflate(R.layout.nav_menu_item, null);

        TextView title = group.findViewById(R.id.submenu);
        title.setText(menuitem);
        ImageView menuIcon = (ImageView)group.findViewById(R.id.iconimage);
        menuIcon.setImageResource(iconRes);

        TimesheetUtils.tintImageIcon(activity, menuIcon);
        group.setTag(position);

        LinearLayout moduleLayout = activity.findViewById(R.id.menu_layout);

        group.setClickable(true);
        moduleLayout.addView(group, position);

        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expands) {
                    resetSelection();

                    expanded = false;
                    highlightView(v);
                    // A tag that is not an Integer falls back to 0.
                    selectedItemPos = (v.getTag() instanceof Integer)?(Integer)v.getTag():0;
                }

                // Always reported with expanded false and group -1, whether or not the item takes
                // the selection.
                listener.onMenuItemSelected(false, -1, (v.getTag() instanceof Integer)?(Integer)v.getTag():0);

                DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
                drawer.closeDrawer(Gravity.START);
            }
        });
    }

    /**
     * Both branches cast the list's layout params to LinearLayout.LayoutParams, so the list's
     * parent must be a LinearLayout.
     */
    public void adjustListHeight(boolean groupExpanded) {
        // now adjust the height of the expandable list to reflect the expanded items
        if (activity != null && listView != null) {

            if (groupExpanded) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                // The height is the measured height of the groups and their expanded children.
                params.height = measureListHeight();

                listView.setLayoutParams(params);
                listView.refreshDrawableState();

                ScrollView scrollView = activity.findViewById(R.id.scroll);
                scrollView.refreshDrawableState();
            } else {
                ScrollView scrollView = activity.findViewById(R.id.scroll);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                listView.setLayoutParams(params);
                listView.refreshDrawableState();
                scrollView.refreshDrawableState();
            }
        }
    }

    /**
     * Adds the list's padding, the measured height of every group row, the child rows of open
     * groups, and one divider between each pair of rows. Example: 3 groups, one open with 2
     * children, gives 5 rows and 4 dividers.
     */
    private int measureListHeight() {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        if (listAdapter == null) return ViewGroup.LayoutParams.WRAP_CONTENT;
        // The width is fixed to the list's current width and the height left free, so wrapped text
        // is measured at its real height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        int rows = 0;
        for (int g = 0; g < listAdapter.getGroupCount(); g++) {
            boolean open = listView.isGroupExpanded(g);
            // Rows are built fresh with no convertView, so measuring does not disturb the views on
            // screen.
            View groupView = listAdapter.getGroupView(g, open, null, listView);
            groupView.measure(widthSpec, heightSpec);
            height += groupView.getMeasuredHeight();
            rows++;
            if (open) {
                int count = listAdapter.getChildrenCount(g);
                for (int c = 0; c < count; c++) {
                    View childView = listAdapter.getChildView(g, c, c == count - 1, null, listView);
                    childView.measure(widthSpec, heightSpec);
                    height += childView.getMeasuredHeight();
                    rows++;
                }
            }
        }
        if (rows > 1) height += listView.getDividerHeight() * (rows - 1);
        return height;
    }

    /**
     * Places the group expand indicator, measured from the list's right edge. From API 18 the
     * relative variant is used, which follows layout direction.
     */
    public void updateIndicatorBounds() {
        if (listView != null) {
            if (Build.VERSION.SDK_INT < 18) {
                listView.setIndicatorBounds(listView.getRight() - 80, listView.getWidth());
            } else {
                listView.setIndicatorBoundsRelative(listView.getRight() - 120, listView.getWidth() - 30);
            }
        }
    }

    /**
     * Writes the same keys that restoreState reads. A null outState is ignored.
     */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean("expandedMenuItem", expanded);
            outState.putInt("selectedGroupPos", selectedGroupPos);
            outState.putInt("selectedItemPos", selectedItemPos);

            outState.putBoolean("groupExpanded", groupExpanded);
            outState.putInt("expandedChildCount", expandedChildCount);
        }
    }
}
