/*
 * Shows shift types as swipeable list rows and decides whether a swiped row may be deleted. Rows
 * show the name, the time type's colour and code, and the duration and start time; a tap on a row
 * goes to the click listener with the bound ShiftType. A swipe starts DeleteTask, which asks
 * ShiftTypeTable for a usage summary off the main thread. A null summary removes the item and
 * reports it to the ItemDeleteListener. Otherwise every row is redrawn, which puts the swiped row
 * back, and a dialog gives the usage summary. setItems must supply the list before rows can bind.
 */
package com.nortaria.timesheet.shift_types;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.ShiftTypeTable;

import java.util.List;

public class ShiftTypeAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Gets each shift type after it has been removed from the list, together with its id, so the
     * caller can delete the stored record.
     */
    private final ItemDeleteListener callback;
    /**
     * Stays null until setItems is called, and getItemCount reports 0 until then; DeleteTask later
     * removes entries from this same list.
     */
    private List<ShiftType> items;
    private Activity activity;
    private ItemClickListener clickListener;

    public ShiftTypeAdapter(ItemDeleteListener callback, Activity activity,
                            ItemClickListener clickListener) {
        this.callback = callback;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null? items.size(): 0;
    }

    @Override
    public ShiftTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * The viewType is ignored because every row uses the same shift_type_item layout.
     */
    public ShiftTypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shift_type_item, parent, false);
        return new ShiftTypeViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ShiftTypeViewHolder) holder, position);
    }

    public void bindItem(final ShiftTypeViewHolder holder, int position) {
        ShiftType item = items.get(position);
        holder.name.setText(item.getName());
        // Without a time type, the swatch and code are cleared explicitly, so a recycled row never
        // keeps the colour or code of the item it showed before.
        if (item.getTimeType() != null) {
            holder.colorView.setBackgroundColor(item.getTimeType().getColor());
            holder.codeText.setText(item.getTimeType().getCode());
        } else {
            holder.colorView.setBackgroundColor(Color.TRANSPARENT);
            holder.codeText.setText("");
        }
        String startTime = activity.getString(R.string.starts) + " " +
                DateFormat.getTimeFormat(activity).format(item.getStartTime());
        // The row text is the formatted duration, then " , ", then the "starts" label and the
        // start time in the device's time format, for example "8:00 , Starts 07:30" in the form
        // that PeriodUtils gives.
        holder.shiftText.setText(PeriodUtils.formatDuration(item.getDuration()) +
                " , " + startTime);
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens rather than captured at bind
                        // time, because later inserts or removals shift rows; NO_POSITION means
                        // the row is being removed or laid out.
                        int position = holder.getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The id argument is always 0 here; the receiver gets the id from the
                        // ShiftType itself.
                        clickListener.onItemClick(position, 0l, items.get(position));
                    }
                }
        );
    }

    /**
     * The list reference is stored as given, so later removals in DeleteTask change the caller's
     * list too.
     */
    public void setItems(List<ShiftType> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag, so rows cannot be reordered.
        return false;
    }

    @Override
    public void onItemClear() {
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The row stays swiped until DeleteTask finishes, and only then is the row removed or
        // restored.
        new DeleteTask().execute(position);
    }

    // looks up whether the shift type is still in use; only an unused one is removed
    private class DeleteTask extends AsyncTask<Integer, Void, String> {

        /**
         * Holds the requested position at first, then the position found again for the same item
         * once the background check is done.
         */
        private int position;

        /** The shift type that was checked, so its current row can be found again. */
        private ShiftType shiftType;

        @Override
        protected String doInBackground(Integer... params) {
            position = params[0];
            // An out-of-range position, for example 5 in a four-item list, leaves shiftType null,
            // and onPostExecute then only redraws the list.
            if (position >= 0 && position <= items.size() - 1) {
                shiftType = items.get(position);
                long shiftTypeId = shiftType.getId();
                ShiftTypeTable shiftTypeTable = new ShiftTypeTable();
                String usage = shiftTypeTable.getUsageSummary(shiftTypeId);
                return usage;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String usage) {
            super.onPostExecute(usage);
            if (shiftType == null) {
                notifyDataSetChanged();
                return;
            }
            if (usage == null) {
                // The item is found again by identity because the list may have changed while the
                // query ran; if it is gone, indexOf gives -1 and nothing is removed or reported.
                position = items.indexOf(shiftType);
                if (position >= 0) {
                    ShiftType removedItem = items.remove(position);
                    notifyItemRemoved(position);
                    callback.onItemDeleted(removedItem, removedItem.getId());
                }
            } else {
                // Redrawing all rows moves the swiped row back into place before the dialog
                // explains why the shift type cannot be deleted.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + usage);
            }
        }
    }


    static public class ShiftTypeViewHolder extends BaseViewHolder implements
            Swipeable {
        private Activity activity;
        public TextView name;
        public TextView colorView;
        public TextView shiftText;
        public TextView codeText;

        ShiftTypeViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            name = (TextView) itemView.findViewById(R.id.name);
            colorView = (TextView) itemView.findViewById(R.id.shift_type_color);
            shiftText = (TextView) itemView.findViewById(R.id.shift);
            codeText = (TextView) itemView.findViewById(R.id.code);
            itemDelete = (LinearLayout) itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row picked up by a swipe, dark grey in night mode and light grey
            // otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the normal background and slides the content back to x = 0, so a recycled
            // row is never shown half swiped.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }


}
