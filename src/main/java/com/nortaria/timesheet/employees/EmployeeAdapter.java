package com.nortaria.timesheet.employees;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.EmployeeTable;

import java.util.List;

/**
 * Adapter for the people list. A swiped row is removed only after a background check finds no
 * employer the person is still assigned to.
 */
public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.EmployeeViewHolder>
        implements ItemTouchAdapter {

    /**
     * Null until setItems is called; getItemCount treats null as an empty list.
     */
    private List<Employee> items;
    private final ItemDeleteListener listener;
    private Activity activity;
    private ItemClickListener clickListener;

    public EmployeeAdapter(ItemDeleteListener listener, Activity activity, ItemClickListener clickListener) {
        this.listener = listener;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_item, parent, false);
        return new EmployeeViewHolder(view, activity);
    }

    @Override
    public void onBindViewHolder(final EmployeeViewHolder holder, int position) {
        Employee employee = items.get(position);
        holder.nameView.setText(employee.getName());
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since rows may have moved since binding.
                int pos = holder.getAdapterPosition();
                clickListener.onItemClick(pos, 0, items.get(pos));
            }
        });
        showPhoto(holder, employee.getPhotoUri());
    }

    /**
     * Decodes the photo off the UI thread; without one, or when it can't be read, the person icon
     * shows.
     */
    private void showPhoto(final EmployeeViewHolder holder, final Uri photoUri) {
        showPlaceholder(holder);
        holder.photoView.setTag(photoUri);
        if (photoUri == null || photoUri == Uri.EMPTY)
            return;

        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return TimesheetUtils.decodeSampledBitmap(Uri.parse(params[0]), 100, 100);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && photoUri.equals(holder.photoView.getTag()))
                    holder.photoView.setImageBitmap(bitmap);
            }
        }.execute(photoUri.getPath());
    }

    private void showPlaceholder(EmployeeViewHolder holder) {
        holder.photoView.setImageURI(null);
        holder.photoView.setImageResource(R.drawable.ic_person_black_24px);
        TimesheetUtils.tintImageIcon(activity, holder.photoView);
    }

    public void setItems(List<Employee> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Drag reordering is disabled.
        return false;
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // A swipe only starts the check; the row stays until it finishes.
        new DeleteEmployeeTask().execute(position);
    }

    @Override
    public void onItemClear() {
    }

    private class DeleteEmployeeTask extends AsyncTask<Integer, Void, String> {

        private int position;
        private Employee employee;

        /**
         * A non-null warning (the employers the person is assigned to) blocks the delete.
         */
        @Override
        protected String doInBackground(Integer... params) {
            String warning = null;
            position = params[0];
            if (position >= 0 && position <= items.size() - 1) {
                employee = items.get(position);
                warning = new EmployeeTable().getUsageWarning(employee.getId());
            }
            return warning;
        }

        @Override
        protected void onPostExecute(String warning) {
            if (warning == null) {
                // Looked up again: the items may have moved or been replaced while the check ran.
                position = items.indexOf(employee);
                if (position >= 0 && position <= items.size() - 1) {
                    Employee removed = items.remove(position);
                    notifyItemRemoved(position);
                    listener.onItemDeleted(removed, removed.getId());
                }
            } else {
                // The swiped row comes back, and the reason is shown.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + warning);
            }
        }
    }

    public static class EmployeeViewHolder extends BaseViewHolder implements Swipeable {

        public TextView nameView;
        public ImageView photoView;
        private Activity activity;

        EmployeeViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            nameView = (TextView) itemView.findViewById(R.id.name);
            photoView = (ImageView) itemView.findViewById(R.id.photo);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // The highlight is darker in night mode.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the background and slides the content back after a swipe.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }
}
