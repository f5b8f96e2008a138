/*
 * Shows one employer's projects in a RecyclerView and handles adding, editing, deleting and
 * picking them. The employer id comes from the fragment arguments under "id" and reaches
 * ProjectsLoader as "employerId". The loader reads the records from ProjectATable, and
 * onLoadFinished hands a copy of the list to ProjectsAdapter. The fab opens ProjectAActivity with
 * request code 1 for a new project and a row click opens it with code 2 to edit; onActivityResult
 * then writes the returned data through ProjectATable together with loader 0. In pick mode row
 * clicks go to the host activity instead, and swipe-to-delete is not attached.
 */
package com.nortaria.timesheet.projects_a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.tables.ProjectATable;

import java.util.ArrayList;
import java.util.List;

public class ProjectFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Project>>, ItemDeleteListener, ItemClickListener {
    /**
     * Created in onActivityCreated; the loader callbacks check it for null because they may arrive
     * before it exists.
     */
    private ProjectsAdapter adapter;

    /**
     * Implementation of loader 0: loadData passes the bundle built in onActivityCreated, which
     * holds employerId, to ProjectATable.getAllRecords.
     */
    public static class ProjectsLoader extends ListLoader<List<Project>> {
        private Bundle args;

        public ProjectsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<Project> loadData() {
            return new ProjectATable().getAllRecords(args);
        }

    }

    /**
     * Read in onActivityCreated. Its "id" is the employer id and its "pick" flag turns on
     * pickMode; the whole bundle is also forwarded as extras to ProjectAActivity.
     */
    Bundle arguments = null;
    boolean pickMode = false;

    @Override
    public android.support.v4.content.Loader<List<Project>> onCreateLoader(int id, Bundle args) {
        return new ProjectsLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_projects_a, container, false);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivity();

        // Cancelled results, such as leaving the edit screen through its clear icon, are ignored.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1) {
                String projectName = data.getStringExtra("name");
                int color = data.getIntExtra("color", 0);

                if(arguments != null) {
                    // A new project is built with id 0, the employer from the arguments and the
                    // returned name and color.
                    new ProjectATable().add(new Project(projectName, arguments.getLong("id", 0), color, 0), getLoaderManager().getLoader(0));
                }
            } else if(requestCode == 2) {
                // Request 2 carries back the _id the edit screen was opened with, so the update
                // targets that record.
                long id = data.getLongExtra("_id", 0);
                String projectName = data.getStringExtra("name");
                int color = data.getIntExtra("color", 0);

                if(arguments != null) {
                    new ProjectATable().update(new Project(projectName, arguments.getLong("id", 0), color, id), getLoaderManager().getLoader(0));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        // In pick mode the host activity must implement ItemClickListener; a failed cast is caught
        // and logged below.
        Project project = (Project) item;

        if(project != null) {
            try {
                if(pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, project.getId(), project);
                } else {
                    Intent intent = new Intent(getActivity(), ProjectAActivity.class);
                    intent.putExtra("_id", project.getId());
                    intent.putExtra("projectName", project.getName());
                    intent.putExtra("employerId", project.getEmployerId());
                    intent.putExtra("color", project.getColor());
                    // The arguments are added after the project extras. Their "name" gives the
                    // edit screen its title, and their "id" becomes its employerId.
                    intent.putExtras(arguments);

                    startActivityForResult(intent, 2);
                }

            } catch (Exception e) {
                TimesheetUtils.logErrorEvent("ProjectAFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<Project>> loader) {
        if(adapter != null) {
            // Empties the adapter when the loader's data is released.
            adapter.setProjects(new ArrayList());
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<Project>> loader, List<Project> listData) {
        final LinearLayout root = (LinearLayout) getActivity().findViewById(R.id.empty_state_common);

        // An empty result shows the hint only when ProjectATable's getCount is 0; otherwise the
        // empty-state view keeps the visibility it already had.
        if (listData == null || listData.size() == 0) {
            ProjectATable projects = new ProjectATable();
            long projectsWasCreated = projects.getCount();

            if(projectsWasCreated == 0) {
                ((TextView)getActivity().findViewById(R.id.empty_state_text)).setText(getString(R.string.hint_projects));
                root.setVisibility(View.VISIBLE);
            }
        } else {
            root.setVisibility(View.GONE);
        }

        // The adapter gets its own ArrayList, so rows it removes after a swipe delete do not
        // change the list the loader delivered.
        ArrayList<Project> list = new ArrayList<Project>();
        if(listData != null) {
            for (Project item : listData) {
                list.add(item);
            }
        }

        if(adapter != null) {
            adapter.setProjects(list);
        }
    }

    @Override
    public void onItemDeleted(Object object, long id) {
        // Only the id matters for the delete record, so the name, employer and color are blank;
        // the original Project object is kept for undo.
        new ProjectATable().delete(new Project("", 0, 0, id), getLoaderManager().getLoader(0));

        final Object item = object;

        Snackbar.make((FloatingActionButton) getActivity().findViewById(R.id.fab), getString(R.string.project) + " " + getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Undo passes the removed Project object, with its old id, back to add.
                        Project project = (Project) item;
                        new ProjectATable().add(project, getLoaderManager().getLoader(0));
                    }
                }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        arguments = getArguments();

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProjectAActivity.class);
                intent.putExtras(arguments);
                startActivityForResult(intent, 1);
            }
        });

        if(arguments != null && arguments.getBoolean("pick")) {
            pickMode = true;
        }

        if(pickMode) {
            if(arguments.getString("name") != null) {
                TimesheetUtils.setTitleAndSubtitle(
                        getActivity(),
                        arguments.getString("name"),
                        getString(R.string.projects) + " - " + getString(R.string.choose)
                );
            } else {
                // Without a "name" argument, the plain activity title is set instead of a title
                // and subtitle.
                getActivity().setTitle(getString(R.string.projects) + " - " + getString(R.string.choose));
            }
        }

        RecyclerView view = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        view.setLayoutManager(llm);

        adapter = new ProjectsAdapter(this, getActivity(), this);
        view.setAdapter(adapter);

        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, 16);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        // Swipe handling is attached only outside pick mode, so rows cannot be deleted while
        // picking.
        if(!pickMode) {
            itemTouchHelper.attachToRecyclerView(view);
        }

        Bundle bundle = new Bundle();
        // Employer 0 is used when the fragment has no arguments.
        bundle.putLong("employerId", arguments != null ? arguments.getLong("id") : 0);

        // On recreation initLoader reuses the existing loader 0, which delivers its data again
        // through onLoadFinished.
        getLoaderManager().initLoader(0, bundle, this);
    }
}
