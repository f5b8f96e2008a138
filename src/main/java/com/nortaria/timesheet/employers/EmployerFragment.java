/*
 * Lists employers, adds new ones, and clears out everything that belongs to a deleted one. A
 * loader with id 0 reads all employers from EmployerTable and passes a copy of the result to
 * EmployerAdapter; an "updateEmployers" broadcast restarts that loader. The add button opens
 * EmployerActivity with request code 1, and the extras it returns are rebuilt into an Employer and
 * saved. Tapping a row either hands the employer to the host activity in pick mode or opens
 * EmployerRecordActivity with the same extras. onActivityCreated builds the adapter and starts the
 * loader, so the loader callbacks change nothing on screen before it has run.
 */
package com.nortaria.timesheet.employers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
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
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.purchase.PurchaseActivity;
import com.nortaria.timesheet.purchase.TrialManager;
import com.nortaria.timesheet.tables.EmployeeATable;
import com.nortaria.timesheet.tables.EmployerTable;
import com.nortaria.timesheet.tables.EpdDocTable;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ExpDocTable;
import com.nortaria.timesheet.tables.ExpTable;
import com.nortaria.timesheet.tables.ExpenseTable;
import com.nortaria.timesheet.tables.ExtraPayTable;
import com.nortaria.timesheet.tables.PayPeriodTable;
import com.nortaria.timesheet.tables.PayoutTable;
import com.nortaria.timesheet.tables.ProjectATable;
import com.nortaria.timesheet.tables.ShiftTable;
import com.nortaria.timesheet.tables.ShiftTemplateTable;
import com.nortaria.timesheet.tables.ShiftTypeTable;
import com.nortaria.timesheet.tables.StEpdTable;
import com.nortaria.timesheet.tables.TaxDocTable;
import com.nortaria.timesheet.tables.TrDocTable;
import com.nortaria.timesheet.tracker.TrackerQueries;

import java.util.ArrayList;
import java.util.List;

