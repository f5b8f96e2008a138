/*
 * Hosts the attachment list for one owner item. onCreate reads the owner's id, kind and two
 * display names from the launching intent, shows the names in the header and places an
 * AttachmentsFragment in the container with the same values as arguments. The four values live in
 * static fields. They are written to the saved state in onSaveInstanceState and read back in
 * onRestoreInstanceState, using the same keys the intent and the fragment use. The up arrow
 * finishes the activity.
 */
package com.nortaria.timesheet.nortaria.attachments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class AttachmentsActivity extends AppCompatActivity {

    // Attachment parameters
    private static int attachmentKind;
    /**
     * Defaults to 0 when the intent carries no id, and 0 is also the fallback used on restore.
     */
    private static long attachmentId;

    private static String primaryName;
    /**
     * Shown under the heading, and each name view is hidden when its name is empty.
     */
    private static String secondaryName;


    // Shows the given fragment in the fragment container
    private void showFragment(Fragment fragment) {
        try {
            // Each call replaces whatever fragment is in the container instead of stacking a new
            // one. The transaction is not added to the back stack, so back leaves the activity.
            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
            fragmentManager.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentManager.replace(R.id.fragment_container, fragment);
            fragmentManager.commit();

        } catch (Exception ex) {
            // A failure is logged and swallowed, which leaves the container empty.
            TimesheetUtils.logErrorEvent("ExpActivity.insertFragment", ex);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get parameters from the intent
        Intent intent = getIntent();
        attachmentId = intent.getLongExtra("attachmentId", 0);
        attachmentKind = intent.getIntExtra("attachmentKind", 0);
        primaryName = intent.getStringExtra("attachmentName1");
        secondaryName = intent.getStringExtra("attachmentName2");

        // The toolbar title is cleared because the layout's attachment_title view shows the
        // heading instead.
        setTitle("");

        TextView title = (TextView) findViewById(R.id.attachment_title);
        title.setText(App.getInstance().getString(R.string.attachments));

        TextView t1 = (TextView) findViewById(R.id.task_name1);
        // An empty name collapses its view with GONE so it takes no space, and a non-empty name is
        // shown as given.
        if (primaryName.isEmpty()) {
            t1.setVisibility(View.GONE);
        } else {
            t1.setText(primaryName);
        }
        TextView t2 = (TextView) findViewById(R.id.task_name2);
        if (secondaryName.isEmpty()) {
            t2.setVisibility(View.GONE);
        } else {
            t2.setText(secondaryName);
        }

        AttachmentsFragment mFragment = new AttachmentsFragment();
        Bundle args = new Bundle();
        // The fragment gets the same keys the activity read, so it can load the attachments of
        // this owner.
        args.putLong("attachmentId", attachmentId);
        args.putInt("attachmentKind", attachmentKind);
        args.putString("attachmentName1", primaryName);
        args.putString("attachmentName2", secondaryName);

        mFragment.setArguments(args);
        showFragment(mFragment);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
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


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Each key is checked before it is read, so a missing key keeps the value set in onCreate,
        // which runs earlier, instead of overwriting it with a default.
        if (savedInstanceState.containsKey("attachmentKind")) {
            attachmentKind = savedInstanceState.getInt("attachmentKind", 0);
        }
        if (savedInstanceState.containsKey("attachmentId")) {
            attachmentId = savedInstanceState.getLong("attachmentId", 0);
        }
        if (savedInstanceState.containsKey("attachmentName1")) {
            primaryName = savedInstanceState.getString("attachmentName1");
        }
        if (savedInstanceState.containsKey("attachmentName2")) {
            secondaryName = savedInstanceState.getString("attachmentName2");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the four values so onRestoreInstanceState can put them back after the activity is
        // recreated.
        outState.putInt("attachmentKind", attachmentKind);
        outState.putLong("attachmentId", attachmentId);
        outState.putString("attachmentName1", primaryName);
        outState.putString("attachmentName2", secondaryName);
        super.onSaveInstanceState(outState);
    }
}
