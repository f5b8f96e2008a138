package com.nortaria.timesheet.time_types;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.TimeTypeTable;

import java.util.List;

/**
 * Adapter for time type rows: colour swatch, code and name. A swiped row is removed only after a
 * background check finds the time type unused by shift types and timesheet records.
 */
public class TimeTypeAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    private List<TimeType> items;
    private final ItemDeleteListener deleteListener;
    private Activity activity;
    private ItemClickListener clickListener;

    public TimeTypeAdapter(ItemDeleteListener deleteListener, Activity activity, ItemClickListener clickListener) {
        this.deleteListener = deleteListener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.time_type_item, parent, false);
        return new TimeTypeViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TimeTypeViewHolder holder = (TimeTypeViewHolder) viewHolder;
        TimeType timeType = items.get(position);
        holder.colorView.setBackgroundColor(timeType.getColor());
        holder.codeView.setText(timeType.getCode());
        holder.nameView.setText(timeType.getName());
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because rows may have moved since binding.
                int pos = holder.getAdapterPosition();
                clickListener.onItemClick(pos, 0, items.get(pos));
            }
        });
    }

    /**
     * Keeps the given list; a successful swipe-delete removes from it, so it must be mutable.
     */
    public void setItems(List<TimeType> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The swipe only starts the check; the row stays until the task has finished.
        DeleteTimeTypeTask task = new DeleteTimeTypeTask();
        if (position >= 0 && position <= items.size() - 1) {
            task.timeType = items.get(position);
        }
        task.execute(position);
    }

    @Override
    public void onItemClear() {
    }

    private class DeleteTimeTypeTask extends AsyncTask<Integer, Void, String> {

        private int position;
        private TimeType timeType;

        @Override
        protected String doInBackground(Integer... params) {
            String warning = null;
            position = params[0];
            if (timeType != null) {
                // A non-null text names the records that still use the time type.
                warning = new TimeTypeTable().getUsageText(timeType.getId());
            }
            return warning;
        }

        @Override
        protected void onPostExecute(String warning) {
            if (warning == null) {
                // Looked up again, because rows may have moved or the list may have been replaced meanwhile.
                position = items.indexOf(timeType);
                if (position >= 0 && position <= items.size() - 1) {
                    TimeType removed = items.remove(position);
                    notifyItemRemoved(position);
                    deleteListener.onItemDeleted(removed, removed.getId());
                }
            } else {
                // The row comes back and the dialog says where the time type is used.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + warning);
            }
        }
    }

    public static class TimeTypeViewHolder extends BaseViewHolder implements Swipeable {

        public TextView colorView;
        public TextView codeView;
        public TextView nameView;
        private Activity activity;

        TimeTypeViewHolder(View v, Activity activity) {
            super(v);
            this.activity = activity;
            colorView = (TextView) v.findViewById(R.id.time_type_color);
            codeView = (TextView) v.findViewById(R.id.code);
            nameView = (TextView) v.findViewById(R.id.name);
            itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }
}
