/*
 * RecyclerView adapter for the project list. It binds names and colors into rows, forwards row
 * taps to an ItemClickListener and turns swipe dismissals into checked deletes. A dismissed
 * position goes to DeleteTask, which asks ProjectATable for a delete warning in the background.
 * With no warning the row is removed and ItemDeleteListener is told; otherwise all rows are
 * redrawn, which brings the swiped row back, and the warning is shown in a dialog. Moves are
 * refused, and the list is set only through setProjects and stays null until then.
 */
package com.nortaria.timesheet.projects_a;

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
import com.nortaria.timesheet.tables.ProjectATable;

import java.util.List;

public class ProjectsAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {
    private ItemClickListener callback;
    private Activity activity;
    private List<Project> projects;
    /**
     * Called after a row is removed, with the Project and its id; the fragment does the actual
     * delete in storage.
     */
    private final ItemDeleteListener listener;

    public ProjectsAdapter(ItemDeleteListener listener, Activity activity, ItemClickListener callback) {
        this.listener = listener;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // Zero until setProjects has been called.
        return (null != projects ? projects.size() : 0);
    }

    /**
     * Raw AsyncTask: doInBackground takes the Integer[] from onItemDismiss and returns the warning
     * String, which onPostExecute casts back.
     */
    private class DeleteTask extends AsyncTask {
        private int position;
        private Project project;

        /**
         * Runs on the background thread. A position outside the list leaves project null and
         * returns null.
         */
        protected String deleteProject(Integer... params) {
            // The project is kept in the task so showResult works on the same row.
            position = params[0];

            String reason = null;

            // For example, with 3 projects only positions 0 to 2 are looked up.
            if(position >= 0 && position <= projects.size() - 1) {
                project = projects.get(position);
                reason = new ProjectATable().getDeleteWarning(project.getId());
            }

            return reason;
        }

        /**
         * Back on the main thread. The row is found again by object, because rows may have shifted
         * while the check ran. For example, if row 1 was dismissed and row 0 was removed first,
         * the project is now found at 0.
         */
        protected void showResult(String reason) {
            super.onPostExecute(reason);
            if(reason == null) {
                position = projects.indexOf(project);
                if(position >= 0) {
                    Project project = projects.remove(position);
                    notifyItemRemoved(position);

                    listener.onItemDeleted(project, project.getId());
                }
            } else {
                // Redrawing all rows brings back the swiped-away row, since it was never taken out
                // of the list.
                notifyDataSetChanged();
                TimesheetUtils.showMessageDialog(activity, "", activity.getString(R.string.unable_delete) + " " + reason);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteProject((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }
    }

    /**
     * Inflated with the parent so layout params apply, but not attached to it.
     */
    public ProjectViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.project_item, parent, false);
        final ProjectViewHolder viewHolder = new ProjectViewHolder(view, activity);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ProjectViewHolder) holder, position);
    }

    public void bindViewHolder(final ProjectViewHolder holder, int position) {
        final Project data = projects.get(position);

        holder.nameView.setText(data.getName());
        holder.colorView.setBackgroundColor(data.getColor());

        holder.swipableContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not at bind time, so it stays right after
                // removals; a negative value means the row is no longer in the adapter, and the
                // tap is ignored.
                int position = holder.getAdapterPosition();
                if (position < 0) {
                    return;
                }
                // The id is passed as 0; the fragment reads the id from the Project itself.
                callback.onItemClick(position, 0, projects.get(position));
            }
        });
    }

    public void setProjects(List<Project> projects) {
        // Kept by reference; DeleteTask removes rows from this same list.
        this.projects = projects;
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false declines every drag move.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        // passed as an Integer[] so doInBackground can cast the parameters back
        new DeleteTask().execute(new Integer[]{position});
    }

    @Override
    public void onItemClear() {
    }

    /**
     * Row holder; itemDelete and swipableContent are BaseViewHolder fields filled here from the
     * row layout.
     */
    public static class ProjectViewHolder extends BaseViewHolder implements Swipeable {
        private Activity activity;
        public TextView nameView, colorView;

        ProjectViewHolder(View v, Activity a) {
            super(v);
            activity = a;

            nameView = (TextView) v.findViewById(R.id.name);
            colorView = (TextView) v.findViewById(R.id.project_color);

            itemDelete = (LinearLayout) v.findViewById(R.id.item_delete);
            swipableContent = (RelativeLayout) v.findViewById(R.id.swipable_content);
        }

        @Override
        public void onItemSelected() {
            // Highlights the content being swiped with dark grey in night mode and light grey
            // otherwise.
            if (TimesheetUtils.isNightMode(activity)) {
                swipableContent.setBackgroundColor(Color.argb(255, 40, 40, 40));
            } else {
                swipableContent.setBackgroundColor(Color.argb(255, 245, 245, 245));
            }
        }

        @Override
        public void onItemClear() {
            // Restores the row's normal background and slides the content back to its resting
            // position.
            swipableContent.setBackgroundResource(R.drawable.custom_bg);
            swipableContent.setTranslationX(0f);
        }
    }
}
