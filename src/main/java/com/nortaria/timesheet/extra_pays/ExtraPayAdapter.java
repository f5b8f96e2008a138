/*
 * Binds a list of ExtraPay rows to a RecyclerView, showing rows with item id -1 as bold title rows
 * in their own layout and forwarding taps on other rows to the ItemClickListener. A swipe
 * dismissal starts a DeleteTask that calls ExtraPayTable.describeDependents off the main thread; a
 * null answer removes the row and reports it to the ItemDeleteListener, any other answer keeps the
 * row and shows that text in a dialog. getItemCount reports 0 until setItems supplies a list, and
 * drag moves are refused.
 */
package com.nortaria.timesheet.extra_pays;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.nortaria.timesheet.tables.ExtraPayTable;

import java.util.List;

public class ExtraPayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {

    /**
     * Replaced as a whole by setItems and changed only by DeleteTask's removal; null before the
     * first setItems.
     */
    private List<ExtraPay> items;
    private Activity activity;
    private ItemClickListener itemClickListener;
    private final ItemDeleteListener callback;

    public ExtraPayAdapter(ItemDeleteListener callback, Activity activity, ItemClickListener itemClickListener) {
        this.callback = callback;
        this.activity = activity;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * View type 1, returned by getItemViewType for title rows, swaps in the title layout; both
     * layouts need the name and swipable_content views, since bindHolder uses them.
     */
    public ExtraPayViewHolder createHolder(ViewGroup parent, int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.extra_pay_item, parent, false);
        if(viewType==1){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.extra_pay_item_title, parent, false);
        }
        return new ExtraPayViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ExtraPayViewHolder)holder, position);
    }

    public void bindHolder(final ExtraPayViewHolder holder, final int position) {
        ExtraPay model = items.get(position);
        holder.nameView.setText(model.getName());

        // Rows with item id -1 are category titles
        if (model.getItemId() == -1L) {
            // Title rows have their own view type, so a holder made bold here is only reused for
            // other title rows.
            holder.nameView.setTypeface(null, Typeface.BOLD);
        }

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because rows may have moved since binding;
                // taps on title rows are ignored, and the id argument is always 0, so listeners
                // take the id from the item.
                final int pos = holder.getAdapterPosition();
                if (items.get(pos).getItemId() != -1L) {
                    itemClickListener.onItemClick(pos, 0, items.get(pos));
                }
            }
        });
    }

    public void setItems(List<ExtraPay> items) {
        this.items = items;
        // The list is kept by reference, so the removal in DeleteTask also changes the caller's
        // list.
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false declines every drag move.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        ExtraPay item = items.get(position);
        // A null entry is treated as a normal item row, but bindHolder would then fail on it.
        if (item != null && item.getItemId() == -1L) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        RecyclerView.ViewHolder holder = createHolder(viewGroup, i);
        return holder;
    }

    @Override
    public void onItemClear() {

    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The item is captured here on the main thread; the position is passed too but is looked
        // up again once the check finishes.
        DeleteTask task = new DeleteTask();
        task.item = items.get(position);
        task.execute(position);
    }


    private class DeleteTask extends AsyncTask<Integer, Void, String> {
        private int position;

        /** The swiped item, taken on the main thread when the row is dismissed. */
        private ExtraPay item;

        @Override
        protected String doInBackground(Integer... params) {
            // Runs on a background thread; describeDependents returns null when the item may be
            // deleted, otherwise a reason string shown to the user.
            return this.deleteExpense(params);
        }

        @Override
        protected void onPostExecute(String message) {
            this.onDeleteFinished(message);
        }

        protected String deleteExpense(Integer... params) {
            // Overwritten in onDeleteFinished, which finds the item's index again.
            position = params[0];
            ExtraPay remove = item;
            ExtraPayTable model = new ExtraPayTable();
            return model.describeDependents(remove.getItemId());
        }

        protected void onDeleteFinished(String reason) {
            super.onPostExecute(reason);
            if (reason == null)
            //user can delete
            {
                // The list may have changed while the task ran, so the item's current index is
                // looked up again and checked against the current size.
                position = items.indexOf(item);
                if (position >= 0 && position <= (items.size() - 1)) {
                    // Removing and notifying before calling the listener takes the row off screen
                    // first, and the listener then receives the removed item and its id.
                    ExtraPay remove = (ExtraPay) items.remove(position);
                    notifyItemRemoved(position);
                    callback.onItemDeleted(remove, remove.getItemId());
                }
            } else {
                // The row stays in the list; rebinding all rows brings the swiped row back, and
                // the dialog shows the unable_delete text followed by the reason.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(
                        activity,
                        "",
                        activity.getString(R.string.unable_delete)
                                + " " + reason);
            }
        }

    }

    /**
     * itemDelete and swipableContent are fields inherited from BaseViewHolder and must be found in
     * whichever layout was inflated.
     */
    public static class ExtraPayViewHolder extends BaseViewHolder implements Swipeable {
        public TextView nameView;
        private Activity activity;

        ExtraPayViewHolder(View v, Activity a) {
            super(v);
            activity = a;
            nameView = (TextView) v.findViewById(R.id.name);
            itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // The selected-row background is darker in night mode and lighter otherwise;
            // onItemClear restores the normal background.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            // Resetting the translation puts swiped content back in place when the gesture ends
            // without removal.
            swipableContent.setTranslationX(0);
        }
    }
}
