/*
 * Shows the tax list in a RecyclerView, labels each row with name and percent, and passes row taps
 * to a click listener. A swipe, reported through onItemDismiss, starts a background task that asks
 * TaxTable whether the tax is in use; back on the main thread the result either removes the row
 * and reports it to the delete listener, or redraws the rows and shows a dialog with the usage
 * text. The item list is shared by binding, click handling and the task, and is null until
 * setItems is first called.
 */
package com.nortaria.timesheet.taxes;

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
import com.nortaria.timesheet.tables.TaxTable;

import java.util.List;

public class TaxAdapter extends RecyclerView.Adapter<TaxAdapter.TaxViewHolder> implements ItemTouchAdapter {

    /**
     * Told about each tax actually removed from the list, with the removed object and its id.
     */
    private final ItemDeleteListener deleteListener;
    private List<Tax> items;
    private Activity activity;
    private ItemClickListener clickListener;

    public TaxAdapter(ItemDeleteListener deleteListener, Activity activity, ItemClickListener clickListener) {

        this.deleteListener = deleteListener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // items is null before the first setItems, so the list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Every row uses the same layout; viewType is not used.
     */
    public com.nortaria.timesheet.taxes.TaxAdapter.TaxViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {

        final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nortaria_item, viewGroup, false);

        return new com.nortaria.timesheet.taxes.TaxAdapter.TaxViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(final TaxViewHolder holder, final int position) {

        // Builds a label such as "Sales, 7.5%" for name Sales and percent 7.5f; Float.toString
        // prints 20f as "20.0", giving "20.0%".
        holder.nameView.setText(items.get(position).getName() + ", " + Float.toString(items.get(position).getPercent()) + "%");

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time rather than the bound position, which may have
                // shifted after removals.
                int pos = holder.getAdapterPosition();
                clickListener.onItemClick(pos, 0, items.get(pos));
            }
        });
    }

    /**
     * The list is kept by reference and later removals change it in place; every row is rebound.
     */
    public void setItems(List<Tax> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Row holder; itemDelete and swipableContent are inherited fields, assigned here from the row
     * layout.
     */
    public static class TaxViewHolder extends BaseViewHolder implements Swipeable {
        private Activity activity;
        public TextView nameView;

        TaxViewHolder(View v, Activity activity) {
            super(v);
            this.activity = activity;

            nameView = (TextView) v.findViewById(R.id.name);

            this.itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            this.swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // A selected row gets dark gray in night mode and light gray otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the default background and clears the horizontal offset left by a swipe, so
            // a reused row is drawn in place.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }

    /**
     * Drag reordering is not handled; every move is reported as refused.
     */
    @Override
    public boolean onItemMove(int i, int i1) {
        return false;
    }

    @Override
    public com.nortaria.timesheet.taxes.TaxAdapter.TaxViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * Nothing to reset at adapter level; each row resets itself in its holder.
     */
    @Override
    public void onItemClear() {

    }

    @Override
    public void onItemDismiss(int position, int direction) {

        // A fresh task for each swipe, since an AsyncTask can execute only once.
        DeleteTaxTask task = new DeleteTaxTask();
        // The tax is captured now on the main thread; for example position 5 in a 3-item list
        // gives null, and the task then neither looks up nor removes anything.
        task.tax = position >= 0 && position <= items.size() - 1 ? items.get(position) : null;
        // The position is passed on, but the result step finds the tax again by object.
        task.execute(position);
    }

    /**
     * doInBackground runs the usage lookup off the main thread, and onPostExecute hands the result
     * to onDeleteResult on the main thread, where the list and views are changed.
     */
    private class DeleteTaxTask extends AsyncTask<Integer, Void, String> {
        private int position;
        private Tax tax;

        // Returns a description of where the tax is used, or null when it can be removed
        protected String deleteTax(Integer... params) {
            // The swiped tax is kept in a field so the result step finds and removes the same
            // entry.
            position = params[0];

            String sDependent = null;

            // An out-of-range position leaves tax null, skips the lookup and returns null. The
            // result step's own bounds check then also skips removal.
            if (tax != null) {
                long id = tax.getId();

                sDependent = new TaxTable().getUsageText(id);
            }

            return sDependent;
        }

        protected void onDeleteResult(String usage) {
            super.onPostExecute(usage);

            // null means no usage was found, so the row is removed.
            if (usage == null) {

                // Looked up again because items may have been replaced by setItems or shifted
                // while the lookup ran.
                position = items.indexOf(tax);
                // indexOf gives -1 when the tax is no longer in the list, for example after
                // setItems swapped lists, and then nothing is removed.
                if (position >= 0 && position <= items.size() - 1) {

                    Tax removed_tax = items.remove(position);
                    notifyItemRemoved(position);

                    // Called after the list change, with the object taken out of the list and its
                    // id.
                    deleteListener.onItemDeleted(removed_tax, removed_tax.getId());
                }


            } else {
                // The tax stays in the list; rebinding all rows draws the swiped row again.
                notifyDataSetChanged();
                // The message is the unable_delete text, a space, and the usage description.
                TimesheetUtils.showMessageDialog(
                        activity,
                        "",
                        activity.getString(R.string.unable_delete) + " " + usage);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return deleteTax(params);
        }

        @Override
        protected void onPostExecute(String res) {
            onDeleteResult(res);
        }
    }
}
