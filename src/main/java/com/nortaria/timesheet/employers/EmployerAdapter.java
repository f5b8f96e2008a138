/*
 * Shows a list of employers and handles swipe-to-delete for them. The fragment supplies the list
 * through setEmployers. A row click is forwarded to the ItemClickListener with the employer at the
 * row's current position. A swipe starts DeleteEmployerTask, which asks EmployerTable off the main
 * thread whether the employer may be deleted. If it may, the user is asked to confirm; if not, the
 * reason is shown. Only after confirmation is the employer taken out of the held list and passed
 * to the ItemDeleteListener, which removes the stored records.
 */
package com.nortaria.timesheet.employers;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.swipe.BaseViewHolder;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.ItemTouchAdapter;
import com.nortaria.timesheet.nortaria.swipe.Swipeable;
import com.nortaria.timesheet.tables.EmployerTable;

import java.util.List;

public class EmployerAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

    /**
     * Null until setEmployers is first called, and getItemCount counts that as empty. The confirm
     * button removes from this same list object, so the list the caller passed in shrinks too.
     */
    private List<Employer> employers;
    /**
     * Receives the removed employer and its id once a deletion has been confirmed.
     */
    private final ItemDeleteListener deleteCallback;
    private Activity activity;
    private ItemClickListener clickListener;

    public EmployerAdapter(ItemDeleteListener callback, Activity activity, ItemClickListener clickListener)
    {
        this.deleteCallback = callback;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount()
    {
        return employers != null ? employers.size() : 0;
    }

    /**
     * Inflates employer_item without attaching it to the parent, as RecyclerView expects. The
     * holder keeps the activity so it can choose night-mode colours.
     */
    public EmployerViewHolder createEmployerViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.employer_item, viewGroup, false);
        return new EmployerViewHolder(v, activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        final EmployerViewHolder holder = (EmployerViewHolder) viewHolder;
        holder.nameView.setText(employers.get(position).getName());
        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so the click
                // still reaches the right employer after rows above it were removed.
                int id = holder.getAdapterPosition();
                clickListener.onItemClick(id, 0, employers.get(id));
            }
        });
    }

    public void setEmployers(List<Employer> newEmployers)
    {
        employers = newEmployers;
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // A new task is created for each swipe, because an AsyncTask instance can only be executed
        // once.
        DeleteEmployerTask deleteTask = new DeleteEmployerTask();
        deleteTask.execute(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Returning false refuses every drag-to-reorder move.
        return false;
    }

    private class DeleteEmployerTask extends AsyncTask<Integer, Void, String> {

        private int position;
        /**
         * Kept so the confirm button can find this employer again by identity, even if its index
         * has changed since the swipe.
         */
        private Employer swipedEmployer;

        DeleteEmployerTask() {
            super();
        }

        @Override
        protected String doInBackground(Integer... params) {
            position = params[0];
            // null means the employer may be deleted, otherwise the reason why not
            swipedEmployer = employers.get(position);
            // The warning query runs in doInBackground so the table lookup stays off the main
            // thread.
            String error = new EmployerTable().getDeleteWarning(swipedEmployer.getId());
            return error;
        }

        @Override
        protected void onPostExecute(String error) {
            super.onPostExecute(error);
            if(error == null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.delete_employer);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list may have been changed or replaced while the dialog was open,
                        // so the position is looked up again and a missing employer is ignored.
                        position = employers.indexOf(swipedEmployer);
                        // indexOf gives -1 when the employer is no longer in the list, so the
                        // lower bound skips the removal.
                        if(position >= 0 && position <= employers.size()-1)
                        {
                            Employer employer = employers.remove(position);
                            // Animates just this row away instead of rebinding every row.
                            notifyItemRemoved(position);
                            deleteCallback.onItemDeleted(employer, employer.getId());
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebinding on cancel draws the swiped row back into the list.
                        notifyDataSetChanged();
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs however the dialog closes, including after either button or a back
                        // press, so the list is always redrawn.
                        notifyDataSetChanged();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                // The swiped row is restored before the reason for the refusal is shown.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "",
                        activity.getString(R.string.unable_delete) + " " + error);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createEmployerViewHolder(viewGroup, i);
    }

    @Override
    public void onItemClear() {
        //do nothing
    }

    /**
     * Row holder; the constructor fills the itemDelete and swipableContent views declared in
     * BaseViewHolder from the row layout.
     */
    public static class EmployerViewHolder extends BaseViewHolder implements Swipeable {

        public TextView nameView;
        private Activity activity;

        EmployerViewHolder(View itemView, Activity activity)
        {
            super(itemView);
            this.activity = activity;
            nameView = (TextView)itemView.findViewById(R.id.name);
            itemDelete = (LinearLayout)itemView.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) itemView.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // A selected row gets dark grey (40,40,40) in night mode and light grey (245,245,245)
            // otherwise.
            if(TimesheetUtils.isNightMode(activity))
            {
                swipableContent.setBackgroundColor(Color.argb(255,40,40,40));
            }
            else
            {
                swipableContent.setBackgroundColor(Color.argb(255,245,245,245));
            }
        }

        @Override
        public void onItemClear() {
            // Puts back the normal background and slides the content to its resting place once a
            // swipe or drag ends.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0);
        }
    }
}
