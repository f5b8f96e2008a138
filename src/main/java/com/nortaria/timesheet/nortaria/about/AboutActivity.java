/*
 * Shows the about screen: the app name and description, a version line, and the current plan name
 * from TrialManager. Below these are rows that share the app, send feedback, open the privacy
 * policy, a demo video and a social page, and show the open-source licence dialog. All wiring
 * happens once in onCreate, which attaches click listeners to the layout's text views and tints
 * the matching icons. The toolbar's up button finishes the activity.
 */
package com.nortaria.timesheet.nortaria.about;


import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.purchase.TrialManager;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.licenses.GnuLesserGeneralPublicLicense3;
import de.psdev.licensesdialog.licenses.MozillaPublicLicense11;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns non-null here only because setSupportActionBar ran on the
        // line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.about));
        TextView about_app_name = (TextView) findViewById(R.id.app_name);
        about_app_name.setText(getString(R.string.app_name) + " - " + getString(R.string.app_description));

        TextView about_app_ver = (TextView) findViewById(R.id.app_ver);
        // The version shown is a literal appended to the app_version string, not a value read from
        // the package.
        about_app_ver.setText(getString(R.string.app_version) + ". 1.24");

        TextView about_app_fversion = (TextView) findViewById(R.id.app_fversion);
        // A new TrialManager is created each time its plan name is needed, here and again on every
        // feedback tap.
        about_app_fversion.setText(new TrialManager().getPlanName());

        TextView about_share_app = (TextView) findViewById(R.id.share_text);
        about_share_app.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TimesheetUtils.shareApp(AboutActivity.this);
            }
        });

        TextView about_suggest = (TextView) findViewById(R.id.report_text);
        about_suggest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The plan name is read again at tap time rather than reused from the label above,
                // and it is prefixed with a comma before being passed to sendFeedbackEmail.
                String version = "," + new TrialManager().getPlanName();
                TimesheetUtils.sendFeedbackEmail(AboutActivity.this, version);
            }
        });
        TextView about_app_policy = (TextView) findViewById(R.id.app_policy);
        about_app_policy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW with an http uri lets the system choose a browser or another app to
                // handle it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy-policy/"));
                AboutActivity.this.startActivity(browserIntent);
            }
        });

        TextView demo_video = (TextView) findViewById(R.id.demo_video);
        demo_video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Which of the two video pages opens depends only on
                // TimesheetUtils.isRussianLocale(). Apart from that, both branches build the same
                // ACTION_VIEW intent.
                if (TimesheetUtils.isRussianLocale()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=demoVideo01"));
                    AboutActivity.this.startActivity(browserIntent);
                }
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=demoVideo02"));
                    AboutActivity.this.startActivity(browserIntent);
                }
            }
        });

        TextView fb_text = (TextView) findViewById(R.id.fb_text);
        fb_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception from startActivity, such as when no app can handle the link, is
                // swallowed, so the tap simply does nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleVendorPage"));
                    AboutActivity.this.startActivity(browserIntent);
                } catch (Exception e) {
                }
            }
        });

        TextView about_licenses = (TextView) findViewById(R.id.license_text);
        about_licenses.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The licence list is rebuilt on every tap, and setIncludeOwnLicense(true) adds
                // the licensing library's own notice to these three entries.
                Notices libs = new Notices();
                libs.addNotice(new Notice("FloatingActionButton", "https://github.com/futuresimple/android-floating-action-button", "Copyright (C) 2014 Sam Sample", new ApacheSoftwareLicense20()));
                libs.addNotice(new Notice("JExcelApi", "http://www.jexcelapi.org/", "Pat Placeholder", new GnuLesserGeneralPublicLicense3()));
                libs.addNotice(new Notice("MaterialSheetFab", "https://github.com/example-dev/material-sheet-fab", "Chris Doe", new MozillaPublicLicense11()));
                new LicensesDialog.Builder(AboutActivity.this)
                        .setNotices(libs)
                        .setIncludeOwnLicense(true)
                        .setThemeResourceId(R.style.AppTheme)
                        .setDividerColorId(R.color.colorAccent)
                        .build()
                        .show();
            }
        });

        // The five icon views must exist in activity_about, because the findViewById results are
        // passed on without a null check.
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.report));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.share));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.app_policy_img));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.license));
        TimesheetUtils.tintImageIcon(this, (ImageView)findViewById(R.id.demo_video_img));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's up arrow (android.R.id.home) is handled here, and it closes the
        // screen with finish(). Every other item falls through to the superclass.
        switch(id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
