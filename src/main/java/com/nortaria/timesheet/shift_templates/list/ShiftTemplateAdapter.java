/*
 * Feeds a RecyclerView with ShiftTemplate rows, where a negative itemId marks a header: -1 shows
 * the extra pays title, -2 the deductions title, and both use a separate title layout. setItems
 * swaps in the whole list and redraws every row, and clicks on non-header rows are passed to the
 * ItemClickListener. A swipe dismiss starts a DeleteItemTask that asks StEpdTable in the
 * background for a usage summary of the row's itemId. A null summary removes the row and reports
 * it to the ItemDeleteListener; any other value brings the row back and shows a dialog. The
 * activity is shared with every ViewHolder for strings, dialogs and night-mode colours.
 */
package com.nortaria.timesheet.shift_templates.list;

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
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.StEpdTable;

import java.util.List;

//adapter for extra pays and deductions of a shift template
public class ShiftTemplateAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Receives each row removed after a swipe, together with its itemId.
     */
    private final ItemDeleteListener callback;
    private ItemClickListener itemClickListener = null;

    private List<ShiftTemplate> items;
    private Activity activity;

    public ShiftTemplateAdapter(ItemDeleteListener callback, Activity activity, ItemClickListener listener) {
        super();

        this.callback = callback;

        this.activity = activity;

        itemClickListener = listener;

    }

    @Override
    public int getItemCount() {
        // items stays null until setItems is first called, so the list reports zero rows until
        // then.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nortaria_item, parent, false);

        // View type 1 comes from getItemViewType for any negative itemId and replaces the item
        // layout with the title layout.
        if (viewType == 1) {

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.epd_item_title, parent, false);

        }

        return new ViewHolder(v, activity);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }


    public void bindViewHolder(final ViewHolder holder, final int position) {

        ShiftTemplate shiftTemplate = items.get(position);

        ExtraPay extraPay = shiftTemplate.getPayType();

        // -1 and -2 are the header markers placed in the list by its builder; headers hide the
        // amount view.
        if (shiftTemplate.getItemId() == -1) {

            holder.amount.setVisibility(View.GONE);
            holder.name.setText(activity.getString(R.string.extra_pays));

        } else if (shiftTemplate.getItemId() == -2) {

            holder.amount.setVisibility(View.GONE);
            holder.name.setText(activity.getString(R.string.deductions));

        } else { //if not a separator

            // With no ExtraPay attached, the name view keeps the text it already had.
            if (extraPay != null) {

                String itemName = extraPay.getName();

                holder.name.setText(itemName);

            }

        }

        // The listener is set again on every bind and reads the holder's position only when
        // clicked, so it follows row removals made after the bind.
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selected = -1;
                selected = holder.getAdapterPosition();

                ShiftTemplate shiftTemplate = items.get(selected);

                // Both the -1 and the -2 header are skipped here.
                if (shiftTemplate.getItemId() != -1 && shiftTemplate.getItemId() != -2) { //ignore on separator

                    // The id argument is always 0 here; the listener gets the clicked item itself.
                    itemClickListener.onItemClick(selected, 0L, items.get(selected));

                }

            }
        });

    }

    /**
     * The list is kept by reference, not copied, so a removal in DeleteItemTask also changes the
     * caller's list.
     */
    public void setItems(List<ShiftTemplate> data) {
        items = data;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag, so rows cannot be reordered.
        return false;
    }

    @Override
    public void onItemDismiss(int position, int direction) {

        // Each swipe runs its own task; the row stays swiped away until onPostExecute decides
        // whether to remove it or bring it back.
        new DeleteItemTask().execute(position);

    }

    @Override
    public void onItemClear() {

    }


    /**
     * Splits a delete into a background usage check and a main-thread outcome; position and swiped
     * are fields because both phases need them.
     */
    private class DeleteItemTask extends AsyncTask<Integer, Void, String> {

        private int position = 0;
        private ShiftTemplate swiped;

        protected String deleteItem(Integer... params) {

            String result = null;

            position = params[0];

            ShiftTemplate shiftTemplate = items.get(position);
            swiped = shiftTemplate;

            StEpdTable st2epdAdapter = new StEpdTable();

            // The lookup uses the row's itemId, not its own id; a null summary is treated as "not
            // in use".
            result = st2epdAdapter.getUsageSummary(shiftTemplate.getItemId());

            return result;

        }

        protected void showDeleteResult(String result) {

            // The base AsyncTask.onPostExecute does nothing, so this call has no effect on the
            // outcome.
            super.onPostExecute(result);

            if (result == null) {//if item is not used

                // The swiped item is looked up again, as rows may have moved meanwhile.
                position = items.indexOf(swiped);
                //if position is correct
                if (position >= 0 && position <= items.size() - 1) {

                    // remove then notifyItemRemoved animates only this row, and the callback gets
                    // the removed item; ShiftTemplateFragment uses its itemId to delete the
                    // database row.
                    ShiftTemplate item = items.remove(position);

                    notifyItemRemoved(position);

                    //callback method
                    callback.onItemDeleted(item, item.getItemId());

                }

            } else {//if item is used

                // The data was not changed, so rebinding all rows brings the swiped row back into
                // place.
                notifyDataSetChanged();

                // The dialog has an empty title, and its message is the unable-delete text
                // followed by the returned summary.
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + result);

            }

        }

        @Override
        protected String doInBackground(Integer[] params) {
            return deleteItem(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showDeleteResult(result);
        }

    }

    @Override
    public int getItemViewType(int position) {

        ShiftTemplate item = items.get(position);

        // Any negative itemId selects the title layout (1); null entries and non-negative ids use
        // the item layout (0).
        if (item != null && item.getItemId() < 0) {
            return 1;
        }

        return 0;

    }

    /**
     * Holder shared by headers and items, so the swipe highlight and reset below apply to both
     * kinds of row.
     */
    public static class ViewHolder extends BaseViewHolder implements Swipeable {

        private Activity activity;

        public TextView name;
        public TextView amount;


        ViewHolder(View v, Activity a) {
            super(v);

            activity = a;

            name = (TextView) v.findViewById(R.id.name);
            amount = (TextView) v.findViewById(R.id.amount);
            // itemDelete and swipableContent are BaseViewHolder fields; bindViewHolder uses name
            // and swipableContent on every row and amount on headers, so both layouts need these
            // ids.
            itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);

        }

        @Override
        public void onItemSelected() {

            // While a row is being swiped, its content gets an opaque grey chosen for night or day
            // mode.
            if (TimesheetUtils.isNightMode(activity)) {

                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));

            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }


        }

        @Override
        public void onItemClear() {
            // Puts back the drawable background and moves the content back to x = 0, so a row that
            // was swiped and restored is not left shifted.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }

    }

}
