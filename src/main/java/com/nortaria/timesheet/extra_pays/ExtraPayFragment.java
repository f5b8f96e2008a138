/*
 * Shows one employer's extra pays and deductions in a list and turns user actions into
 * asynchronous ExtraPayTable writes. onActivityCreated must run first: it captures the fragment
 * arguments, builds the adapter and starts loader 0 with a query bundle. ExtraPaysLoader fills the
 * list, and onLoadFinished adds group header rows before handing the rows to the adapter. The
 * floating button opens ExtraPayActivity with request 1, which creates a record. A row click opens
 * it with request 2, which edits that record; in pick mode the click goes to the host activity
 * instead. onActivityResult and onItemDeleted send their writes along with loader 0.
 */
package com.nortaria.timesheet.extra_pays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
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
import com.nortaria.timesheet.tables.ExtraPayTable;

import java.util.ArrayList;
import java.util.List;

public class ExtraPayFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ExtraPay>>, ItemDeleteListener, ItemClickListener {

    /**
     * Created in onActivityCreated and null until then, which is why both loader callbacks check
     * it before use.
     */
    private ExtraPayAdapter adapter;
    /**
     * The fragment's arguments, captured in onActivityCreated. Its "id" is the employer id used in
     * every model built here and in the loader query. The whole bundle is also forwarded as extras
     * to ExtraPayActivity.
     */
    Bundle arguments = null;
    /**
     * Set from the "pick" argument. When true, clicks go to the host activity and swipe-to-delete
     * is never attached.
     */
    boolean pickMode = false;

    /**
     * The query depends only on the bundle built at the end of onActivityCreated(): "employerId",
     * "isPick" and "kind_period".
     */
    public static class ExtraPaysLoader extends ListLoader<List<ExtraPay>> {

        /**
         * The bundle given to initLoader, kept by reference and used for every load.
         */
        private Bundle args;

        public ExtraPaysLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ExtraPay> loadData() {
            // Each load builds a fresh table object and runs the query with the same bundle.
            return new ExtraPayTable().listAll(args);
        }

    }

