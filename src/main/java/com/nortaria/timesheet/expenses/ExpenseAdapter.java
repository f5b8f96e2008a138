package com.nortaria.timesheet.expenses;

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
import com.nortaria.timesheet.tables.ExpenseTable;

import java.util.List;

/**
 * RecyclerView adapter over a list of Expense rows, in which a rowId of -1 marks a section title.
 * Title rows use their own layout, are shown in bold and ignore clicks. Clicks on other rows go to
 * the ItemClickListener with the current position. A swipe dismissal starts DeleteTask, which
 * checks for dependents off the main thread. Only when there are none does it remove the row and
 * report it to the ItemDeleteListener; otherwise the row is redrawn and a message names the
 * dependents.
 */
public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseViewHolder>
        implements ItemTouchAdapter {

    private List<Expense> items;
    private final ItemDeleteListener listener;
    private Activity activity;
    private ItemClickListener clickListener;

    public ExpenseAdapter(ItemDeleteListener listener, Activity aActivity, ItemClickListener aClickListener) {
        this.listener = listener;
        activity = aActivity;
        clickListener = aClickListener;
    }

    public void setItems(List<Expense> aItems) {
        this.items = aItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list before the first setItems counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.extra_pay_item, parent , false);
        // Title rows get their own layout, chosen through getItemViewType.
        if(viewType == Expense.TYPE_TITLE)
            v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.extra_pay_item_title, parent , false);
        return new ExpenseViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(final ExpenseViewHolder holder, int position) {

        final Expense extra = items.get(position);

        holder.nameView.setText(extra.getName());

        if(extra.getRowId() == -1){
            // bold font
            holder.nameView.setTypeface(null, Typeface.BOLD);
        }

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because rows can shift after binding;
                // NO_POSITION means the row is gone.
                int p = holder.getAdapterPosition();
                if(p == RecyclerView.NO_POSITION){
                    return;
                }
                Expense exp = items.get(p);

                if(exp.getRowId() != -1){
                    // The itemId is passed as 0 here, and the listener gets the row object itself.
                    clickListener.onItemClick(p, 0, items.get(p));
                }
            }
        });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses drag reordering.
        return false;
    }

    @Override
    public int getItemViewType(int position) {

        Expense extra = items.get(position);
        if(extra != null && extra.getRowId() == -1){
            return Expense.TYPE_TITLE;
        }

        return Expense.TYPE_ITEM;
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The expense is captured now so the task can find it again by identity even if positions
        // change before it finishes.
        new DeleteTask(items.get(position)).execute(position);
    }

    public static class ExpenseViewHolder extends BaseViewHolder implements Swipeable {

        private Activity activity;
        public TextView nameView;

        ExpenseViewHolder(View itemView, Activity aActivity) {
            super(itemView);

            activity = aActivity;
            nameView = (TextView) itemView.findViewById(R.id.name);
            itemDelete = (LinearLayout)itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout)itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            if(TimesheetUtils.isNightMode(activity)){
                // Highlights the row while it is being swiped, dark in night mode and light
                // otherwise.
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else
            {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the background and slides the content back to its rest position.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }

    @Override
    public void onItemClear() {

    }

    private class DeleteTask extends AsyncTask<Integer, Void, String> {

        private int position;
        private final Expense expense;

        DeleteTask(Expense aExpense) {
            expense = aExpense;
        }

        @Override
        protected String doInBackground(Integer... aPosition) {

            position = aPosition[0];

            Expense ex = expense;
            // check if dependents exist
            return new ExpenseTable().describeDependents(ex.getRowId());
        }

        @Override
        protected void onPostExecute(String aResult) {

            super.onPostExecute(aResult);

            if(aResult==null) {
                // The list may have changed since the swipe, so the position is looked up again.
                position = items.indexOf(expense);
                // indexOf returns -1 when the row is no longer in the list, and in that case
                // nothing is removed or reported.
                if(position >= 0 && position <= items.size()-1){
                    // remove item from dataset
                    Expense item = items.remove(position);
                    // remove view holder
                    ExpenseAdapter.this.notifyItemRemoved(position);

                    listener.onItemDeleted(item, item.getRowId());
                }
            } else{
                // reload adapter
                ExpenseAdapter.this.notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + aResult);
            }
        }

    }
}
