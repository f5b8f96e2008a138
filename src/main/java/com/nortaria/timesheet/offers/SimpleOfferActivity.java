/*
 * Shows a message passed in the "str" extra under a special-offer subtitle and offers a button to
 * the purchase screen. The buy button finishes this screen before starting PurchaseActivity, so
 * this screen is no longer on the back stack once the purchase screen opens. The toolbar's up
 * button, drawn as a clear icon, simply closes the screen.
 */
package com.nortaria.timesheet.offers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.purchase.PurchaseActivity;

public class SimpleOfferActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_offer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);
        // The toolbar background is taken from the primary color resource rather than left to the
        // theme.
        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));

        TimesheetUtils.setTitleAndSubtitle(this, "",
                getString(R.string.special_offer));

        TextView textView = (TextView) findViewById(R.id.str);
        Intent intent = getIntent();
        // If the intent lacks the "str" extra, getStringExtra returns null and the TextView shows
        // no text.
        if (null != intent) {
            textView.setText(intent.getStringExtra("str"));
        }

        Button buyProBtn = (Button) findViewById(R.id.buyPro_halfprice);
        buyProBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish only schedules this activity to close, so the startActivity call below
                // still runs and opens the purchase screen.
                finish();
                try {
                    Intent purchaseProIntent = new Intent(SimpleOfferActivity.this, PurchaseActivity.class);
                    startActivity(purchaseProIntent);
                } catch (Exception e) {
                    // A failure to open the purchase screen is logged; this screen has already
                    // been told to finish.
                    TimesheetUtils.logErrorEvent("SimpleOfferActivity", e);
                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // The up button closes the screen and reports the item handled; every other item goes to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }
}
