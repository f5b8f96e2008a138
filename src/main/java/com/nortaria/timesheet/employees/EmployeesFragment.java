/*
 * Shows the employees list in a RecyclerView fed by loader 0, and turns editor results, taps and
 * swipes into asynchronous EmployeeTable writes that are handed that same loader. On activity
 * creation it wires the add button, reads the "pick" argument, builds the adapter and swipe
 * helper, and only then starts loader 0, whose results replace the adapter's items. A tap either
 * hands the employee back to the host activity in pick mode or opens EmployeeActivity with request
 * code 2, while the add button opens it with code 1. A swiped deletion offers undo through a
 * snackbar, and the photo file is removed only once the snackbar closes without the undo action.
 */
package com.nortaria.timesheet.employees;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.tables.EmployeeTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display employees list.
 */
public class EmployeesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Employee>>, ItemDeleteListener, ItemClickListener {

    /**
     * Created in onActivityCreated; the loader callbacks check it for null because they may run
     * before or without it.
     */
    private EmployeeAdapter adapter;
    /**
     * Set to true only when the fragment arguments carry "pick" as true; it then switches taps
     * from editing to returning the employee.
     */
    boolean pickMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_employees, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity a = getActivity();
        // Any other result, such as a cancelled editor, leaves the table untouched.
        if (resultCode == a.RESULT_OK) {

            // Code 1 comes from the add button, code 2 from a tap on a row.
            if (requestCode == 1) {
                // Add the new record
                Uri photoUri = TimesheetUtils.parseUri(data.getStringExtra("photoUri"));
                String name = data.getStringExtra("name");
                // A missing rate extra becomes 0.
                long rate = data.getLongExtra("rate", 0);

                EmployeeTable table = new EmployeeTable();
                Employee newEmployee = new Employee(name, photoUri, rate);
                // Loader 0 is the one started in onActivityCreated, so this relies on that loader
                // already existing.
                table.addAsync(newEmployee, getLoaderManager().getLoader(0));

            } else if (requestCode == 2) {
                // Return from drill down, update the edited record
                Uri photoUri = TimesheetUtils.parseUri(data.getStringExtra("photoUri"));
                String name = data.getStringExtra("name");
                // A missing id extra becomes 0.
                long id = data.getLongExtra("id", 0);

                EmployeeTable table = new EmployeeTable();
                Employee newEmployee = new Employee(name, photoUri, id);
                table.updateAsync(newEmployee, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        // Drill down to edit mode
        Employee chosenEmployee = (Employee)item;
        // A null item is ignored, so clicks without an entry do nothing.
        if (chosenEmployee != null) {
            try {
                // In pick mode the host activity must implement ItemClickListener; if it does not,
                // the ClassCastException is caught and logged below.
                if (pickMode) {
                    ((ItemClickListener)getActivity()).onItemClick(position, chosenEmployee.getId(), chosenEmployee);
                } else {
                    Intent intent = new Intent(getActivity(), EmployeeActivity.class);
                    intent.putExtra("id", chosenEmployee.getId());
                    intent.putExtra("name", chosenEmployee.getName());
                    // Only the path of the photo Uri is passed; a null photo Uri throws here and
                    // ends in the catch below.
                    intent.putExtra("photoUri", chosenEmployee.getPhotoUri().getPath());
                    // Code 2 sends the editor's result to the update branch of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception ex) {
                TimesheetUtils.logErrorEvent("EmployeeFragment.OnClick", ex);
            }
        }
    }

    @Override
    public Loader<List<Employee>> onCreateLoader(int id, Bundle bundle) {
        // The id argument is ignored; this fragment only ever starts loader 0.
        return new EmployeeLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Employee>> loader, List<Employee> employees) {
        // Rows are copied into a fresh list handed to the adapter, and a null result becomes an
        // empty list.
        ArrayList<Employee> items = new ArrayList<>();
        if (employees != null)
            for (Employee item : employees)
                items.add(item);
        if (adapter != null) adapter.setItems(items);
    }

    @Override
    public void onLoaderReset(Loader<List<Employee>> loader) {
        // On reset the adapter gets an empty list rather than null, so it shows no rows.
        if (adapter != null) adapter.setItems(new ArrayList<Employee>());
    }

    /**
     * Reads every employee through EmployeeTable.getAll(null); being static it keeps no reference
     * to the fragment.
     */
    public static class EmployeeLoader extends ListLoader<List<Employee>> {

        public EmployeeLoader(Context context) { super(context); }

        @Override
        protected List<Employee> loadData() {
            EmployeeTable table = new EmployeeTable();
            return table.getAll(null);
        }
    }

    /**
     * Deletes one internal file off the main thread; params[0] is the file path.
     */
    class DeletePhotoTask extends AsyncTask<String, Void, Void> {
        protected Void deletePhoto(String... params) {
            TimesheetUtils.deleteInternalFile(params[0]);
            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            return deletePhoto(params);
        }
    }

    @Override
    public void onItemDeleted(final Object item, long id) {
        EmployeeTable table = new EmployeeTable();
        // The delete is built from the id alone, with an empty name and Uri.EMPTY.
        table.deleteAsync(new Employee("", Uri.EMPTY, id), getLoaderManager().getLoader(0));

        // The snackbar is anchored on the activity's fab view; its undo action re-adds the very
        // object the adapter removed.
        Snackbar.make(getActivity().findViewById(R.id.fab), getString(R.string.employee)+" "+getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(
                        getString(R.string.undo),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Restore the deleted employee
                                Employee tempEmployee = (Employee)item;
                                EmployeeTable table = new EmployeeTable();
                                // Undo writes the removed employee back with addAsync through the
                                // same loader.
                                table.addAsync(tempEmployee, getLoaderManager().getLoader(0));
                            }
                        }
                )
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Delete the photo file unless the deletion was undone
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            // Any dismissal other than the undo action, such as a timeout or a
                            // swipe away, deletes the photo; after undo the file is kept because
                            // the restored record still uses it.
                            Employee tempEmployee = (Employee) item;
                            if (tempEmployee.getPhotoUri() != null)
                                if (tempEmployee.getPhotoUri() != Uri.EMPTY) {
                                    new DeletePhotoTask().execute(tempEmployee.getPhotoUri().getPath());
                                }
                        }
                    }
                })
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title is set with an empty subtitle.
        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.people), "");

        Activity a = getActivity();
        // Create FAB button behavior
        FloatingActionButton fab = a.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Is trial allowed?
                if (new TrialManager().isAllowed(2)) {
                    Intent intent = new Intent(getActivity(), EmployeeActivity.class);
                    // Request code 1 sends the new record's result to the add branch of
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                } else {
                    // When the trial check fails, the purchase screen opens instead and no editor
                    // result comes back.
                    Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Set pick mode if it is requested in the arguments
        Bundle bundle = getArguments();
        // Missing arguments or a missing "pick" flag leave the fragment in edit mode.
        if (bundle != null)
            if (bundle.getBoolean("pick"))
                pickMode = true;

        if (pickMode) {
            // In pick mode the current activity title gets " - " and the choose string appended.
            String title = getActivity().getTitle() +" - " + getString(R.string.choose);
            getActivity().setTitle(title);
        }

        // The list view is looked up in the activity under the clients_rv id.
        RecyclerView recyclerView = a.findViewById(R.id.clients_rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(llm);
        // The fragment serves as both the delete listener and the click listener of the adapter.
        adapter = new EmployeeAdapter(this, getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Setup swiper
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        // Attaching the helper lets swipes on rows reach the adapter through SwipeCallback.
        ItemTouchHelper swipeTouchHelper = new ItemTouchHelper(swipeCallback);
        swipeTouchHelper.attachToRecyclerView(recyclerView);

        // Started last so the adapter exists when rows arrive; initLoader reuses an existing
        // loader 0 after recreation instead of making a new one.
        getLoaderManager().initLoader(0, null, this);
    }
}
