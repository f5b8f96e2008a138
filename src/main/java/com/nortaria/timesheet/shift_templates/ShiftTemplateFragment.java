/*
 * Lists the shift templates of one employer, optionally narrowed to one employee, and handles
 * adding, editing, deleting and picking them. onActivityCreated reads the arguments, sets the
 * title, sets the floating button to open ShiftTemplateActivity for adding, builds the adapter and
 * swipe helper, and starts loader 0. Loader 0's results go to the adapter. Editor results and
 * adapter deletions are written through ShiftTemplateTable and StEpdTable, each given loader 0. In
 * pick mode a tap goes to the host activity instead of opening the editor.
 */
package com.nortaria.timesheet.shift_templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.StEpdTable;

import java.util.ArrayList;
import java.util.List;

public class ShiftTemplateFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<ShiftTemplate>>, ItemDeleteListener, ItemClickListener {
    private ShiftTemplateAdapter adapter;
    /**
     * Set true only when the arguments carry "pick" as true. It decides what a tap on a row does.
     */
    boolean pick = false;
    /**
     * Read from the arguments and passed to the adapter on each load, so the row labels follow the
     * employee filter.
     */
    long employeeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shift_template, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Default title with an empty subtitle. Pick mode replaces it below.
        TimesheetUtils.setTitleAndSubtitle(getActivity(),
                getString(R.string.shift_templates),
                "");

        final Bundle args = getArguments();
        if (args != null && args.getBoolean("pick")) {
            pick = true;
        }
        // In pick mode the title is the employer name, followed by ", " and the employee name when
        // one is given. The subtitle is the templates label, " - " and the choose label. args is
        // non-null here because pick is only set when args exists.
        if (pick) {
            if (args.getString("employeeName") != null && !args.getString("employeeName").isEmpty()) {
                TimesheetUtils.setTitleAndSubtitle(getActivity(),
                        args.getString("employerName") + ", " + args.getString("employeeName"),
                        getString(R.string.shift_templates) + " - " + getString(R.string.choose));
            } else {
                TimesheetUtils.setTitleAndSubtitle(getActivity(),
                        args.getString("employerName"),
                        getString(R.string.shift_templates) + " - " + getString(R.string.choose));
            }
        }

        // The button and the list are looked up in the activity's layout, not in this fragment's
        // view. Request code 1 tells onActivityResult that this was an add.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        ShiftTemplateActivity.class);
                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("employeeId", args.getLong("employeeId"));
                intent.putExtra("employeeName", args.getString("employeeName"));
                startActivityForResult(intent, 1);
            }
        });

        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        adapter = new ShiftTemplateAdapter(this, getActivity(), this);
        recyclerView.setAdapter(adapter);

        // START makes a swipe toward the row's start edge dismiss it, which reaches the adapter's
        // onItemDismiss.
        ItemTouchHelper.Callback callback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        employeeId = args.getLong("employeeId");
        Bundle loaderBundle = new Bundle();
        loaderBundle.putLong("employerId", args.getLong("employerId"));
        loaderBundle.putLong("employeeId", employeeId);
        // The bundle carries the employer and employee ids into ShiftTemplateLoader. Id 0 is the
        // same loader later fetched with getLoader(0).
        getLoaderManager().initLoader(0, loaderBundle, this);
    }

    @Override
    public Loader<List<ShiftTemplate>> onCreateLoader(int id, Bundle args) {
        return new ShiftTemplateLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<List<ShiftTemplate>> loader, List<ShiftTemplate> data) {
        // Copied into a new ArrayList because the adapter removes entries from its list on delete,
        // which leaves the loader's list untouched. Null data gives an empty list.
        ArrayList<ShiftTemplate> items = new ArrayList<>();
        if (data != null) {
            for (ShiftTemplate item : data) {
                items.add(item);
            }
        }
        if (adapter != null) {
            adapter.setData(items, employeeId);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ShiftTemplate>> loader) {
        if (adapter != null) {
            // Gives the adapter an empty list so it drops the reset loader's data.
            adapter.setData(new ArrayList<ShiftTemplate>(), employeeId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        // RESULT_OK with request 1 adds a template and with request 2 updates one. Each field
        // comes back as an extra, and a missing numeric extra reads as 0. data is read without a
        // null check on this path.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                long id = data.getLongExtra("id", 0L);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                String comment = data.getStringExtra("comment");
                new ShiftTemplateTable().add(new ShiftTemplate(employerId, employeeId, shiftTypeId, projectId, comment, id), getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                long id = data.getLongExtra("id", 0L);
                long employerId = data.getLongExtra("employerId", 0);
                long employeeId = data.getLongExtra("employeeId", 0);
                long shiftTypeId = data.getLongExtra("shiftTypeId", 0);
                long projectId = data.getLongExtra("projectId", 0);
                String comment = data.getStringExtra("comment");
                new ShiftTemplateTable().update(new ShiftTemplate(employerId, employeeId, shiftTypeId, projectId, comment, id), getLoaderManager().getLoader(0));
            }
        } else {
            if (requestCode == 1) {
                // Adding was cancelled: insert and remove an empty template, then delete the rows tied to its id
                long id = new ShiftTemplateTable().insert(new ShiftTemplate(0L, 0L, 0L, 0L, "", 0L));
                new ShiftTemplateTable().deleteRecord(new ShiftTemplate(0L, 0L, 0L, 0L, "", id));
                new StEpdTable().deleteForShift(id, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemDeleted(Object item, long id) {
        // Called by the adapter once the warning check found nothing. The StEpdTable rows for the
        // template are deleted first, then the template itself. Only the id is set on the
        // ShiftTemplate passed to delete.
        new StEpdTable().deleteForShift(id, getLoaderManager().getLoader(0));
        new ShiftTemplateTable().delete(new ShiftTemplate(0, 0, 0, 0, "", id), getLoaderManager().getLoader(0));
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        // In pick mode the host activity is cast to ItemClickListener. If it does not implement
        // it, the resulting exception is caught and logged. Otherwise the editor opens with
        // request code 2, which onActivityResult treats as an update.
        ShiftTemplate eep = (ShiftTemplate) item;
        if (eep != null) {
            try {
                if (pick) {
                    ((ItemClickListener)getActivity()).onItemClick(position, eep.getId(), eep);
                } else {
                    Intent intent = new Intent(getActivity(),
                            ShiftTemplateActivity.class);
                    intent.putExtra("id", eep.getId());
                    intent.putExtra("employerId", eep.getEmployerId());
                    intent.putExtra("employeeId", eep.getEmployeeId());
                    intent.putExtra("shiftTypeId", eep.getShiftTypeId());
                    intent.putExtra("projectId", eep.getProjectId());
                    intent.putExtra("comment", eep.getComment());
                    startActivityForResult(intent, 2);
                }
            } catch (Exception ex) {
                TimesheetUtils.logErrorEvent("ShiftTemplateFragment.OnClick", ex);
            }
        }
    }

    /**
     * Loads the list for loader 0 by passing the bundle given to initLoader to
     * ShiftTemplateTable.getAllRecords.
     */
    public static class ShiftTemplateLoader extends ListLoader<List<ShiftTemplate>> {

        Bundle args;

        public ShiftTemplateLoader(Context context, Bundle bundle) {
            super(context);
            this.args = bundle;
        }

        @Override
        protected List<ShiftTemplate> loadData() {
            return new ShiftTemplateTable().getAllRecords(args);
        }
    }
}