    @Override
    public android.support.v4.content.Loader<List<ExtraPay>> onCreateLoader(int id, Bundle args) {
        // The id is ignored because only loader 0 is ever started. args is the query bundle built
        // in onActivityCreated.
        return new ExtraPaysLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_extra_pays, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        // Only RESULT_OK is handled, so a cancelled editor changes nothing. Request 1 comes from
        // the floating button (new record) and request 2 from onItemClick (edit).
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Missing extras fall back to 0, false or null, so a result without "name" still
                // builds a model with a null name.
                String name = data.getStringExtra("name");
                int kind = data.getIntExtra("kind", 0);
                int kind_period = data.getIntExtra("kind_period", 0);
                int calc_method = data.getIntExtra("calc_method", 0);
                long value_long = data.getLongExtra("value_long", 0L);
                float value_float = data.getFloatExtra("value_float", 0);
                boolean time = data.getBooleanExtra("time", false);
                long start_time = data.getLongExtra("start_time", 0L);
                long end_time = data.getLongExtra("end_time", 0L);
                boolean next_day = data.getBooleanExtra("next_day", false);
                boolean days = data.getBooleanExtra("days", false);
                boolean day1 = data.getBooleanExtra("day1", false);
                boolean day2 = data.getBooleanExtra("day2", false);
                boolean day3 = data.getBooleanExtra("day3", false);
                boolean day4 = data.getBooleanExtra("day4", false);
                boolean day5 = data.getBooleanExtra("day5", false);
                boolean day6 = data.getBooleanExtra("day6", false);
                boolean day7 = data.getBooleanExtra("day7", false);
                boolean after = data.getBooleanExtra("after", false);
                long after_hour = data.getLongExtra("after_hour", 0L);
                long m_unit_id = data.getLongExtra("m_unit_id", 0L);
                boolean taxable = data.getBooleanExtra("taxable", false);
                // If the fragment had no arguments, the result is dropped because there is no
                // employer id to attach.
                if (arguments != null) {
                    ExtraPayTable table = new ExtraPayTable();
                    // The last constructor argument is the record id: 0L for a new record here,
                    // while request 2 passes the "_id" extra. The first argument is the employer
                    // id, 0 if "id" is absent.
                    ExtraPay model = new ExtraPay(arguments.getLong("id", 0), name, kind, kind_period,
                            calc_method, value_long, value_float, time, start_time, end_time, next_day,
                            days, day1, day2, day3, day4, day5, day6, day7, after, after_hour,
                            m_unit_id, taxable, 0L);
                    // Uses loader id 0, the same id started at the end of onActivityCreated().
                    table.insertAsync(model, getLoaderManager().getLoader(0));
                }
            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                int kind = data.getIntExtra("kind", 0);
                int kind_period = data.getIntExtra("kind_period", 0);
                // This is the id onItemClick sent under "_id", taken from extraPay.getId(). It
                // selects the record that updateAsync changes.
                long _id = data.getLongExtra("_id", 0L);
                int calc_method = data.getIntExtra("calc_method", 0);
                long value_long = data.getLongExtra("value_long", 0L);
                float value_float = data.getFloatExtra("value_float", 0);
                boolean time = data.getBooleanExtra("time", false);
                long start_time = data.getLongExtra("start_time", 0L);
                long end_time = data.getLongExtra("end_time", 0L);
                boolean next_day = data.getBooleanExtra("next_day", false);
                boolean days = data.getBooleanExtra("days", false);
                boolean day1 = data.getBooleanExtra("day1", false);
                boolean day2 = data.getBooleanExtra("day2", false);
                boolean day3 = data.getBooleanExtra("day3", false);
                boolean day4 = data.getBooleanExtra("day4", false);
                boolean day5 = data.getBooleanExtra("day5", false);
                boolean day6 = data.getBooleanExtra("day6", false);
                boolean day7 = data.getBooleanExtra("day7", false);
                boolean after = data.getBooleanExtra("after", false);
                long after_hour = data.getLongExtra("after_hour", 0L);
                long m_unit_id = data.getLongExtra("m_unit_id", 0L);
                boolean taxable = data.getBooleanExtra("taxable", false);

                if (arguments != null) {
                    ExtraPayTable table = new ExtraPayTable();
                    ExtraPay model = new ExtraPay(arguments.getLong("id", 0), name, kind, kind_period,
                            calc_method, value_long, value_float, time, start_time, end_time, next_day,
                            days, day1, day2, day3, day4, day5, day6, day7, after, after_hour,
                            m_unit_id, taxable, _id);
                    // Same loader id 0 as the insert path, so updates are handed the loader whose
                    // data is on screen.
                    table.updateAsync(model, getLoaderManager().getLoader(0));
                }
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {
        ExtraPay extraPay = (ExtraPay) item;
        if (extraPay != null) {
            try {
                // The cast throws unless getActivity() returns an ItemClickListener; the catch below only
                // logs it.
                if (pickMode) {
                    ItemClickListener clickListener = (ItemClickListener) getActivity();
                    // The record's own id is passed, not the id argument this method received, so
                    // the host gets the database id of the chosen row.
                    clickListener.onItemClick(position, extraPay.getId(), extraPay);
                } else {
                    Intent intent = new Intent(getActivity(), ExtraPayActivity.class);
                    intent.putExtra("_id", extraPay.getId());
                    // The name goes out under "extraPayName", but the result is read back under
                    // "name" in onActivityResult.
                    intent.putExtra("extraPayName", extraPay.getName());
                    intent.putExtra("kind", extraPay.getKind());
                    intent.putExtra("kind_period", extraPay.getKindPeriod());

                    intent.putExtra("calc_method", extraPay.getCalcMethod());
                    intent.putExtra("value_long", extraPay.getValueLong());
                    intent.putExtra("value_float", extraPay.getValueFloat());
                    intent.putExtra("time", extraPay.isCondTime());
                    intent.putExtra("start_time", extraPay.getCondStartTime());
                    intent.putExtra("end_time", extraPay.getCondEndTime());
                    intent.putExtra("next_day", extraPay.isCondNextDay());
                    intent.putExtra("days", extraPay.isCondDays());
                    intent.putExtra("day1", extraPay.isCondDay1());
                    intent.putExtra("day2", extraPay.isCondDay2());
                    intent.putExtra("day3", extraPay.isCondDay3());
                    intent.putExtra("day4", extraPay.isCondDay4());
                    intent.putExtra("day5", extraPay.isCondDay5());
                    intent.putExtra("day6", extraPay.isCondDay6());
                    intent.putExtra("day7", extraPay.isCondDay7());
                    intent.putExtra("after", extraPay.isCondAfter());
                    intent.putExtra("after_hour", extraPay.getCondAfterHour());
                    intent.putExtra("m_unit_id", extraPay.getMUnitId());
                    intent.putExtra("taxable", extraPay.isTaxable());
                    // Added after the record's values, so any key also present in arguments, such
                    // as "kind_period", replaces the record's value in the intent.
                    intent.putExtras(arguments);
                    // Request code 2 sends the result down the update branch of onActivityResult.
                    startActivityForResult(intent, 2);
                }
            } catch (Exception e) {
                // Any failure in either branch is only logged, so the click has no visible effect.
                TimesheetUtils.logErrorEvent("ExtraPaysFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<ExtraPay>> objectLoader) {
        if (adapter != null) {
            // On reset the adapter gets an empty list, so it no longer shows rows from the
            // released data.
            adapter.setItems(new ArrayList<ExtraPay>());
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<ExtraPay>> objectLoader, List<ExtraPay> extraPays) {
        // Rows are a leading "extra pays" header, then the records, with one "deductions" header
        // inserted before the first record that is not MODE_FIXED. Example: kinds [FIXED, FIXED,
        // PERCENT, FIXED] give [header, F, F, deductions header, P, F]. The last FIXED lands under
        // deductions, so the grouping relies on the loaded order. A null result yields an empty
        // list with no headers; an empty result yields only the first header.
        List<ExtraPay> items = new ArrayList<ExtraPay>();
        if (extraPays != null) {
            // Header rows are plain ExtraPay objects with id -1L in the last argument and a title
            // from string resources.
            items.add(new ExtraPay(0, getString(R.string.extra_pays), ExtraPay.MODE_FIXED,
                    ExtraPay.SIGN_POSITIVE, 0, 0L, 0.0f, false, 0L, 0L, false, false,
                    false, false, false, false, false, false, false, false, 0L, 0L,
                    false, -1L));
            // currentKind is never reassigned, so every record is compared with MODE_FIXED.
            int currentKind = ExtraPay.MODE_FIXED;
            boolean deductionsGroupAdded = false;
            for (ExtraPay extraPay : extraPays) {
                // At most one deductions header is added: it goes before the first record whose
                // kind is not MODE_FIXED.
                if (extraPay.getKind() != currentKind && !deductionsGroupAdded) {
                    deductionsGroupAdded = true;
                    items.add(new ExtraPay(0, getString(R.string.deductions), ExtraPay.MODE_PERCENT,
                            ExtraPay.SIGN_POSITIVE, 0, 0L, 0.0f, false, 0L, 0L, false, false,
                            false, false, false, false, false, false, false, false, 0L, 0L,
                            false, -1L));
                }
                items.add(extraPay);
            }
        }
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    @Override
    public void onItemDeleted(Object object, long tag) {
        // Only tag matters here: it goes in as the record id, and every other field is a zero or
        // empty placeholder.
        ExtraPayTable table = new ExtraPayTable();
        ExtraPay model = new ExtraPay(0L, "", 0, 0,
                0, 0L, 0, false, 0L, 0L, false,
                false, false, false, false, false, false, false, false,
                false, 0L, 0L, false, tag);
        // The delete is handed loader 0, as inserts and updates are.
        table.deleteAsync(model, getLoaderManager().getLoader(0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until this runs, arguments is null, so onActivityResult ignores results and onItemClick
        // forwards no extras.
        arguments = getArguments();
        // The button and the RecyclerView below are looked up in the host activity's layout, not
        // the fragment's inflated view, so the host must provide R.id.fab and R.id.rv.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ExtraPayActivity.class);
                intent.putExtras(arguments);
                // Request code 1 sends the result down the insert branch of onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        // Outside pick mode the query uses SIGN_POSITIVE. In pick mode it uses the caller's
        // "kind_period", which is 0 if the key is absent.
        int kind_period = ExtraPay.SIGN_POSITIVE;
        if (arguments != null && arguments.getBoolean("pick")) {
            pickMode = true;
            kind_period = arguments.getInt("kind_period");
        }
        if (pickMode) {
            // With a "name" argument it becomes the title and the choose text the subtitle.
            // Otherwise the choose text becomes the title alone.
            if (arguments.getString("name") != null) {
                TimesheetUtils.setTitleAndSubtitle(getActivity(), arguments.getString("name"), getString(R.string.extra_p_d) + " - " + getString(R.string.choose));
            } else {
                getActivity().setTitle(getString(R.string.extra_p_d) + " - " + getString(R.string.choose));
            }
        }
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // The fragment serves as both the delete listener and the click listener, so swipes reach
        // onItemDeleted and taps reach onItemClick.
        adapter = new ExtraPayAdapter(this, getActivity(), this);
        recyclerView.setAdapter(adapter);
        SwipeCallback callback = new SwipeCallback(adapter, false, true, 16);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // In pick mode the touch helper is created but not attached, so rows cannot be swiped away
        // while choosing.
        if (!pickMode) {
            touchHelper.attachToRecyclerView(recyclerView);
        }
        Bundle args = new Bundle();
        // The query gets the employer id, the pick flag and the kind_period chosen above.
        // "employerId" is 0 if the arguments have no "id".
        args.putLong("employerId", arguments.getLong("id"));
        args.putBoolean("isPick", pickMode);
        args.putInt("kind_period", kind_period);
        // Loader id 0 is the one that onActivityResult and onItemDeleted fetch. If a loader with
        // this id already exists, LoaderManager reuses it and these args are not used.
        getLoaderManager().initLoader(0, args, this);
    }

}
