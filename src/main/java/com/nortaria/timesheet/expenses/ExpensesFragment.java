/*
 * Shows an employer's expenses in a list grouped under category title rows, and lets the user add,
 * edit, swipe-delete or, in pick mode, choose one. onActivityCreated reads the arguments, wires
 * the floating button to open ExpenseActivity with request code 1, builds the adapter, attaches
 * swipe deletion outside pick mode and starts loader 0. ExpenseLoader fetches rows through
 * ExpenseTable, and onLoadFinished inserts a title row before each new category run before handing
 * the list to the adapter. Results from ExpenseActivity and swipe deletions go to ExpenseTable's
 * async methods along with loader 0, so args and the loader must already be set up when they
 * arrive.
 */
package com.nortaria.timesheet.expenses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.nortaria.timesheet.ecats.ECat;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.tables.ExpenseTable;

import java.util.ArrayList;
import java.util.List;

public class ExpensesFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Expense>>, ItemDeleteListener, ItemClickListener {

    /**
     * The fragment arguments, read in onActivityCreated; their id entry is the employer id used
     * for inserts, updates and the loader query. Null before that and when no arguments were
     * given.
     */
    Bundle args = null;
    private ExpenseAdapter adapter;
    /**
     * Set from the pick argument; when true, clicks go back to the host activity and the swipe
     * helper is not attached.
     */
    boolean pickMode = false;

