/*
 * Shows a rating prompt with a main panel and two mood buttons; each button swaps the main panel
 * for one of two follow-up panels. From the positive panel the rate button closes the screen and
 * opens the app's Google Play listing. From the negative panel the report button closes the screen
 * and starts a feedback email through TimesheetUtils. The toolbar's up action, drawn as a clear
 * icon, only closes the screen.
 */
package com.nortaria.timesheet.nortaria.rate;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;

public class RateActivity extends AppCompatActivity {

    /**
     * Builds a VIEW intent for the store details page, keyed by this app's package name, and
     * starts it. Any exception from startActivity, such as no app able to handle the intent, is
     * caught and ignored, so the user just returns to the previous screen.
     */
    private void openPlayStore() {
        String packageName = getPackageName();
        try {
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(viewIntent);
        } catch (Exception e) {
            // nothing to do if the store page can't be opened
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24px);

        toolbar.setBackground(ContextCompat.getDrawable(this, R.color.colorPrimary));

        TimesheetUtils.setTitleAndSubtitle(this, "", getString(R.string.nortaria_like_app));

        final LinearLayout llMain = (LinearLayout) findViewById(R.id.ll);
        final LinearLayout llMood = (LinearLayout) findViewById(R.id.ll_mood);
        final LinearLayout llMoodBad = (LinearLayout) findViewById(R.id.ll_mood_bad);

        // Starts with only the main panel visible; the two mood listeners below always leave
        // exactly one of the three panels visible.
        llMain.setVisibility(View.VISIBLE);
        llMood.setVisibility(View.GONE);
        llMoodBad.setVisibility(View.GONE);

        ImageButton moodBtn = (ImageButton) findViewById(R.id.mood);
        moodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llMain.setVisibility(View.GONE);
                llMoodBad.setVisibility(View.GONE);
                llMood.setVisibility(View.VISIBLE);
            }
        });

        ImageButton moodBadBtn = (ImageButton) findViewById(R.id.mood_bad);
        moodBadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llMain.setVisibility(View.GONE);
                llMoodBad.setVisibility(View.VISIBLE);
                llMood.setVisibility(View.GONE);
            }
        });


        Button rateBtn = (Button) findViewById(R.id.rate);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() only schedules the close, so openPlayStore still starts the store
                // intent from this activity.
                finish();
                openPlayStore();
            }
        });

        Button reportBtn = (Button) findViewById(R.id.report);
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback email is sent with an empty string as its second argument, after
                // the close is scheduled.
                finish();
                TimesheetUtils.sendFeedbackEmail(RateActivity.this, "");
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button, given the clear icon in onCreate, closes the screen with no result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
