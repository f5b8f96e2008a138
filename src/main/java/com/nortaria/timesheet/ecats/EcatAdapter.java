/*
 * RecyclerView adapter that lists category names and handles swipe deletion. Each row shows a name
 * and forwards taps on its swipeable content to the ItemClickListener. A swipe dismissal starts a
 * DeleteTask, which asks ECatTable in the background for a usage warning about the record. With no
 * warning, the item is removed from the list and the ItemDeleteListener is told. With a warning,
 * every row is rebound and a dialog shows the reason. The list comes from setItems and is changed
 * here when an item is removed, so the caller that passed it shares those changes.
 */
package com.nortaria.timesheet.ecats;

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
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.tables.ECatTable;

import java.util.List;

public class EcatAdapter extends RecyclerView.Adapter
        implements ItemTouchAdapter {
    /**
     * Null until setItems is called; getItemCount treats null as an empty list.
     */
    private List<ECat> items;
    private final ItemDeleteListener callback;
    private Activity activity;
    private ItemClickListener listener;

    public EcatAdapter(ItemDeleteListener callback, Activity activity, ItemClickListener itemListener) {
        this.callback = callback;
        this.activity = activity;
        this.listener = itemListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * The row is inflated without attaching it to the parent, because the RecyclerView attaches it
     * itself.
     */
    public EcatViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.nortaria_item, parent, false);
        return new EcatViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final EcatViewHolder holder = (EcatViewHolder) viewHolder;
        bindHolder(holder, position);
    }

    public void bindHolder(final EcatViewHolder holder, int position) {
        // The label uses the bound position. The click handler instead reads the holder's current
        // adapter position, because rows can shift after binding.
        holder.nameText.setText(items.get(position).getName());

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // 0 is always passed as the second argument.
                listener.onItemClick(position, 0, items.get(position));
            }
        });
    }

    /**
     * Keeps the caller's list reference without copying it and redraws every row.
     */
    public void setItems(List<ECat> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses drag reordering.
        return false;
    }

    @Override
    public void onItemClear() { }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The position goes to the constructor, which captures the item now on the main thread. It
        // also goes to execute, where the background step records it.
        new DeleteTask(position).execute(new Integer[]{position});
    }

    /**
     * Row holder. onItemSelected tints the row while it is selected, and onItemClear restores its
     * background and horizontal offset.
     */
    public static class EcatViewHolder extends BaseViewHolder implements Swipeable {
        public TextView nameText;
        private Activity activity;

        EcatViewHolder(View itemView, Activity activity) {
            super(itemView);

            this.activity = activity;

            nameText = (TextView) itemView.findViewById(R.id.name);
            itemDelete = (LinearLayout) itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Fully opaque dark grey in night mode, light grey otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            // Resetting translationX moves a row that was slid aside back into place.
            swipableContent.setTranslationX(0f);
        }
    }

    /**
     * Raw AsyncTask. doInBackground and onPostExecute cast their arguments and pass them to the
     * typed helpers deleteRecord and onDeleteFinished.
     */
    private class DeleteTask extends AsyncTask {
        private int position;
        private final ECat item;

        DeleteTask(int position) {
            // An out-of-range position leaves item null. For example, position 5 with 5 items
            // gives null; the background step then returns no warning, and indexOf(null) finds
            // nothing to remove.
            this.item = position >= 0 && position <= items.size() - 1 ? items.get(position) : null;
        }

        protected String deleteRecord(Integer... params) {
            this.position = params[0];
            String workNumber = null;

            // The item was taken from the list on the main thread when the task was created.
            if (item != null) {
                long recordId = item.getId();

                ECatTable inventory  = new ECatTable();
                // A non-null result blocks removal and becomes the text of the dialog.
                workNumber = inventory.getUsageWarning(recordId);
            }

            return workNumber;
        }

        protected void onDeleteFinished(String warning) {
            super.onPostExecute(warning);

            // This runs on the main thread, so changing items and notifying the adapter is allowed
            // here.
            if (warning == null) {
                // The item is located again because the list can change between the background
                // step and this one.
                position = items.indexOf(item);
                if (item != null && position >= 0) {
                    items.remove(position);
                    EcatAdapter.this.notifyItemRemoved(position);

                    // The listener is told after the removal has been notified, and it receives
                    // the removed item and its id.
                    callback.onItemDeleted(item, item.getId());
                }
            } else {
                // the item is still in use, so keep it and show why
                EcatAdapter.this.notifyDataSetChanged();
                // The warning follows the unable_delete text, separated by a single space.
                String msg = activity.getString(R.string.unable_delete) + " " + warning;

                TimesheetUtils.showMessageDialog(activity, "", msg);
            }
        }

        @Override
        protected String doInBackground(Object[] params) {
            return deleteRecord((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object warning) {
            onDeleteFinished((String)warning);
        }
    }
}
