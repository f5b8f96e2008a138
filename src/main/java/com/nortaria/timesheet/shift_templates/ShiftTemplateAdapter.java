/*
 * Shows a list of shift templates in a RecyclerView, with tap handling and swipe-to-delete.
 * setData hands the adapter the list, which it reads when binding rows and removes from on delete,
 * plus an employee id that picks the row label format. A swipe dismissal starts DeleteTask, which
 * asks ShiftTemplateTable for a delete warning in the background. Back on the main thread it
 * either removes the template and tells the ItemDeleteListener, or redraws the list and shows the
 * warning in a dialog.
 */
package com.nortaria.timesheet.shift_templates;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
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
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.ShiftTemplateTable;

import java.util.List;

public class ShiftTemplateAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Null until setData is called, which getItemCount treats as empty. DeleteTask removes entries
     * from this same list object, so the list passed to setData has to be mutable.
     */
    private List<ShiftTemplate> items;
    private Activity activity;
    private final ItemDeleteListener deleteListener;
    /**
     * Chooses the label in bindItemViewHolder: any value above zero shows only the project name,
     * while zero or less puts the employee name first.
     */
    private long employeeId;
    private ItemClickListener itemClickListener;

    public ShiftTemplateAdapter(ItemDeleteListener deleteListener, Activity activity, ItemClickListener clickListener) {
        this.deleteListener = deleteListener;
        this.activity = activity;
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches item views itself.
     * The holder keeps the activity for its night-mode check.
     */
    public ViewHolder createItemViewHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shift_template_item,
                parent, false);
        final ViewHolder holder = new ViewHolder(view, activity);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        bindItemViewHolder(holder, position);
    }

    public void bindItemViewHolder(final ViewHolder holder, final int position) {
        // position comes from RecyclerView and is within getItemCount, so it indexes the current
        // items list.
        ShiftTemplate eep = items.get(position);

        if (eep.getProject() != null) {
            // With an employee set, the row shows only the project's name. Otherwise it shows
            // the employee's name, followed by ", " and the project's name when that name is
            // non-empty.
            if (employeeId > 0) {
                holder.shiftType.setText(eep.getProject().getName());
            } else {
                holder.shiftType.setText(eep.getEmployeeName() + (eep.getProject().getName().isEmpty() ? "" : ", " + eep.getProject().getName()));
            }
        }
        if (eep.getShiftType() != null) {
            // getTimeFormat follows the device's 12 or 24 hour setting. For example, a type named
            // "Day" starting at 08:00 with comment "Front desk" shows "Day 8:00 AM, Front desk" on
            // a 12-hour device, or "Day" plus the time alone when the comment is empty.
            String time = DateFormat.getTimeFormat(activity).format(eep.getShiftType().getStartTime());
            holder.name.setText(eep.getShiftType().getName() + " " + time + (eep.getComment().isEmpty() ? "" : ", " + eep.getComment()));
            if (eep.getShiftType().getTimeType() != null) {
                holder.shiftTypeColor.setBackgroundColor(eep.getShiftType().getTimeType().getColor());
            }
        }

        // Hidden first on every bind because a recycled holder may still show the previous row's
        // employee name.
        holder.epd.setVisibility(View.GONE);
        if (!eep.getEmployeeName().isEmpty()) {
            holder.epd.setText(eep.getEmployeeName());
            holder.epd.setVisibility(View.VISIBLE);
        }

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read again at click time because rows may have moved or been
                // removed since binding. NO_POSITION means the holder is no longer tied to an
                // item.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The id argument is always 0 here. The fragment reads the id from the item
                // instead.
                itemClickListener.onItemClick(position, 0, (ListItem2)items.get(position));
            }
        });
    }

    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    public void setData(List<ShiftTemplate> items, long employeeId) {
        this.items = items;
        notifyDataSetChanged();
        this.employeeId = employeeId;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false refuses every drag move, so rows cannot be reordered.
        return false;
    }

    @Override
    public void onItemClear() {}

    @Override
    public void onItemDismiss(int position, int direction) {
        // The position goes both to the constructor, which picks the template, and to execute,
        // which hands it to doInBackground.
        new DeleteTask(position).execute(position);
    }

    private class DeleteTask extends AsyncTask<Integer, Void, String> {

        private int position;
        private final ShiftTemplate template;

        DeleteTask(int position) {
            // Captured on the main thread, so later changes to the list cannot swap the row.
            this.template = position >= 0 && position < getItemCount() ? items.get(position) : null;
        }

        @Override
        protected String doInBackground(Integer... params) {
            position = params[0];
            String warning = null;
            if (template != null) {
                long templateId = template.getId();
                // The warning query runs off the main thread. A null result means nothing blocks
                // the delete.
                warning = new ShiftTemplateTable().getDeleteWarning(templateId);
            }
            return warning;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The template is found again by equals because the list may have changed while the
            // query ran. The index is -1 when no template was captured, the list is null, or the
            // template is gone.
            int index = template != null && items != null ? items.indexOf(template) : -1;
            // With no warning and the template still present, it is removed and the listener
            // deletes it from storage. With no warning but no template, the list is redrawn so the
            // swiped row comes back. With a warning, the list is redrawn and the unable_delete
            // text is shown followed by the warning.
            if (result == null && index >= 0) {
                ShiftTemplate item = items.remove(index);
                notifyItemRemoved(index);
                deleteListener.onItemDeleted(item, item.getId());
            } else if (result == null) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + result);
            }
        }

    }

    /**
     * Binds one row's views. swipableContent is the part that slides on a swipe and receives taps,
     * and itemDelete lies beneath it.
     */
    public static class ViewHolder extends BaseViewHolder implements Swipeable {


        public TextView name;

        public TextView shiftType;

        public TextView shiftTypeColor;

        public TextView epd;

        private Activity activity;

        ViewHolder(View itemView, Activity activity) {
            super(itemView);
            this.activity = activity;
            name = (TextView) itemView.findViewById(R.id.name);
            shiftType = (TextView) itemView.findViewById(R.id.shift_type);
            epd = (TextView) itemView.findViewById(R.id.epd);
            shiftTypeColor = (TextView) itemView.findViewById(R.id.shift_type_color);
            itemDelete = (LinearLayout) itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlight while the row is being swiped: dark grey in night mode, light grey
            // otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the normal background and moves the content back to x = 0 after a swipe has
            // shifted it.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }
}
