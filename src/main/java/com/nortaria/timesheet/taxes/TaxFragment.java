/*
 * Lists all taxes and lets the user add, edit, delete with undo, or pick one. Loader 0 loads the
 * list through TaxesLoader and fills the adapter. The floating button opens TaxActivity with
 * request code 1 for a new tax, a row tap opens it with code 2 for an edit, and the returned
 * extras go to TaxTable's async add or update together with loader 0. In pick mode, set by the
 * "pick" argument, a tap goes to the host activity instead; swipe deletes come back from the
 * adapter through onItemDeleted.
 */
package com.nortaria.timesheet.taxes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.nortaria.timesheet.tables.TaxTable;

import java.util.ArrayList;
import java.util.List;

public class TaxFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Tax>>, ItemDeleteListener, ItemClickListener {


    /**
     * Set from the "pick" argument in onActivityCreated; decides what a row tap does.
     */
    boolean pickMode = false;
    /**
     * Created in onActivityCreated; the loader callbacks check it for null before use.
     */
    private TaxAdapter adapter;

    /**
     * Loader that produces the full tax list from TaxTable for loader id 0.
     */
    public static class TaxesLoader extends ListLoader<List<Tax>> {

        public TaxesLoader(Context context) {
            super(context);
        }

        @Override
        protected List<Tax> loadData() {
            return new TaxTable().listTaxes(null);
        }
    }

    public TaxFragment() {

    }

    @Override
    public Loader<List<Tax>> onCreateLoader(int i, Bundle bundle) {
        // Only one loader id is ever started, so the id and bundle are ignored.
        return new TaxesLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_taxes, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Activity a = getActivity();

        // Cancelled results, such as the up arrow in TaxActivity, are ignored.
        if (resultCode == a.RESULT_OK) {
            if (requestCode == 1) {
                String name_add = data.getStringExtra("name");
                float percent = data.getFloatExtra("percent", 0);

                // New taxes are built with id 0; the loader registered under id 0 goes along with
                // the insert.
                new TaxTable().addTaxAsync(new Tax(name_add, percent, 0), getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {

                String name_edit = data.getStringExtra("name");
                long id = data.getLongExtra("id", 0);
                float percent = data.getFloatExtra("percent", 0);

                // The id comes back from TaxActivity, which received it from the row tap.
                new TaxTable().updateTaxAsync(new Tax(name_edit, percent, id), getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 item) {

        // The adapter only passes Tax objects, so the cast holds for its clicks.
        Tax tax = (Tax) item;

        if (tax != null) {

            try {

                // In pick mode the host activity must implement ItemClickListener; otherwise the
                // cast throws and the catch below logs it.
                if (pickMode) {
                    ((ItemClickListener) getActivity()).onItemClick(position, tax.getId(), tax);
                } else {

                    Intent a = new Intent(getActivity(), TaxActivity.class);
                    a.putExtra("id", tax.getId());
                    a.putExtra("name", tax.getName());
                    // These three extras are what TaxActivity reads to fill its fields in edit
                    // mode.
                    a.putExtra("percent", tax.getPercent());


                    startActivityForResult(a, 2);
                }

            } catch (Exception e) {

                TimesheetUtils.logErrorEvent("TaxesFragment.OnClick", e);
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<List<Tax>> listLoader) {

        // Clears the rows so the adapter holds no data from the reset loader.
        if (adapter != null) adapter.setItems(new ArrayList<Tax>());
    }

    @Override
    public void onLoadFinished(Loader<List<Tax>> listLoader, List<Tax> data) {

        // Copies into a new list because the adapter removes from its list in place, leaving the
        // loader's list untouched; null data gives an empty list.
        List<Tax> items = new ArrayList<Tax>();

        if (data != null) {


            for (Tax item : data) {
                items.add(item);
            }
        }

        if (adapter != null) adapter.setItems(items);
    }

    @Override
    public void onItemDeleted(final Object item, long itemId) {
        // The Tax passed carries only itemId; its name is empty and its percent 0.
        new TaxTable().deleteTaxAsync(new Tax("", 0, itemId), getLoaderManager().getLoader(0));

        // The snackbar anchors to the host activity's floating button and offers undo for the long
        // duration.
        Snackbar.make((FloatingActionButton) getActivity().findViewById(R.id.fab), getString(R.string.tax) + " " + getString(R.string.deleted), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Tax tax = (Tax) item;

                        // Undo re-adds the full Tax object removed by the swipe, including its old
                        // id.
                        new TaxTable().addTaxAsync(tax, getLoaderManager().getLoader(0));

                    }
                })
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.taxes), "");

        // The button lives in the host activity's layout, so it must exist once the activity is
        // created.
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent a = new Intent(getActivity(), TaxActivity.class);


                startActivityForResult(a, 1);

            }
        });
        Bundle args = getArguments();
        if (args != null) {

            if (args.getBoolean("pick")) {

                pickMode = true;
            }
        }

        if (pickMode) {
            // Appends the choose text to the title set just above.
            getActivity().setTitle(getActivity().getTitle() + " - " + getString(R.string.choose));
        }

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        adapter = new TaxAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        // Rows swipe toward the start edge only.
        SwipeCallback swipeCallback = new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rv);

        LoaderManager ldrm = getLoaderManager();


        // Started last, so the adapter already exists when results arrive through onLoadFinished.
        ldrm.initLoader(0, null, this);
    }
}
