/*
 * Displays report rows in a RecyclerView, using each row's type number as its view type so that
 * createHolder picks one of five layouts and bindHolder fills it. The activity hands over a new
 * list through setRows, which swaps the reference and redraws everything. The held activity
 * supplies the night-mode check and color resources for employer rows.
 */
package com.nortaria.timesheet.reports.netpay;

import android.app.Activity;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.reports.ReportRow;

import java.util.List;

public class NetpayAdapter extends RecyclerView.Adapter {

    /**
     * Stays null until the first setRows call; getItemCount reports 0 in that case, so nothing is
     * bound before the first load.
     */
    private List<ReportRow> rows;
    private Activity activity;

    public NetpayAdapter(Activity activity)
    {
        this.activity = activity;
    }

    /*------------------------------------------------------------------------------------------------------------------
     | Basic RecyclerView tasks
     -----------------------------------------------------------------------------------------------------------------*/
    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    /**
     * Always inflates the base layout first and replaces it for types 2 to 5; type 1 and any
     * unmatched type keep report_common_item. For example, viewType 3 ends up with
     * report_common_item_l3.
     */
    public ViewHolder createHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_common_item, viewGroup, false);
        if( viewType == 2 ) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_common_item_l2, viewGroup, false);
        }else if( viewType == 3 ) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_common_item_l3, viewGroup, false);
        }else if( viewType == 4 ) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_common_item_title, viewGroup, false);
        }else if( viewType == 5 ) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_common_item_total, viewGroup, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((ViewHolder)viewHolder, i);
    }

    /**
     * The view type equals the row type, so the holder passed in was inflated with the layout for
     * this row. Type 4 rows only get their name, which is hidden when empty; every other type also
     * gets hours and amount.
     */
    public void bindHolder(ViewHolder holder, int position) {

        ReportRow row = rows.get(position);
        holder.nameView.setText(row.getName());
        if( row.getType() == 4 ) {
            if (!row.getName().isEmpty()) {
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
        }else{
            
            // Only type 1 rows get a background set here. Holders are recycled only within the
            // same view type, so this color never leaks onto rows of other types.
            if( row.getType() == 1 ) {
                if (TimesheetUtils.isNightMode(activity)) {
                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorCardBackgroundNight, null));
                } else {
                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorLiteBack, null));
                }
            }

            holder.hoursView.setText(PeriodUtils.formatDuration(row.getHours()));
            // A null amount is shown as a formatted zero, so rows created without a Money value
            // still display an amount.
            if( null == row.getAmount() ) {
                holder.amountView.setText(new Money(0L).format());
            }else{
                holder.amountView.setText(row.getAmount().format());
            }
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, and notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setRows( List<ReportRow> rows ) {
        this.rows = rows;
        notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    /*------------------------------------------------------------------------------------------------------------------
     | Row holder
     -----------------------------------------------------------------------------------------------------------------*/
    public static class ViewHolder extends BaseViewHolder {
        public TextView nameView;
        public TextView hoursView;
        public TextView amountView;
        public FrameLayout rowBackground;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per inflated layout, so binding never searches the view
            // tree again; rowBackground is cast to FrameLayout from R.id.fl.
            nameView = (TextView) itemView.findViewById(R.id.name);
            hoursView = (TextView) itemView.findViewById(R.id.hours);
            amountView = (TextView) itemView.findViewById(R.id.amount);
            rowBackground = (FrameLayout) itemView.findViewById(R.id.fl);
        }
    }
}
