/*
 * Shows a screen listing other apps. onCreate sets up the toolbar with an up arrow, attaches an
 * AppsAdapter to the RecyclerView and hands it a list built here with one entry, and the up arrow
 * closes the screen.
 */
package com.nortaria.timesheet.nortaria.apps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.nortaria.timesheet.R;

import java.util.LinkedList;

public class AppsActivity extends AppCompatActivity {

    private AppsAdapter adapter;
    /**
     * Built in onCreate and passed to the adapter, which keeps this same list reference.
     */
    private LinkedList<AppItem> items;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.apps));

        RecyclerView rv = (RecyclerView)findViewById(R.id.rv);
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getApplicationContext());
        rv.setLayoutManager(lm);
        adapter = new AppsAdapter(this);
        rv.setAdapter(adapter);

        // fill-in list of items:
        items = new LinkedList<>();

        // The third argument is the drawable name the adapter turns into an icon URI, and the
        // fourth is the package id whose store page it opens on click.
        AppItem nortariaItem = new AppItem(getString(R.string.app_express_worklog),
                getString(R.string.app_express_worklog_descr),
                "app_express_worklog",
                "com.nortaria.worklog");
        items.add(nortariaItem);

        // setItems also calls notifyDataSetChanged, so the rows are drawn.
        adapter.setItems(items);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home id is what the action bar's up arrow reports, since setDisplayHomeAsUpEnabled
        // was turned on, and other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
