/*
 * Supplies the rows of a home-screen widget's collection view from the records returned by
 * TrackerQueries. onDataSetChanged reloads those records into the items list, and getCount and
 * getViewAt then read that same list to build one RemoteViews row per position. Each row uses one
 * of three layouts: one for kind 1 items, one for running items, and a plain one for the rest.
 * Rows whose kind is 2 carry a fill-in intent with the item's details, and every other row carries
 * a fill-in intent marked with 0, so a click can tell the two apart.
 */
package com.nortaria.timesheet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.timesheet.nortaria.ColorUtils;
import com.nortaria.timesheet.tracker.TrackerItem;
import com.nortaria.timesheet.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class TrackerWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    /**
     * Stays null until the first load that returns a non-null list, and each such load replaces it
     * with a new list.
     */
    private List<TrackerItem> items;

    public TrackerWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // A null result keeps the previous list, so the widget goes on showing the last loaded
        // rows rather than going empty.
        List<TrackerItem> records = new TrackerQueries().getAllRecords();
        if (records != null) {
            items = new ArrayList<TrackerItem>();
            Iterator<TrackerItem> it = records.iterator();
            while (it.hasNext()) {
                items.add(it.next());
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // A null or empty list both count as 0 rows.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // This default row is what comes back if the guard below returns early or an exception is
        // thrown before a specific layout is picked.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item_l1);

        try {
            // With 3 items, position 3 passes this test, and the get below then throws, which the
            // catch at the end turns into the default row.
            if (items == null || items.size() < position)
                return row;

            TrackerItem item = items.get(position);

            // The layout is picked in order: kind 1 first, then running items, then everything
            // else.
            if (item.getKind() == 1) {
                row = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item_l1);
                row.setTextViewText(R.id.name, item.getHeaderName());
                row.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
            } else if (item.isRunning()) {

                row = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item_running);

                if (item.getEmployee() != null)
                    row.setTextViewText(R.id.name, item.getEmployee().getPerson().getName());

                int bgColor = Color.WHITE;
                if (item.getShiftType() != null)
                    bgColor = item.getShiftType().getTimeType().getColor();

                row.setInt(R.id.back, "setBackgroundColor", bgColor);

                // Text is black on a light background and white on a dark one, so it stays
                // readable on any time-type colour.
                if (ColorUtils.isLightColor(bgColor)) {
                    row.setInt(R.id.name, "setTextColor", Color.BLACK);
                    row.setInt(R.id.shift_type, "setTextColor", Color.BLACK);
                    row.setInt(R.id.since, "setTextColor", Color.BLACK);
                } else {
                    row.setInt(R.id.name, "setTextColor", Color.WHITE);
                    row.setInt(R.id.shift_type, "setTextColor", Color.WHITE);
                    row.setInt(R.id.since, "setTextColor", Color.WHITE);
                }

                String shiftType = "";
                if (item.getShiftType() != null) {
                    String time = DateFormat.getTimeFormat(App.getInstance()).format(new Date(item.getShiftType().getStartTime()));
                    shiftType = item.getShiftType().getName() + " " + time;
                }

                // Parts are joined with ", " only once some text is already there. For example,
                // shift "Day 08:00", project "Site A" and an empty comment give "Day 08:00, Site
                // A", while a missing shift type and project "Site A" give just "Site A".
                shiftType += !item.getProjectName().isEmpty() ? (shiftType.isEmpty() ? "" : ", ") + item.getProjectName() : "";
                shiftType += !item.getComment().isEmpty() ? (shiftType.isEmpty() ? "" : ", ") + item.getComment() : "";

                row.setTextViewText(R.id.shift_type, shiftType);

                // The start time is shown with the device's date and time formats, for example
                // "since 3/4/21 08:00", depending on locale.
                String date = DateFormat.getDateFormat(App.getInstance()).format(item.getStartTime()) + " ";
                date += DateFormat.getTimeFormat(App.getInstance()).format(item.getStartTime());

                row.setTextViewText(R.id.since, App.getInstance().getString(R.string.since) + " " + date);

            } else {
                row = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget_item);

                if (item.getEmployee() != null)
                    row.setTextViewText(R.id.name, item.getEmployee().getPerson().getName());

                row.setInt(R.id.back, "setBackgroundColor", Color.WHITE);
            }

            // Only kind 2 rows carry the item details, with EXTRA_ITEM_EMPLOYEE set to 1. Every
            // other row sends 0 in that extra.
            if (item.getKind() == 2) {
                Bundle extras = new Bundle();
                extras.putBoolean("com.nortaria.timesheet.EXTRA_ITEM_RUNNING", item.isRunning());
                extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_ID", item.getEmployeeId());

                if (item.getEmployee() != null)
                    extras.putString("com.nortaria.timesheet.EXTRA_ITEM_NAME", item.getEmployee().getPerson().getName());

                extras.putString("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYER_NAME", item.getHeaderName());
                extras.putString("com.nortaria.timesheet.EXTRA_ITEM_PROJECT_NAME", item.getProjectName());

                if (item.getShiftType() != null)
                    extras.putString("com.nortaria.timesheet.EXTRA_ITEM_SHIFT_TYPE_NAME", item.getShiftType().getName());

                extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE", 1);

                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                row.setOnClickFillInIntent(R.id.back, fillInIntent);
            } else {
                Bundle extras = new Bundle();
                extras.putLong("com.nortaria.timesheet.EXTRA_ITEM_EMPLOYEE", 0);

                Intent fillInIntent = new Intent();
                fillInIntent.putExtras(extras);
                row.setOnClickFillInIntent(R.id.back, fillInIntent);
            }

        } catch (Exception ex) {

        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three item layouts that getViewAt can inflate.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
