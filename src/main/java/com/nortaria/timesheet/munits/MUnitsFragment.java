/*
 * Shows the stored MUnit records in a RecyclerView and lets the user add, edit and swipe-delete
 * them. onActivityCreated wires the floating button, the adapter and a swipe helper, then starts
 * loader 0, whose MUnitsLoader reads every row from MUnitTable, and onLoadFinished copies the
 * result into the adapter. Adding and editing open MUnitActivity with request codes 1 and 2, and
 * onActivityResult writes the returned name and code back through MUnitTable's async calls. Each
 * async write, including delete and its undo, is handed loader 0.
 */
package com.nortaria.timesheet.munits;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import com.nortaria.timesheet.tables.MUnitTable;

import java.util.ArrayList;
import java.util.List;

public class MUnitsFragment extends Fragment
        implements
        android.support.v4.app.LoaderManager.LoaderCallbacks<List<MUnit>>,
        ItemDeleteListener,
        ItemClickListener {
    /**
     * Created in onActivityCreated and null before that, which is why both loader callbacks check
     * it before pushing items.
     */
    private MUnitAdapter adapter;

    public MUnitsFragment() {
    }

    @Override
    public android.support.v4.content.Loader<List<MUnit>> onCreateLoader(int i, Bundle bundle) {
        // The loader id is not checked: any id yields an MUnitsLoader, and this fragment only ever
        // starts id 0.
        return new MUnitsLoader(getActivity());
    }

    /**
     * Static nested class, so it keeps no implicit reference to the fragment, only the context
     * handed to its constructor.
     */
    public static class MUnitsLoader extends ListLoader<List<MUnit>> {
        public MUnitsLoader(Context context) {
            super(context);
        }

        @Override
        protected List<MUnit> loadData() {
            Bundle bundle = null;
            MUnitTable mUnitTable = new MUnitTable();
            return mUnitTable.getAllRecords(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_munits, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getActivity();
        // Any result other than RESULT_OK, such as the user backing out, leaves the table
        // untouched.
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 comes from the floating button, so the new MUnit is built with id 0.
            if (requestCode == 1) {
                String name = data.getStringExtra("name");
                String code = data.getStringExtra("code");
                MUnit mUnit = new MUnit(name, code, 0);

                final MUnitTable mTable = new MUnitTable();
                mTable.addAsync(mUnit, getLoaderManager().getLoader(0));
            } else if (requestCode == 2) {
                String name = data.getStringExtra("name");
                long id = data.getLongExtra("id", 0);
                String code = data.getStringExtra("code");
                MUnit mUnit = new MUnit(name, code, id);

                final MUnitTable mTable = new MUnitTable();
                mTable.updateAsync(mUnit, getLoaderManager().getLoader(0));
            }
        }
    }

    @Override
    public void onItemClick(int position, long id, ListItem2 listItem) {
        // The cast relies on the adapter holding only MUnit items; the null check skips an empty
        // list item.
        MUnit mUnit = (MUnit)listItem;
        if (mUnit != null) {
            try {
                Intent intent = new Intent(getActivity(), MUnitActivity.class);
                intent.putExtra("id", mUnit.getId());
                intent.putExtra("name", mUnit.getName());
                intent.putExtra("code", mUnit.getCode());
                // Request code 2 sends the edited values to the update branch of onActivityResult.
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                // Any failure opening the editor is logged instead of propagating out of the
                // click.
                TimesheetUtils.logErrorEvent("MUnitsFragment.OnClick", e);
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<MUnit>> loader) {
        // An empty list replaces the adapter's items so nothing from the reset loader's data stays
        // on screen.
        ArrayList<MUnit> list = new ArrayList<>();
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<MUnit>> loader, List<MUnit> data) {
        // Copies into a new ArrayList so the adapter gets its own list; null data becomes an empty
        // list.
        ArrayList<MUnit> list = new ArrayList<>();
        if (data != null) {
            for (MUnit mUnit : data) {
                list.add(mUnit);
            }
        }
        if (adapter != null) {
            adapter.setItems(list);
        }
    }

    @Override
    public void onItemDeleted(final Object item, long id) {
        final MUnitTable mTable = new MUnitTable();
        // Only the swiped id is filled in for the delete request; name and code are empty strings.
        MUnit mUnit = new MUnit("", "", id);
        mTable.deleteAsync(mUnit, getLoaderManager().getLoader(0));

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // The Snackbar is anchored to the floating button; its undo action re-adds the original
        // item object captured as final, so the restored unit keeps its name and code.
        Snackbar.make(
                fab,
                getString(R.string.m_unit) + " " + getString(R.string.deleted_fm),
                Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MUnit mUnit = (MUnit)item;
                new MUnitTable().addAsync(mUnit, getLoaderManager().getLoader(0));
            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        TimesheetUtils.setTitleAndSubtitle(getActivity(), getString(R.string.m_units), "");

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getActivity();
                Intent intent = new Intent(context, MUnitActivity.class);
                // Request code 1 marks this as a new unit in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        // The adapter must exist before initLoader below, or the first results would be dropped by
        // the null checks.
        adapter = new MUnitAdapter(this, getActivity(), this);
        rv.setAdapter(adapter);

        // Swipes toward START on the list rows are handled by SwipeCallback working on this
        // adapter.
        SwipeCallback swipeCallback =
                new SwipeCallback(adapter, false, true, ItemTouchHelper.START);
        ItemTouchHelper mIth =
                new ItemTouchHelper(swipeCallback);
        mIth.attachToRecyclerView(rv);

        // Started last so the adapter is ready; id 0 is the same loader passed to every MUnitTable
        // write above.
        getLoaderManager().initLoader(0, null, this);
    }
}
