/*
 * Shows the report rows in a RecyclerView, choosing a layout for each row from its type and
 * filling in the name, the duration or quantity, and the amount. getItemViewType returns the row's
 * type, so onCreateViewHolder receives that type to pick a layout and onBindViewHolder fills the
 * holder in bindRow. Rows are replaced as a whole by setRows, which refreshes the entire list.
 * Until setRows is first called, the list shows nothing.
 */
package com.nortaria.timesheet.reports.expenses;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.res.ResourcesCompat;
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

public class ExpensesAdapter extends RecyclerView.Adapter {

    /**
     * Every layout is bound through this one holder. bindRow uses the hours and amount views for
     * every type except 4, and uses the fl background only for type 1.
     */
    public static class ExpenseViewHolder extends BaseViewHolder{
        public TextView nameView;
        public TextView hoursView;
        public TextView amountView;

        public FrameLayout rowBackground;

        ExpenseViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.name);
            hoursView = (TextView)itemView.findViewById(R.id.hours);
            amountView = (TextView)itemView.findViewById(R.id.amount);
            rowBackground = (FrameLayout)itemView.findViewById(R.id.fl);
        }
    }
    private List<ReportRow> rows;
    private Activity activity;



    public ExpensesAdapter(Activity activity){
        this.activity = activity;
    }


    @Override
    public int getItemCount() {
        // Rows are null until setRows is called, so the count falls back to 0.
        return rows != null ? rows.size() : 0;
    }

    /**
     * The base layout serves type 1 and any type not listed here; types 2 to 5 replace it with
     * their own layout.
     */
    public ExpenseViewHolder createRowHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.
                from(parent.getContext()).inflate(R.layout.report_common_item, parent, false);

        if (viewType == 2)
            v = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.report_common_item_l2, parent, false);

        if (viewType == 3)
            v = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.report_common_item_l3, parent, false);

        if (viewType == 4)
            v = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.report_common_item_title, parent, false);

        if (viewType == 5)
            v = LayoutInflater.
                    from(parent.getContext()).inflate(R.layout.report_common_item_total, parent, false);

        return new ExpenseViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ExpenseViewHolder)holder, position);
    }

    public void bindRow(ExpenseViewHolder holder, int position){
        ReportRow row = rows.get(position);
        holder.nameView.setText(row.getName());
        // A title row shows only its name and hides it when the name is empty, which happens when
        // no employer is named in the report options.
        if (row.getType() == 4) {
            if (!row.getName().isEmpty())
                holder.nameView.setVisibility(View.VISIBLE);
            else
                holder.nameView.setVisibility(View.GONE);
        } else {
            if (row.getType() == 1) {
                if (TimesheetUtils.isNightMode(activity)) {
                    Resources res = activity.getResources();

                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(res, R.color.colorCardBackgroundNight, null));
                } else
                    holder.rowBackground.setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorLiteBack, null));
            }
            // Made visible again first, because a recycled holder may have been hidden by an
            // earlier row with zero quantity.
            holder.hoursView.setVisibility(View.VISIBLE);
            // Non-zero hours are shown as a duration. Otherwise the quantity and unit are shown,
            // so qty 2.5 with unit "km" reads "2.5 km", and a quantity of 0 hides the field.
            if (row.getHours() != 0) {

                holder.hoursView.setText(PeriodUtils.formatDuration(row.getHours()));
            }
            else {

                holder.hoursView.setText(Float.toString(row.getQty()) + " " + row.getUnit());
                if (row.getQty() == 0.0f)
                    holder.hoursView.setVisibility(View.GONE);
            }
            // A row without an amount, such as a heading before its sum is set, is shown as a
            // formatted zero.
            if (row.getAmount() == null)
                holder.amountView.setText(new Money(0).format());
            else holder.amountView.setText(row.getAmount().format());
        }
    }



    public void setRows(List<ReportRow> rows){
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }



}
