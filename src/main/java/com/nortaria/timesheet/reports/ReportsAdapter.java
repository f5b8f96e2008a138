/*
 * Shows report titles in a RecyclerView and sends a tap on a row's swipable content to an
 * ItemActionListener as the row position, button 0 and the item.
 */
package com.nortaria.timesheet.reports;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;

import java.util.List;

public class ReportsAdapter extends RecyclerView.Adapter {

    public static class ReportViewHolder extends BaseViewHolder {

        public TextView nameView;

        /**
         * Both ids must exist in R.layout.report_item; taps are caught on swipableContent, not on
         * the whole row.
         */
        ReportViewHolder(View view) {

            super(view);
            nameView = (TextView) view.findViewById(R.id.report_name);
            swipableContent = (RelativeLayout) view.findViewById(R.id.swipable_content);
        }
    }

    private ItemActionListener listener;
    private List<ReportItem> items;

    public ReportsAdapter(ItemActionListener listener) {

        this.listener = listener;
    }

    @Override
    public int getItemCount() {

        // Gives 0 until setItems runs, so bind is never reached with a null list.
        return items != null ? items.size() : 0;
    }

    public ReportViewHolder createHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = inflater.inflate(R.layout.report_item, parent, false);

        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates ReportViewHolder.
        bind((ReportsAdapter.ReportViewHolder)holder, position);
    }

    /**
     * The position is captured at bind time; setItems calls notifyDataSetChanged, so every row
     * rebinds and its captured position matches the new list.
     */
    public void bind(ReportViewHolder holder, final int position) {

        holder.nameView.setText(items.get(position).getName());
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(position,
                        0, items.get(position));
            }
        });
    }

    public void setItems(List<ReportItem> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }
}
