package com.nortaria.timesheet.nortaria.backups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.TemplateAppWidgetProvider;
import com.nortaria.timesheet.TrackerAppWidgetProvider;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.tables.Database;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Backs up and restores the database. A backup is a copy of the database file (Database.getName())
 * in the "backups" folder of the app's files, named with the date and time it was made. Restoring
 * closes the database, copies the chosen backup over its file and reopens it through
 * App.refreshDatabase().
 */
public class BackupsActivity extends AppCompatActivity {

    private static final String PREFIX = "timesheet_";
    private static final String SUFFIX = ".db";
    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    /** The backup files in the order of the list, newest first. */
    private final List<File> backups = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backups);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.backups));

        ListView listView = (ListView) findViewById(R.id.backups_list);
        listView.setEmptyView(findViewById(R.id.backups_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmRestore(backups.get(position));
            }
        });

        findViewById(R.id.backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeBackup();
            }
        });

        loadBackups();
    }

    private File getBackupFolder() {
        return new File(getFilesDir(), "backups");
    }

    /**
     * Lists the backup files, newest first (the names sort by their date).
     */
    private void loadBackups() {
        backups.clear();
        File[] files = getBackupFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(PREFIX) && file.getName().endsWith(SUFFIX))
                    backups.add(file);
            }
        }
        Collections.sort(backups, Collections.reverseOrder());

        List<String> labels = new ArrayList<>();
        for (File file : backups)
            labels.add(getLabel(file));
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
    }

    /**
     * The date and time the backup was made, read from its name.
     */
    private String getLabel(File backup) {
        Date date;
        String name = backup.getName();
        try {
            date = new SimpleDateFormat(DATE_PATTERN, Locale.US)
                    .parse(name.substring(PREFIX.length(), name.length() - SUFFIX.length()));
        } catch (ParseException | RuntimeException e) {
            date = new Date(backup.lastModified());
        }
        return DateFormat.getMediumDateFormat(this).format(date) + " " +
                DateFormat.getTimeFormat(this).format(date);
    }

    /**
     * Copies the database file into a new backup. The database is closed for the copy, so that
     * everything written so far is in the file, and then reopened.
     */
    private void makeBackup() {
        File folder = getBackupFolder();
        folder.mkdirs();
        File database = getDatabasePath(Database.getName());
        File backup = new File(folder, PREFIX +
                new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date()) + SUFFIX);

        App.openDatabase().close();
        TimesheetUtils.copyFile(database, backup);
        boolean copied = backup.exists() && backup.length() == database.length();
        App.refreshDatabase();

        if (copied) {
            Toast.makeText(this, getString(R.string.backup_made), Toast.LENGTH_SHORT).show();
        } else {
            backup.delete();
            TimesheetUtils.showMessageDialog(this, "", getString(R.string.backup_failed));
        }
        loadBackups();
    }

    private void confirmRestore(final File backup) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.backup_restore_title))
                .setMessage(getString(R.string.backup_restore_message) + " " + getLabel(backup) + ".")
                .setPositiveButton(getString(R.string.backup_restore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restore(backup);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Closes the database, copies the backup over its file and reopens it. The open lists, the
     * work log and the widgets are then told to read the data again.
     */
    private void restore(File backup) {
        File database = getDatabasePath(Database.getName());

        App.openDatabase().close();
        // Journal files left beside the database belong to the replaced data.
        for (String journal : Arrays.asList("-wal", "-shm", "-journal"))
            new File(database.getPath() + journal).delete();
        TimesheetUtils.copyFile(backup, database);
        boolean copied = database.length() == backup.length();
        App.refreshDatabase();

        if (copied) {
            sendBroadcast(new Intent("updateEmployers"));
            sendBroadcast(new Intent("updateWorkLog"));
            TrackerAppWidgetProvider.updateWidgets();
            TemplateAppWidgetProvider.updateWidgets();
            setResult(RESULT_OK);
            Toast.makeText(this, getString(R.string.backup_restored), Toast.LENGTH_SHORT).show();
        } else {
            TimesheetUtils.showMessageDialog(this, "", getString(R.string.backup_restore_failed));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