public class EmployerFragment  extends Fragment implements
        LoaderManager.LoaderCallbacks<List<Employer>>,ItemDeleteListener, ItemClickListener {

    private EmployerAdapter adapter;
    private BroadcastReceiver updateReceiver;
    /**
     * Set from the "pick" argument; a row click then hands the employer to the host activity
     * instead of opening its record.
     */
    boolean pickMode = false;
    /**
     * Set from the "pick_dialog" argument; it hides the add button and leaves swipe deletion off.
     */
    boolean pickDialog = false;

    @Override
    public Loader<List<Employer>> onCreateLoader(int id, Bundle args) {
        return new EmployerLoader(getActivity());
    }

    @Override
    public void onLoaderReset(Loader<List<Employer>> loader) {
        // Cleared to an empty list rather than null, so the adapter stops showing data from the
        // loader being reset.
        if(adapter != null)
        {
            adapter.setEmployers(new ArrayList<Employer>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<Employer>> loader, List<Employer> data) {
        // Copies the data into a new ArrayList, because the adapter removes items from the list it
        // holds when a deletion is confirmed. A null result becomes an empty list.
        ArrayList<Employer> employers = new ArrayList<>();
        if(data != null)
        {
            for(Employer employer : data)
            {
                employers.add(employer);
            }
        }

        if(adapter != null)
        {
            adapter.setEmployers(employers);
        }
    }

    public static class EmployerLoader extends ListLoader<List<Employer>> {

        public EmployerLoader(Context context)
        {
            super(context);
        }

        @Override
        protected List<Employer> loadData() {
            // Produces the list that LoaderManager then delivers to onLoadFinished.
            return new EmployerTable().getAllRecords(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_employers, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            Context context = getActivity();
        // Only a successful return for request code 1, sent by the add button, is handled; any
        // other result is ignored.
        if(resultCode == Activity.RESULT_OK) {
            switch(requestCode)
            {
                case 1:
                    // Keys are the same ones onItemClick writes. A missing extra falls back to the
                    // default given here: true for ot_count, ot_seventhDay and track_expenses, 0
                    // for the numbers, and null for the name.
                    String name = data.getStringExtra("name");

                    int ppType = data.getIntExtra("pp_type", 0);
                    int ppStartType = data.getIntExtra("pp_start_type", 0);
                    int ppStartValue = data.getIntExtra("pp_start_value", 0);
                    int ppStartValue2 = data.getIntExtra("pp_start_value2", 0);
                    long ppTime = data.getLongExtra("ppTime", 0);
                    long ppDate = data.getLongExtra("ppDate", 0);

                    int otType = data.getIntExtra("ot_type", 0);
                    int otAutoType = data.getIntExtra("ot_auto_type", 0);
                    float otMultiplier = data.getFloatExtra("ot_multiplier", 0);
                    float otMultiplier2 = data.getFloatExtra("ot_multiplier2", 0);
                    long otMultiplier2Hour = data.getLongExtra("ot_multiplier2Hour", 0);

                    boolean otCount = data.getBooleanExtra("ot_count", true);

                    float otMultPeriod = data.getFloatExtra("ot_multiplier_period", 0);
                    float otMultPeriod2 = data.getFloatExtra("ot_multiplier2_period", 0);
                    long otPeriodHour = data.getLongExtra("ot_multiplierPeriodHour", 0);
                    long otPeriodHour2 = data.getLongExtra("ot_multiplier2PeriodHour", 0);
                    boolean otSeventhDay = data.getBooleanExtra("ot_seventhDay", true);
                    long otHour = data.getLongExtra("ot_multiplierHour", 0);

                    boolean trackExpenses = data.getBooleanExtra("track_expenses", true);

                    // The employer is built from the name and expense flag, then given its
                    // pay-period and overtime settings in the same order the extras were read.
                    Employer employer = new Employer(name, trackExpenses, 0);
                    employer.setPpSettings(ppType, ppStartType, ppStartValue, ppStartValue2, ppTime, ppDate);
                    employer.setOtSettings(otType, otAutoType, otMultiplier, otMultiplier2, otMultiplier2Hour, otCount,
                            otMultPeriod, otMultPeriod2, otPeriodHour, otPeriodHour2, otSeventhDay, otHour);
                    EmployerTable table = new EmployerTable();
                    // Saved asynchronously, with loader 0 passed along to the table.
                    table.addAsync(employer, getLoaderManager().getLoader(0));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int which, long id, ListItem2 listItem) {
        Employer employer = (Employer)listItem;
        if(employer != null) {
            try {
                // In pick mode the host activity must implement ItemClickListener; if it doesn't,
                // the cast throws and the catch below only logs it.
                if (pickMode) {
                    ItemClickListener itemClick = ((ItemClickListener) getActivity());
                    itemClick.onItemClick(which, employer.getId(), employer);
                } else {
                    // Each extra uses a key that onActivityResult reads back, plus the employer
                    // id.
                    Intent intent = new Intent(getActivity(), EmployerRecordActivity.class);
                    intent.putExtra("id", employer.getId());
                    intent.putExtra("name", employer.getName());          //name
                    intent.putExtra("pp_type", employer.getPpType());
                    intent.putExtra("pp_start_type", employer.getPpStartType());
                    intent.putExtra("pp_start_value", employer.getPpStartValue());
                    intent.putExtra("pp_start_value2", employer.getPpStartValue2());
                    intent.putExtra("ppTime", employer.getPpTime());
                    intent.putExtra("ppDate", employer.getPpDate());

                    intent.putExtra("ot_type", employer.getOtType());

                    intent.putExtra("ot_auto_type", employer.getOtAutoType());
                    intent.putExtra("ot_multiplier", employer.getOtMultiplier());
                    intent.putExtra("ot_multiplier2", employer.getOtMultiplier2());
                    intent.putExtra("ot_multiplier2Hour", employer.getOtMultiplier2Hour());
                    intent.putExtra("ot_count", employer.isOtCount());

                    intent.putExtra("ot_multiplier_period", employer.getOtMultiplierPeriod());
                    intent.putExtra("ot_multiplier2_period", employer.getOtMultiplier2Period());
                    intent.putExtra("ot_multiplierPeriodHour", employer.getOtMultiplierPeriodHour());
                    intent.putExtra("ot_multiplier2PeriodHour", employer.getOtMultiplier2PeriodHour());
                    intent.putExtra("ot_seventhDay", employer.isOtSeventhDay());
                    intent.putExtra("ot_multiplierHour", employer.getOtMultiplierHour());
                    intent.putExtra("track_expenses", employer.isTrackExpenses());
                    startActivity(intent);
                }
            } catch (Exception e) {
                // Any failure inside the try, from the cast or from starting the activity, is
                // logged instead of crashing the screen.
                TimesheetUtils.logErrorEvent("EmployerFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onItemDeleted(Object object, long id) {
        // Called by the adapter after the user has confirmed the deletion and the row has left the
        // list.
        Employer employer = (Employer)object;
        if(employer != null)
        {
            // remove all records that belong to this employer
            PayPeriodTable periodTable = new PayPeriodTable();
            // Calls for the dependent tables are issued before the call that deletes the employer
            // row itself, and each one is given loader 0.
            periodTable.deleteForEmployer(id, getLoaderManager().getLoader(0));

            EmployeeATable EmployerATable = new EmployeeATable();
            EmployerATable.deleteForEmployer(id, getLoaderManager().getLoader(0));

            ProjectATable projectATable = new ProjectATable();
            projectATable.deleteForEmployer(id, getLoaderManager().getLoader(0));

            new ShiftTypeTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new ExtraPayTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new EpdTable().deleteForEmployerAsync(id, getLoaderManager().getLoader(0));

            new ShiftTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new EpdDocTable().deleteForEmployerAsync(id, getLoaderManager().getLoader(0));

            new ExpenseTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new ExpTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new ExpDocTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new TrDocTable().deleteTrDocsForEmployer(id, getLoaderManager().getLoader(0));

            new StEpdTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new ShiftTemplateTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new TaxDocTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new PayoutTable().deleteForEmployer(id, getLoaderManager().getLoader(0));

            new TrackerQueries().deleteForEmployer(id, getLoaderManager().getLoader(0));

            EmployerTable employers = new EmployerTable();
            employers.deleteAsync(employer, getLoaderManager().getLoader(0));

            // The floating button is the anchor, and the message is the employer label, the name
            // and the deleted text joined by spaces.
            Snackbar.make((FloatingActionButton) getActivity().findViewById(R.id.fab),
                    getString(R.string.employer) + " " + employer.getName() + " " + getString(R.string.deleted_fm), Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.employers), "");

        // The button belongs to the host activity's layout, so it is looked up through getActivity
        // rather than the fragment view.
        FloatingActionButton button = (FloatingActionButton)getActivity().findViewById(R.id.fab);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the trial check fails, the purchase screen opens instead of the add form.
                if(new TrialManager().isAllowed(1))
                {
                    Intent intent = new Intent(getActivity(), EmployerActivity.class);
                    // Request code 1 is the case handled in onActivityResult.
                    startActivityForResult(intent, 1);
                }
                else {
                    Intent intent = new Intent(getActivity(), PurchaseActivity.class);
                    startActivity(intent);
                }
            }
        });

        Bundle args = getArguments();
        if(args != null)
        {
            if(args.getBoolean("pick"))
            {
                pickMode = true;
            }
            if(args.getBoolean("pick_dialog"))
            {
                pickDialog = true;
            }
        }

        if(pickMode)
        {
            // Appends " - " and the choose text to the current title.
            getActivity().setTitle(getActivity().getTitle()+" - "+getString(R.string.choose));
        }

        //hide fab button
        if(pickDialog)
        {
            button.setVisibility(View.GONE);
            // Removing the CoordinatorLayout behaviour stops the layout from still reacting to the
            // hidden button, for example by moving it when a Snackbar appears.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
            layoutParams.setBehavior(null);
            button.requestLayout();
        }

        RecyclerView rv = (RecyclerView)getActivity().findViewById(R.id.rv);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        rv.setLayoutManager(llm);

        // The fragment acts as both the delete listener and the click listener.
        adapter = new EmployerAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        //add swipe to dismiss functionality
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        // In pick-dialog mode no touch helper is attached, so rows can't be swiped away.
        if(!pickDialog) {
            touchHelper.attachToRecyclerView(rv);
        }

        // initLoader reuses an existing loader 0 if there is one, for example after recreation,
        // and otherwise calls onCreateLoader.
        getLoaderManager().initLoader(0, null, this);

        IntentFilter iff= new IntentFilter("updateEmployers");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Restarting drops the old data and loads the employer list again.
                getLoaderManager().restartLoader(0, null, EmployerFragment.this);
            }
        };
        // Registered here and unregistered in onDestroyView(). Each broadcast repeats the call with id 0 and
        // this fragment as callbacks.
        getActivity().registerReceiver(updateReceiver, iff);
    }

    @Override
    public void onDestroyView()
    {
        // The null check and reset keep a second call from unregistering the receiver twice.
        if(updateReceiver != null)
        {
            // Unregistering here pairs with the registration in onActivityCreated, which runs
            // again whenever the view is recreated.
            getActivity().unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        super.onDestroyView();
    }
}
