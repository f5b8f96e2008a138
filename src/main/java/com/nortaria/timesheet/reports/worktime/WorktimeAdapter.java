/*
 * Binds the ReportRow list from ReportWorktimeActivity to a RecyclerView, inflating a layout for
 * each row type and filling in the name and the duration. setRows replaces the whole list and
 * redraws it; until it is first called, the adapter reports no items.
 */
package com.nortaria.timesheet.reports.worktime;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.reports.ReportRow;

import java.util.List;

/**
 * Shows work time report rows on the common report row layouts, the row type being the view type:
 * 1 employer, 2 kind of time, 3 employee, 4 title, 5 total. A row shows a name and a duration; the
 * layouts' amount column stays hidden, since this report has no money.
 */
public class WorktimeAdapter extends RecyclerView.Adapter {

    /**
     * Null until setRows runs; getItemCount treats null as empty.
     */
    private List<ReportRow> rows;
    private Activity activity;

    public WorktimeAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type serves as the view type, so onCreateViewHolder can pick the layout and
        // holders are only reused for rows of the same type.
        return rows.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1, and any type not listed below, uses the plain layout.
        int layout = R.layout.report_common_item;
        if (viewType == 2) {
            layout = R.layout.report_common_item_l2;
        } else if (viewType == 3) {
            layout = R.layout.report_common_item_l3;
        } else if (viewType == 4) {
            layout = R.layout.report_common_item_title;
        } else if (viewType == 5) {
            layout = R.layout.report_common_item_total;
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        ReportRow row = rows.get(position);
        holder.nameView.setText(row.getName());
        // Hidden on every bind, since this report shows durations only.
        holder.amountView.setVisibility(View.GONE);
        if (row.getType() == 4) {
            // The title row hides itself when there is no filter to name.
            holder.nameView.setVisibility(row.getName().isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            // Only employer rows get a background colour, chosen for night or day mode; other
            // types keep their layout's background.
            if (row.getType() == 1) {
                if (TimesheetUtils.isNightMode(activity)) {
                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorCardBackgroundNight, null));
                } else {
                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorLiteBack, null));
                }
            }
            // Hours hold minutes from the report totals, formatted by PeriodUtils.
            holder.hoursView.setText(PeriodUtils.formatDuration(row.getHours()));
        }
    }

    public void setRows(List<ReportRow> rows) {
        this.rows = rows;
        // Redraws the whole list; no per-item change events are sent.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView hoursView;
        public TextView amountView;
        public FrameLayout rowBackground;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            hoursView = (TextView) itemView.findViewById(R.id.hours);
            amountView = (TextView) itemView.findViewById(R.id.amount);
            rowBackground = (FrameLayout) itemView.findViewById(R.id.fl);
        }
    }
}
