/*
 * Feeds a RecyclerView with a shift's extra pay items and supports swipe-to-delete. Items whose id
 * is -1 are category titles: they use view type 1, show only their comment text and ignore clicks.
 * Other rows show the extra pay name, the quantity or duration with its rate, and the amount, and
 * a click is passed to the ItemClickListener. A swipe starts a DeleteTask, which asks EpdTable for
 * a label on a background thread. A null label removes the row and tells the ItemDeleteListener,
 * while any other label restores the row and shows it in a message.
 */
package com.nortaria.timesheet.shifts.epd;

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
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.PeriodUtils;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.tables.EpdTable;

import java.util.List;

public class EpdAdapter extends RecyclerView.Adapter
                            implements ItemTouchAdapter {
private final ItemDeleteListener remover;
/**
 * Null until setItems is called, so getItemCount reports 0 before then.
 */
private List<ShiftEpd> items;
private Activity activity;
private ItemClickListener actions;

    public EpdAdapter(ItemDeleteListener listener, Activity act, ItemClickListener actions) {
        remover = listener;
        activity = act;
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        else {
            return 0;
        }
    }

    /**
     * ViewHolder for a shift extra pay item.
     */
    static public class EpdViewHolder extends BaseViewHolder implements Swipeable {
    private Activity activity;
    public TextView nameView;
    public TextView hoursView;
    public TextView amountView;
    public TextView quantityView;

        EpdViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            nameView = (TextView)itemView.findViewById(R.id.name);
            hoursView = (TextView)itemView.findViewById(R.id.hours);
            amountView = (TextView)itemView.findViewById(R.id.amount);
            quantityView = (TextView)itemView.findViewById(R.id.num);

            itemDelete = (LinearLayout)itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout)itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlights the row being dragged, with a dark grey in night mode and a light grey
            // otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            }
            else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            // Resets the swipe offset so the content slides back over the delete area.
            swipableContent.setTranslationX(0);
        }
    }

    public EpdViewHolder inflateHolder(ViewGroup parent, int viewType) {
    View  itemView;
    
        itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.epd_item, parent, false);

        // Different layout for a category title
        if (viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.epd_item_title, parent, false);
        }

        return new EpdViewHolder(itemView, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((EpdViewHolder)holder, position);
    }

    public void bindItem(final EpdViewHolder holder, int position) {
    ShiftEpd item = items.get(position);
    ExtraPay extraPay = item.getExtraPay();

        if (item.getItemId() == -1) {
            // Show category title
            holder.nameView.setText(item.getComment());
        }
        else {
            if (extraPay != null) {
                String label = extraPay.getName();
                // Add custom item description from the shift
                if (!item.getComment().trim().isEmpty()) {
                    label += " (" + item.getComment() + ")";
                }
                holder.nameView.setText(label);
            }

            // Holders are reused, so the optional views are hidden or set on every bind rather
            // than relying on a previous state.
            holder.quantityView.setVisibility(View.GONE);

            // STATE_APPROVED shows the quantity, unit and rate, but only when the quantity is
            // positive; other methods show the duration and rate when hours are positive.
            if (extraPay != null && extraPay.getCalcMethod() == ExtraPay.STATE_APPROVED) {
                if (item.getQty() > 0f) {
                    holder.hoursView.setText(
                            Float.toString
                                    (item.getQty()) + " " + item.getExtraPay().getUnitName()
                                    + " \u2022 " + new Money(item.getRate().getValue()).format());
                    holder.hoursView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.hoursView.setVisibility(View.GONE);
                }
            }
            else {
                if (item.getHours() > 0) {
                    holder.hoursView.setText(
                            PeriodUtils.formatDuration(item.getHours())
                                    + " \u2022 " +
                                    new Money(item.getRate().getValue()).format());
                    holder.hoursView.setVisibility(View.VISIBLE);
                }
                else {
                    holder.hoursView.setVisibility(View.GONE);
                }
                // STATE_REJECTED rows also show the extra pay's float value followed by a percent
                // sign.
                if (extraPay != null && extraPay.getCalcMethod() == ExtraPay.STATE_REJECTED) {
                    holder.quantityView.setText(Float.toString(extraPay.getValueFloat()) + " %");
                    holder.quantityView.setVisibility(View.VISIBLE);
                }
            }
        }
    
        // A missing or zero amount hides the amount view.
        if (item.getAmount() != null && item.getAmount().getValue() != 0) {
            holder.amountView.setText(new Money(item.getAmount().getValue()).format());
            holder.amountView.setVisibility(View.VISIBLE);
        }
        else {
            holder.amountView.setVisibility(View.GONE);
        }

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because rows may have moved or been removed
                // since this holder was bound.
                int position = holder.getAdapterPosition();

                if (items.get(position).getItemId() != -1) {
                    actions.onItemClick(position, 0,
                                items.get(position));
                }
            }
        });
   }

    public void setItems(List<ShiftEpd> epds) {
        items = epds;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag-to-reorder.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        ShiftEpd item = items.get(position);

        if ((item != null) && (item.getItemId() == -1)) {
            return 1;
        }
        else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onItemClear() {

    }

    @Override
    public void onItemDismiss(int pos, int dir) {
        // The item is captured here on the main thread, and the position is passed on to the task.
        new DeleteTask(items.get(pos)).execute(pos);
    }

    private class DeleteTask extends AsyncTask<Integer, Void, String> {
        private int position;
        private final ShiftEpd swiped;

        DeleteTask(ShiftEpd swiped) {
            this.swiped = swiped;
        }

        @Override
        protected String doInBackground(Integer... arg0) {
        String ret = null;
        ShiftEpd epd;
        EpdTable database = new EpdTable();

            position = arg0[0];
            // The swiped item was read on the main thread when the task was created.
            epd = swiped;

            ret = database.getLabel(epd.getItemId());

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
        ShiftEpd removed;

            super.onPostExecute(result);

            // A null label means nothing blocks the deletion.
            if (result == null) {
                // The position is looked up again because items may have changed while the lookup
                // ran.
                position = items.indexOf(swiped);
                if (position >= 0) {
                    removed = items.remove(position);
                    notifyItemRemoved(position);
                    remover.onItemDeleted(removed, removed.getItemId());
                }
            }
            else {
                // Redrawing brings the swiped row back into view before the label is shown.
                EpdAdapter.this.notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + result);
            }
        }
    }
}
