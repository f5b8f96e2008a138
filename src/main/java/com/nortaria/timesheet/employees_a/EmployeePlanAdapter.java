/*
 * Binds employer-employee entries to swipeable rows showing name, rate per hour and photo, with an
 * entry whose id is -1 shown as the all-employees row. Photos decode off the main thread into 100
 * by 100 sampled bitmaps, with a tinted person icon as the fallback. A swipe dismissal runs
 * DeleteItemTask, which asks EmployeeATable for a usage warning in the background; without a
 * warning the entry is removed and the delete listener is told, otherwise the row is redrawn and
 * the warning is shown. Tapping a row passes its current position and entry to the click listener,
 * and moves are refused.
 */
package com.nortaria.timesheet.employees_a;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.EmployeeATable;

import java.util.List;

/**
 * Adapter for the employer's employees recycler view.
 */
public class EmployeePlanAdapter extends RecyclerView.Adapter<EmployeePlanAdapter.EmployeePlanHolder>
    implements ItemTouchAdapter {

    /**
     * Null until setItems is first called, which getItemCount treats as an empty list;
     * DeleteItemTask removes entries from this same list.
     */
    private List<Employee> items;
    private final ItemDeleteListener listener;
    private Activity activity;
    private ItemClickListener itemListener;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public EmployeePlanAdapter(ItemDeleteListener listener, Activity activity, ItemClickListener itemClickListener) {
        this.listener = listener;
        this.activity = activity;
        this.itemListener = itemClickListener;
    }

    /**
     * Each row inflates employee_a_item, and the holder gets the activity for night mode checks.
     */
    public EmployeePlanHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_a_item, parent, false);
        return new EmployeePlanHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(EmployeePlanHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(final EmployeePlanHolder holder, int position) {
        final Employee li = items.get(position);
        final Uri photoUri;

        // Id -1 marks the all-employees row: no photo, an empty rate text and no Money is read, so
        // its rate may be null.
        if (li.getId() == -1 )
        {
            photoUri = null;
            holder.nameView.setText(App.getInstance().getString(R.string.all_employees));
            holder.rateView.setText("");
        } else {
            // Every other entry must have a non-null rate; the name and photo come from the linked
            // employee when one is set.
            holder.rateView.setText(li.getRate().format() + " / " + App.getInstance().getString(R.string.hour));
            if (li.getEmployee() != null) {
                photoUri = li.getEmployee().getPhotoUri();
                holder.nameView.setText(li.getEmployee().getName());
            } else photoUri = null;
        }

        holder.swipableContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time, not captured at bind time, so
                        // later inserts or removals do not send a wrong entry; NO_POSITION means
                        // the row is being removed.
                        int adapterPosition = holder.getAdapterPosition();  // gets item position
                        if (adapterPosition == RecyclerView.NO_POSITION) return;
                        // The id argument is always 0 here; the entry itself carries its id.
                        itemListener.onItemClick(adapterPosition, 0, items.get(adapterPosition));
                    }
                });

        // Process photo
        if ((photoUri != null) && (photoUri != Uri.EMPTY)) {
            class PhotoLoadTask extends AsyncTask<String, Void, Bitmap> {
                protected Bitmap loadBitmap(String... params) {
                    Bitmap bitmap = null;
                    try {
                        // Any decode failure is swallowed and returns null, which makes showPhoto
                        // fall back to the person icon.
                        bitmap = TimesheetUtils.decodeSampledBitmap(Uri.parse(params[0]), 100, 100);
                    } catch (Exception ex) {
                    }
                    return bitmap;
                }

                protected void showPhoto(Bitmap bitmap) {
                    if (bitmap != null) {
                        try {
                            // A failure while setting the bitmap falls back to the same tinted
                            // person icon.
                            holder.photoView.setImageBitmap(bitmap);
                        } catch (Exception ex) {
                            holder.photoView.setImageURI(null);
                            holder.photoView.setImageResource(com.nortaria.timesheet.R.drawable.ic_person_black_24px);
                            TimesheetUtils.tintImageIcon(activity, holder.photoView);
                        }
                    } else {
                        holder.photoView.setImageURI(null);
                        holder.photoView.setImageResource(com.nortaria.timesheet.R.drawable.ic_person_black_24px);
                        TimesheetUtils.tintImageIcon(activity, holder.photoView);
                    }
                    super.onPostExecute(bitmap);
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    return loadBitmap(params);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    showPhoto(result);
                }
            }

            // Only the Uri's path is passed and parsed again on the background thread.
            new PhotoLoadTask().execute(photoUri.getPath());

        } else {
            // No photo
            holder.photoView.setImageURI(null);
            // The image URI is cleared before the default person icon is set and tinted.
            holder.photoView.setImageResource(com.nortaria.timesheet.R.drawable.ic_person_black_24px);
            TimesheetUtils.tintImageIcon(activity, holder.photoView);
        }

    }

    /**
     * The reference is stored as given and every row is redrawn.
     */
    public void setItems(List<Employee> records) {
        items = records;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag move.
        return false;
    }


    @Override
    public EmployeePlanHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onItemClear() {
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // Nothing is removed yet; the swiped row stays in the list until the usage check returns.
        new DeleteItemTask().execute(position);
    }

    /** Delete selected item asynchronously
     */
    private class DeleteItemTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Both are set in the background and read again when the result arrives.
         */
        private int position;
        private Employee swiped;

        protected String deleteItem(Integer... params) {
            position = params[0];

            String complain = null;
            // An out-of-range position leaves swiped null and no warning; for example position 5
            // in a 3-entry list leads indexOf(null) to return -1 and just refreshes the view.
            if ((position >= 0) && (position <= (items.size() - 1))) {
                swiped = items.get(position);
                long id = swiped.getId();
                // Check if item is used
                EmployeeATable table = new EmployeeATable();
                // A non-null warning text blocks the delete.
                complain = table.getUsageWarning(id);
            }
            return complain;
        }

        protected void onDeleteResult(String complain) {
            super.onPostExecute(complain);
            if (complain == null) {
                // The swiped item is looked up again, as rows may have moved meanwhile.
                position = items.indexOf(swiped);
                // If the entry left the list meanwhile, for example through setItems, indexOf
                // returns -1 and the rows are only redrawn.
                if ((position < 0) || (position > (items.size() - 1))) {
                    notifyDataSetChanged();
                    return;
                }
                // Removing by index first and then notifying lets the row animate out at that
                // position.
                final Employee item = items.remove(position);

                // Notify the parent fragment
                notifyItemRemoved(position);
                // The listener gets the removed entry and its id to delete it from storage.
                listener.onItemDeleted(item, item.getId());

            } else {
                // A full redraw puts the swiped row back in place when the delete is refused.
                notifyDataSetChanged();
                // The dialog has an empty title and joins the unable-delete text with the warning.
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + complain);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            return deleteItem(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDeleteResult(result);
        }
    }

    /**
     * Holds the row views; itemDelete and swipableContent are fields it gets from BaseViewHolder
     * and fills in here.
     */
    public static class EmployeePlanHolder extends BaseViewHolder implements Swipeable {
        public TextView nameView;
        public ImageView photoView;
        public TextView rateView;
        private Activity activity;

        EmployeePlanHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            nameView = itemView.findViewById(R.id.name);
            photoView = itemView.findViewById(R.id.photo);
            rateView = itemView.findViewById(R.id.rate);
            itemDelete = itemView.findViewById(R.id.item_delete);
            swipableContent = itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // A selected row is shaded dark grey (40, 40, 40) in night mode and light grey (245,
            // 245, 245) otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            // The translation is reset so a row left shifted by a swipe is drawn in place when
            // reused.
            swipableContent.setTranslationX(0f);
        }
    }
}
