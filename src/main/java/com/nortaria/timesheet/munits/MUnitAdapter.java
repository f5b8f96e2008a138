/*
 * RecyclerView adapter that shows MUnit rows with name and code and forwards row taps to an
 * ItemClickListener. A swipe starts DeleteMUnitTask, which asks MUnitTable for a delete warning on
 * a background thread. Back on the UI thread, no warning means the row is removed from the list
 * and the ItemDeleteListener gets the item and its id. A warning means the rows are redrawn and a
 * dialog shows why the delete was refused. The items list is shared between setItems, binding and
 * the task, and the task finds the item again by lookup because the list may change while it runs.
 */
package com.nortaria.timesheet.munits;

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
import com.nortaria.timesheet.tables.MUnitTable;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;

import java.util.List;

public class MUnitAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Null until setItems is called, so getItemCount returns 0. The reference is kept as given,
     * and deletions remove from this same list object.
     */
    private List<MUnit> items;
    private final ItemDeleteListener listener;
    private Activity activity;
    private ItemClickListener clickListener;

    public MUnitAdapter(ItemDeleteListener listener, Activity activity, ItemClickListener clickListener) {
        this.listener = listener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // One task per swipe, given the position at the moment of the swipe.
        new DeleteMUnitTask().execute(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public MUnitViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated from m_unit_item without attaching it to the parent, as
        // RecyclerView requires.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.m_unit_item, parent, false);
        return new MUnitViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MUnitViewHolder) holder, position);
    }

    public void bindViewHolder(final MUnitViewHolder holder, final int position) {
        holder.nameText.setText(items.get(position).getName());
        holder.codeText.setText(items.get(position).getCode());
        holder.swipableContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time because the bound position can be
                        // stale. It is negative while the row has no adapter position, for example
                        // during removal, and then the tap is ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos < 0) {
                            return;
                        }
                        // The id argument is always 0, so a receiver must take the id from the
                        // item.
                        clickListener.onItemClick(pos, 0, items.get(pos));
                    }
                }
        );
    }

    public void setItems(List<MUnit> items) {
        this.items = items;
        // Rebinds every row; there is no finer-grained change notice.
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag move, so rows cannot be reordered.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    @Override
    public void onItemClear() {
    }

    private class DeleteMUnitTask extends AsyncTask<Integer, Void, String> {

        private int position;
        private MUnit item;

        /**
         * Runs on the background thread. An out-of-range position leaves item null and returns a
         * null warning.
         */
        protected String deleteItem(Integer... params) {
            String warning = null;
            position = params[0];
            // Valid positions run from 0 to size minus 1, so with 3 items only 0, 1 and 2 pass.
            if (position >= 0 && position <= items.size() - 1) {
                item = items.get(position);
                long index = item.getId();
                MUnitTable MUnitTable = new MUnitTable();
                // A non-null warning means the unit must not be deleted; its text is added to the
                // dialog message.
                warning = MUnitTable.getDeleteWarning(index);
            }
            return warning;
        }

        protected void handleDeleteResult(String warning) {
            super.onPostExecute(warning);
            if (warning == null) {
                // The item is looked up again because the list may have changed while the task
                // ran. A null item gives -1, and then nothing is removed.
                position = item != null ? items.indexOf(item) : -1;
                if (position >= 0 && position <= items.size() - 1) {
                    MUnit removedItem = items.remove(position);
                    notifyItemRemoved(position);
                    // Removal here only updates the list; the listener receives the removed item
                    // and its id as the tag.
                    listener.onItemDeleted(removedItem, removedItem.getId());
                }
            } else {
                // Rebinding redraws the swiped row in place. The dialog shows the unable_delete
                // text followed by the warning.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + warning);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return deleteItem(params);
        }

        @Override
        protected void onPostExecute(String warning) {
            handleDeleteResult(warning);
        }
    }

    /**
     * Binds one row's two text views and the swipe areas, and changes the row background while the
     * row is selected for a swipe.
     */
    public static class MUnitViewHolder extends BaseViewHolder implements Swipeable {

        public TextView nameText;
        public TextView codeText;

        private Activity activity;

        MUnitViewHolder(View v, Activity activity) {
            super(v);
            this.activity = activity;
            nameText = (TextView) v.findViewById(R.id.name);
            codeText = (TextView) v.findViewById(R.id.code);
            // itemDelete and swipableContent are fields inherited from BaseViewHolder and used for
            // the swipe.
            itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // The selected background depends on night mode: dark grey (40, 40, 40) at night,
            // light grey (245, 245, 245) otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the normal background and resets the horizontal offset, so a row that was
            // swiped but not removed returns to its place.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }

    }

}