    @Override
    public Loader<List<Expense>> onCreateLoader(int id, Bundle bundle) {
        // The bundle here is the one built in onActivityCreated (employerId and isPick), not the
        // fragment arguments.
        return new ExpenseLoader(getActivity(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_expenses, container, false);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Request code 1 comes from the add button and 2 from tapping a row; both read the same
        // extras, and 2 also reads _id to pick the row to update. Any missing extra falls back to
        // 0.
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                long ecat_id = data.getLongExtra("ecat_id", 0);
                int calc_method = data.getIntExtra("calc_method", 0);
                long value_long = data.getLongExtra("value_long", 0);
                long unit_id = data.getLongExtra("m_unit_id", 0);

                if (args != null) {
                    // The employer id comes from args rather than the result, so an add made
                    // through this fragment is always tied to the fragment's employer.
                    new ExpenseTable().insertAsync(new Expense(args.getLong("id",0),name, ecat_id, calc_method, value_long, unit_id, 0), getLoaderManager().getLoader(0));
                }

            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                long ecat_id = data.getLongExtra("ecat_id", 0);
                int calc_method = data.getIntExtra("calc_method", 0);
                long value_long = data.getLongExtra("value_long", 0);
                long unit_id = data.getLongExtra("m_unit_id", 0);
                long item_id = data.getLongExtra("_id", 0);
                if (args != null) {
                    // item_id, taken from the result's _id extra, selects which expense the update
                    // applies to.
                    new ExpenseTable().updateAsync(new Expense(args.getLong("id",0),name, ecat_id, calc_method, value_long, unit_id, item_id), getLoaderManager().getLoader(0));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        Expense e = (Expense) item;
        if (e != null) {
            try {
                // In pick mode the host activity must implement ItemClickListener; a failed cast
                // is caught below and only logged.
                if (pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, e.getRowId(), e);
                } else {
                    Intent expense_intent = new Intent(getActivity(),
                            ExpenseActivity.class);
                    // The row's current values are passed as extras; ecatName is added only when
                    // the expense carries a category object, while ecat_id is always sent.
                    expense_intent.putExtra("_id", e.getRowId());
                    expense_intent.putExtra("expenseName", e.getName());
                    ECat ecat = e.getEcat();
                    if (ecat != null) {
                        expense_intent.putExtra("ecatName", ecat.getName());
                    }
                    expense_intent.putExtra("ecat_id", e.getEcatId());
                    expense_intent.putExtra("calc_method", e.getCalcMethod());
                    expense_intent.putExtra("value_long", e.getValueLong());
                    expense_intent.putExtra("m_unit_id", e.getMUnitId());
                    // args goes in last, so any key it shares with the extras above would replace
                    // their value.
                    expense_intent.putExtras(args);
                    startActivityForResult(expense_intent, 2);
                }

            } catch (Exception e1) {
                // Any exception from the click, including a failed cast or a null args bundle in
                // putExtras, is logged and the screen is left as it was.
                TimesheetUtils.logErrorEvent("ExpensesFragment.OnClick", e1);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Expense>> loader) {
        // An empty list replaces the old one so the adapter keeps nothing from the reset loader.
        if (adapter != null) {
            adapter.setItems(new ArrayList<Expense>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Expense>> loader, List<Expense> data) {
        // Grouping relies on rows of one category being adjacent: ecat ids 5, 5, 7 become [title
        // 5, row, row, title 7, row], while 5, 7, 5 gets three titles. Since prevEcatId starts at
        // 0, a first row whose category id is 0 gets no title.
        ArrayList<Expense> combinedItems = new ArrayList<>();
        if (data != null) {

            long prevEcatId = 0;
            ECat ecat;
            Expense ecatLabel;
            for (Expense e : data) {
                ecat = e.getEcat();
                // Insert a category title row (item id -1) before each new category
                if (ecat != null && prevEcatId != e.getEcatId()) {
                    // The title row reuses Expense with the category name and item id -1; rows
                    // with no category object are added without a title and leave prevEcatId
                    // unchanged.
                    ecatLabel = new Expense(0,ecat.getName(), 0, 0, 0, 0, -1L);
                    combinedItems.add(ecatLabel);
                    prevEcatId = e.getEcatId();
                }
                combinedItems.add(e);
            }
        }
        // The adapter is created in onActivityCreated before initLoader, so it is null only if
        // data arrives earlier.
        if (adapter != null) {
            adapter.setItems(combinedItems);
        }
    }

    @Override
    public void onItemDeleted(Object item, long itemId)
    {
        // The Expense handed to deleteAsync carries only the item id, with an empty name and zeros
        // elsewhere.
        Expense expense = new Expense(0,"", 0, 0, 0, 0, itemId);
        new ExpenseTable().deleteAsync(expense, getLoaderManager().getLoader(0));
    }

    // Sets up the add button, the title, the list and its loader.
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);


        // Read first because the button handler and the loader bundle below both use it.
        args = getArguments();

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent expense_intent = new Intent(getActivity(),
                        ExpenseActivity.class);
                // The same arguments go on to ExpenseActivity, including the id that the result
                // handler later reuses.
                expense_intent.putExtras(args);
                startActivityForResult(expense_intent, 1);
            }
        });

        if (args != null && args.getBoolean("pick"))
        {
            pickMode = true;
        }

        if (pickMode)
        {
            // With a name argument the name becomes the title and the expenses and choose strings,
            // joined by a dash, the subtitle; without one that joined text becomes the title.
            if(args.getString("name")!=null)
            {
                TimesheetUtils.setTitleAndSubtitle(getActivity(), args.getString("name"), getString(R.string.expenses)
                        + " - " + getString(R.string.choose));
            } else {
                getActivity().setTitle(getString(R.string.expenses)
                        + " - " + getString(R.string.choose));
            }
        }

        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(llm);
        adapter = new ExpenseAdapter(ExpensesFragment.this, getActivity(), this);
        recyclerView.setAdapter(adapter);

        SwipeCallback deleteTouchCallback = new SwipeCallback(adapter, false, true, 16);
        ItemTouchHelper touchHelper = new ItemTouchHelper(deleteTouchCallback);
        // The helper is built in every mode but only attached outside pick mode, so picking never
        // offers swipe deletion.
        if(!pickMode) {
            touchHelper.attachToRecyclerView(recyclerView);
        }

        // A separate bundle for the loader: employerId from the id argument and isPick from
        // pickMode, later handed to ExpenseTable.listAll.
        Bundle arg = new Bundle();
        arg.putLong("employerId",args.getLong("id"));
        arg.putBoolean("isPick",pickMode);
        // If loader 0 already exists, initLoader keeps it with its earlier bundle and does not
        // call onCreateLoader again.
        getLoaderManager().initLoader(0, arg, ExpensesFragment.this);
    }

    /**
     * Static, so it keeps no reference to the fragment; ListLoader calls loadData to produce the
     * list.
     */
    public static class ExpenseLoader extends ListLoader<List<Expense>> {

        private Bundle args;

        public ExpenseLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<Expense> loadData() {
            return new ExpenseTable().listAll(args);
        }
    }

}
