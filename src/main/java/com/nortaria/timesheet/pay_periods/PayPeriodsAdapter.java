/*
 * Shows pay periods as swipeable rows in a RecyclerView. Each row gets its date range as text and
 * is highlighted when the period's id equals the value PayPeriod.loadEmployerId gives for its
 * employer. Taps go to the selection callback. A swipe starts a background check through
 * PayPeriodTable.getDeleteWarning. A null warning removes the row and reports it to the delete
 * listener; any other text puts the row back and shows that text in a dialog. The list given to
 * setItems is shared by binding, the click handlers and the delete task, which changes it in
 * place.
 */
package com.nortaria.timesheet.pay_periods;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.tables.PayPeriodTable;

import java.util.List;

public class PayPeriodsAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    private final ItemDeleteListener listener;
    private List<PayPeriod> items;
    private Activity activity;
    private ItemClickListener selectionCallback;

    public PayPeriodsAdapter(ItemDeleteListener listener, Activity activity, ItemClickListener selectionCallback) {
        this.listener = listener;
        this.activity = activity;
        this.selectionCallback = selectionCallback;
    }


    @Override
    public int getItemCount() {
        // Until setItems is called the list is null, so the RecyclerView sees zero rows instead of
        // failing.
        return (items != null) ? items.size(): 0;
    }


    public PayPeriodViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View nortaria_item = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.nortaria_item, parent, false);

        // The activity is handed to the holder so that its selection colour can follow the
        // night-mode setting.
        return new PayPeriodViewHolder(nortaria_item, activity);
    }

    public void bindViewHolder(final PayPeriodViewHolder holder, int position) {
        final PayPeriod item = items.get(position);
        holder.nameView.setText(PeriodUtils.formatDateRange(activity, item.getStartDate(), item.getEndDate()));
        // the current period is highlighted
        if (PayPeriod.loadEmployerId(item.getEmployerId()) == item.getId()) {
            // The highlighted row gets a fixed light grey and accent-coloured text. Other rows get
            // the drawable background and text that is white in night mode and black otherwise.
            holder.swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            holder.nameView.setTextColor(ResourcesCompat.getColor(activity.getResources(),
                    R.color.colorAccent, null));
        } else {
            holder.swipableContent.setBackgroundResource(R.drawable.custom_bg);
            if (TimesheetUtils.isNightMode(activity))
                holder.nameView.setTextColor(Color.WHITE);
            else
                holder.nameView.setTextColor(Color.BLACK);
        }
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the tap happens, not taken from the bind-time
                // argument, because rows removed after binding shift the indexes. The range check
                // skips taps on a holder with no valid position (RecyclerView reports -1) or one
                // past the current list end.
                int mPosition = holder.getAdapterPosition();
                if (mPosition < 0 || mPosition >= items.size())
                    return;
                // The code argument is always 0 here; the fragment that receives it passes the
                // period's own id on to its host.
                selectionCallback.onItemClick(mPosition, 0, items.get(mPosition));
            }
        });
    }

    public void setItems(List<PayPeriod> items) {
        this.items = items;
        // Any list replacement redraws every row, so there are no per-item change animations here.
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag move, so the list keeps the order the loader gave it.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder creates only PayPeriodViewHolder instances.
        bindViewHolder((PayPeriodViewHolder) holder, i);
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // The delete check runs in the background. The swiped period is stored now and looked up
        // again when the result arrives.
        DeletePeriodTask task = new DeletePeriodTask();
        // The period is captured on the main thread before the task starts, so the background step
        // needs only its id. The position is passed along as the task argument.
        task.mItem = items.get(position);
        task.execute(new Integer[]{position});
    }

    @Override
    public void onItemClear() {

    }

    private class DeletePeriodTask extends AsyncTask {
        private int mPosition;
        private PayPeriod mItem;

        protected String requestDelete(Integer... arg) {
            mPosition = arg[0];
            // Runs off the main thread. A null result means the period may be deleted; a non-null
            // string is the reason it can't be, and it is appended to the unable-to-delete
            // message.
            return new PayPeriodTable().getDeleteWarning(mItem.getId());
        }

        protected void onDeleteResult(String val) {
            super.onPostExecute(val);
            if (val == null) {
                // The list may have changed while the check ran. If the stored period is no longer
                // in the list, nothing is removed and the listener is not called.
                mPosition = items.indexOf(mItem);
                if ((mPosition >= 0) && (mPosition <= items.size() - 1)) {
                    // The row leaves the adapter's list first and is animated out. Only then does
                    // the listener get the removed period and its id, and it starts the database
                    // delete.
                    PayPeriod item = items.remove(mPosition);
                    notifyItemRemoved(mPosition);
                    listener.onItemDeleted(item, item.getId());
                }
            } else {
                // Nothing was removed, so a full redraw brings the swiped row back into view.
                notifyDataSetChanged();
                // unable to delete
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + val);
            }
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            // Bridges the raw AsyncTask signatures to the typed helpers; the only caller passes an
            // Integer array holding the swiped position.
            return requestDelete((Integer[]) arg);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDeleteResult((String)result);
        }
    }

    public static class PayPeriodViewHolder extends BaseViewHolder implements Swipeable {
        public TextView nameView;
        private Activity activity;

        PayPeriodViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            nameView = (TextView) itemView.findViewById(R.id.name);
            itemDelete = (LinearLayout) itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // While a row is being swiped it gets a dark grey in night mode and a light grey
            // otherwise.
            if (TimesheetUtils.isNightMode(activity))
                swipableContent.setBackgroundColor(Color.argb(255, 40,40,40));
            else
                swipableContent.setBackgroundColor(Color.argb(255, 245,245,245));
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            // Resetting the translation keeps a recycled view from staying shifted after a swipe.
            swipableContent.setTranslationX(0);
        }
    }
}
