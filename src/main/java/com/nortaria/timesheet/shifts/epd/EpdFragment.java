/*
 * Shows, adds, edits and deletes the extra pays and deductions attached to one shift. Rows come
 * from loader 0, which is keyed by shift and employer. onLoadFinished turns them into a display
 * list with a total row, an extra-pays header, an optional deductions header and the rows
 * themselves, then hands it to the adapter. Adding takes two screens: the floating button opens a
 * picker (request 3), and the picker's choice opens EpdActivity (request 1). A row click opens
 * EpdActivity for editing (request 2), and a swipe deletes the row. Every write hands EpdTable
 * loader 0, and an "updateEpd" broadcast restarts it; all of these paths read the shift id from
 * args.
 */
package com.nortaria.timesheet.shifts.epd;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.nortaria.timesheet.extra_pays.ExtraPay;
import com.nortaria.timesheet.pick_item.PickActivity;
import com.nortaria.timesheet.nortaria.ItemClickListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.Money;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.ListLoader;
import com.nortaria.timesheet.nortaria.swipe.ItemDeleteListener;
import com.nortaria.timesheet.nortaria.swipe.SwipeCallback;
import com.nortaria.timesheet.shifts.ShiftDetails;
import com.nortaria.timesheet.tables.EpdTable;
import com.nortaria.timesheet.tables.ShiftTable;

import java.util.ArrayList;
import java.util.List;

