/*
 * Shows the breaks of a shift type as swipeable rows, passes taps to a click listener and deletes
 * a row as soon as it is swiped. Each row shows how many minutes after the start the break begins
 * and how long it lasts. A swipe removes the item from the held list, updates the view and reports
 * the Break and its id to the ItemDeleteListener, with no check beforehand. setItems must supply
 * the list before rows can bind.
 */
package com.nortaria.timesheet.shift_types.breaks;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;

import java.util.List;

public class BreaksAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    private final ItemDeleteListener callback;
    /**
     * Stays null until setItems is called; swipes remove entries from this same list.
     */
    private List<Break> items;
    private Activity activity;
    private ItemClickListener clickListener;

    public BreaksAdapter(ItemDeleteListener callback, Activity activity,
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
    public BreakViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public BreakViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Breaks use the shared nortaria_item layout, which has a single name text, so all break
        // details go into that one field.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nortaria_item, parent, false);
        return new BreakViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BreakViewHolder) holder, position);
    }

    public void bindItem(final BreakViewHolder holder, int position) {
        Break item = items.get(position);
        // getAfterHours is shown as minutes: 90 gives the text "90", the minute label, the
        // lower-case "after" label and the formatted duration.
        String afterMinutes = Integer.toString(item.getAfterHours()) + " " +
                activity.getString(R.string.minute_medium);
        String afterAt = afterMinutes + " " + activity.getString(R.string.after).toLowerCase();
        String breakName = afterAt + " " + PeriodUtils.formatDuration(item.getDuration());
        holder.name.setText(breakName);
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       // The position is read when the click happens, because earlier swipes may
                       // have shifted rows; NO_POSITION means the row is on its way out.
                       int position = holder.getAdapterPosition();
                       if (position == RecyclerView.NO_POSITION) {
                           return;
                       }
                       // The id argument is always 0; the receiver has to read the id from the
                       // Break.
                       clickListener.onItemClick(position, 0l, items.get(position));
                   }
               }
       );
    }

    public void setItems(List<Break> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return false;
    }

    @Override
    public void onItemClear() {
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The item leaves the list and the view before the listener is called, so the row is gone
        // even if the stored delete fails.
        Break removedItem = items.remove(position);
        notifyItemRemoved(position);
        callback.onItemDeleted(removedItem, removedItem.getId());
    }


    static public class BreakViewHolder extends BaseViewHolder implements
            Swipeable {
        private Activity activity;
        public TextView name;

        BreakViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            name = (TextView) itemView.findViewById(R.id.name);
            itemDelete = (LinearLayout) itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row being swiped, dark grey in night mode and light grey otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Resets the background and moves the content back to x = 0, so a recycled row is not
            // shown half swiped.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }


}