public class EpdFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<ShiftEpd>>,
        ItemDeleteListener,
        ItemClickListener {

    /**
     * Set in onActivityCreated and holds "id" (the shift), "employerId" and "employerName". Until
     * then it is null, and onActivityResult skips database writes while it is null.
     */
    Bundle args = null;
    private EpdAdapter adapter;
    /**
     * Registered on the host activity in onActivityCreated; unregistered and cleared in
     * onDestroyView.
     */
    private BroadcastReceiver receiver;

    @Override
    public Loader<List<ShiftEpd>> onCreateLoader(int id, Bundle args) {
        // The args here is the shiftId/employerId bundle passed to initLoader or restartLoader,
        // not the fragment's args field.
        return new EpdLoader(getActivity(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_epd, container, false);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        // Only OK results are handled, so a cancelled picker or editor changes nothing. Codes are
        // 1 = new row from EpdActivity, 2 = edited row from EpdActivity, 3 = extra pay chosen in
        // the picker.
        if (resultCode == activity.RESULT_OK) {
            if (requestCode == 1) {
                // create new epd
                long extraPayId = data.getLongExtra("extraPayId", 0);
                long hours = data.getLongExtra("hours", 0);
                float quantity = data.getFloatExtra("qty", 0);
                Money rate = new Money(data.getLongExtra("rate", 0));
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                // The shift id comes from args, not from the result. The last argument is 0 here,
                // where the edit branch passes the editor's "_id", so this row has no row id yet.
                if (args != null) {
                    EpdTable table = new EpdTable();
                    ShiftEpd shiftEpd = new ShiftEpd(
                            args.getLong("id", 0),
                            extraPayId,
                            hours,
                            quantity,
                            rate,
                            amount,
                            comment,
                            0
                    );
                    // Loader 0 is the one started in onActivityCreated with this shift's
                    // parameters.
                    table.addAsync(shiftEpd, getLoaderManager().getLoader(0));
                }
            }
            else if (requestCode == 2) {
                // edit epd
                long id = data.getLongExtra("_id", 0);
                long extraPayId = data.getLongExtra("extraPayId", 0);
                long hours = data.getLongExtra("hours", 0);
                float quantity = data.getFloatExtra("qty", 0);
                Money rate = new Money(data.getLongExtra("rate", 0));
                Money amount = new Money(data.getLongExtra("amount", 0));
                String comment = data.getStringExtra("comment");

                if (args != null) {

                    EpdTable table = new EpdTable();
                    ShiftEpd shiftEpd = new ShiftEpd(
                            args.getLong("id", 0),
                            extraPayId,
                            hours,
                            quantity,
                            rate,
                            amount,
                            comment,
                            id
                    );
                    // Same field layout as the new-row branch, but carries the existing row id so
                    // the update targets that row.
                    table.updateAsync(shiftEpd, getLoaderManager().getLoader(0));
                }

            }
            else if ((requestCode == 3)) {
                // Moves the picker's "id" and "name" into the extraPayId/extraPayName extras and
                // copies args so EpdActivity knows the shift and employer. Its result comes back
                // here as request 1.
                Intent intent = new Intent(getActivity(), EpdActivity.class);
                intent.putExtra("extraPayId", data.getLongExtra("id", 0));
                intent.putExtra("extraPayName", data.getStringExtra("name"));
                intent.putExtras(args);
                startActivityForResult(intent, 1);

            }
        }
    }

    @Override
    public void onItemClick(int p, long rowId, ListItem2 item) {
        // The list also holds summary rows, which are ShiftEpd objects with id -1 and null rate.
        ShiftEpd epd = (ShiftEpd) item;
        if (epd != null) {
            try {
                Intent intent = new Intent(getActivity(), EpdActivity.class);
                // Pre-fills the editor with the row's values. Money values go out as raw longs via
                // getValue, matching the getLongExtra reads in the request 2 branch.
                intent.putExtra("_id", epd.getId());
                ExtraPay pay = epd.getExtraPay();
                if (pay != null) {
                    intent.putExtra("extraPayName", pay.getName());
                }
                intent.putExtra("extraPayId", epd.getExtraPayId());
                intent.putExtra("rate", epd.getRate().getValue());
                intent.putExtra("hours", epd.getHours());
                intent.putExtra("qty", epd.getQty());
                intent.putExtra("amount", epd.getAmount().getValue());
                intent.putExtra("comment", epd.getComment());
                intent.putExtras(args);
                startActivityForResult(intent, 2);
            }
            catch (Exception e) {
                TimesheetUtils.logErrorEvent("EpdFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ShiftEpd>> loader) {
        // Clears the adapter so it holds no rows from the released loader data.
        if (adapter != null) {
            adapter.setItems(new ArrayList<ShiftEpd>());
        }
    }

    @Override
    public void onLoadFinished(Loader<List<ShiftEpd>> loader, List<ShiftEpd> data) {
        ArrayList<ShiftEpd> list = new ArrayList<ShiftEpd>();

        // add total record
        ShiftEpd totalItem = new ShiftEpd(0, 0, 0, 0, null, null,
                getString(R.string.total),
                -1);
        // Summary rows use -1 as the id and carry their label in the comment slot. Their amounts
        // are filled in after the loop.
        list.add(totalItem);

        // add extra pays
        long extraPays = 0;
        ShiftEpd extraPaysItem = new ShiftEpd(0, 0, 0, 0, null, null,
                getString(R.string.extra_pays),
                -1);
        list.add(extraPaysItem);
        // add deductions
        long deductions = 0;
        ShiftEpd deductionsItem = new ShiftEpd(0, 0, 0, 0, null, null,
                getString(R.string.deductions),
                -1);
        // Makes sure the deductions header is added once, just before the first non-fixed row. If
        // no row is non-fixed, the header never appears. For loaded kinds [fixed 500, fixed 300,
        // other 200] the list becomes Total, Extra pays, 500, 300, Deductions, 200. A fixed row
        // that comes after a non-fixed one would be shown under the deductions header.
        boolean deductionsDone = false;

        // add epd
        int fixed = ExtraPay.MODE_FIXED;
        if (data != null) {
            for (ShiftEpd epd : data) {

                // Each loaded row must carry its ExtraPay, because getKind is read without a null
                // check.
                if (epd.getExtraPay().getKind() != fixed) {
                    if (!deductionsDone) {
                        deductionsDone = true;
                        list.add(deductionsItem);
                    }
                }

                if (epd.getExtraPay().getKind() == ExtraPay.MODE_FIXED) {
                    // Adds raw values through Money. In the example above, extraPays ends at 800
                    // and deductions at 200.
                    extraPays = (new Money(epd.getAmount().getValue())).add(extraPays).getValue();
                }
                else {
                    deductions = (new Money(epd.getAmount().getValue())).add(deductions).getValue();
                }
                list.add(epd);
            }
        }

        extraPaysItem.setAmount(new Money(extraPays));
        deductionsItem.setAmount(new Money(deductions));

        // Total is extraPays plus deductions as stored, 1000 in the example; no sign is applied
        // here.
        totalItem.setAmount((new Money(extraPays)).add(deductions));


        // The adapter is null until onActivityCreated has run.
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    @Override
    public void onItemDeleted(Object listItem, long rowId) {
        // delete epd
        EpdTable table = new EpdTable();
        // Only rowId matters for the delete; the other fields are zero, null or empty.
        ShiftEpd shiftEpd = new ShiftEpd(0, 0, 0, 0, null, null, "", rowId);
        table.deleteAsync(shiftEpd, getLoaderManager().getLoader(0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments returns the fragment's own bundle, so the shift id written back into it
        // below is seen by later loader parameters and by EpdActivity extras.
        args = getArguments();

        if (args != null) {
            long shiftId = args.getLong("id");
            if (shiftId == 0) {
                // new shift: obtain an id by adding a placeholder shift, then delete the placeholder
                ShiftTable shiftTable = new ShiftTable();
                shiftId = shiftTable.addShift(
                        new ShiftDetails(
                                0,
                                0,
                                0,
                                0,
                                0,
                                0,
                                "",
                                0));
                (new ShiftTable()).deleteShift(new ShiftDetails(
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        "",
                        shiftId));
                // From here on, args "id" is never 0, so new rows reference a real shift id before
                // the shift itself is saved.
                args.putLong("id", shiftId);

            }

        }

        // The fab and the RecyclerView are looked up in the activity's layout, not the view from
        // onCreateView, so the host activity must contain R.id.fab and R.id.rv.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PickActivity.class);
                // Picker type 6 with the employer's id and name; the chosen item returns as
                // request 3. args is read without a null check, so the fragment needs arguments.
                intent.putExtra("fragment_type", 6);
                intent.putExtra("employerId", args.getLong("employerId"));
                intent.putExtra("employerName", args.getString("employerName"));
                intent.putExtra("kind_period", ExtraPay.SIGN_POSITIVE);
                startActivityForResult(intent, 3);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity().getApplicationContext());
        rv.setLayoutManager(llm);

        adapter = new EpdAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        // Swipes are enabled only toward START; the adapter is the SwipeCallback's target.
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true,
                ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        // load data
        Bundle recordsParams = new Bundle();
        // Loader parameters use the possibly newly assigned shift id.
        recordsParams.putLong("shiftId", args.getLong("id"));
        recordsParams.putLong("employerId", args.getLong("employerId"));

        // initLoader reuses an existing loader 0 if one is already present, for example after a
        // configuration change.
        getLoaderManager().initLoader(0, recordsParams, this);

        IntentFilter intentFilter = new IntentFilter("updateEpd");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Parameters are rebuilt from args on each broadcast. restartLoader then discards
                // the old loader and loads again.
                Bundle recordsParams = new Bundle();
                recordsParams.putLong("shiftId", args.getLong("id"));
                recordsParams.putLong("employerId", args.getLong("employerId"));

                getLoaderManager().restartLoader(0, recordsParams, EpdFragment.this);
            }
        };

        // Registered against the activity, which is why onDestroyView unregisters through
        // getActivity.
        getActivity().registerReceiver(receiver, intentFilter);

    }

    @Override
    public void onDestroyView() {
        // The null check and reset stop a second unregister, which throws IllegalArgumentException
        // for a receiver that is not registered.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Loader behind id 0: loadData passes its shiftId/employerId bundle to EpdTable.getRecords and
     * returns that list, which onLoadFinished receives.
     */
    public static class EpdLoader extends ListLoader<List<ShiftEpd>> {
        private Bundle args;

        public EpdLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        protected List<ShiftEpd> loadData() {
            EpdTable table = new EpdTable();
            return table.getRecords(args);
        }
    }
}
