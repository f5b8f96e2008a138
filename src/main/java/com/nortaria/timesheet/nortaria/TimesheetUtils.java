package com.nortaria.timesheet.nortaria;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers shared by the screens: logging, toolbar titles, message dialogs, theme colours,
 * amount edit boxes, preferences (the default SharedPreferences of the application), files and
 * bitmaps. Amounts are longs in cents (see Money); edit boxes show and take them as decimals.
 */
public class TimesheetUtils {

    private static final String ANALYTICS_TAG = "Analytics";
    private static final String LAUNCH_COUNT_KEY = "launchCount";

    /** Set while a bound edit box is written by code or while a listener runs, so that no change
     *  made then is reported back to the listener again. */
    private static boolean suppressEditEvents = false;

    // ---------------------------------------------------------------- logging

    public static void logErrorEvent(String tag, Exception e) {
        Log.e(tag, e == null ? "error" : String.valueOf(e.getMessage()), e);
    }

    /** Analytics: records that the user picked content of the given type. */
    public static void logSelectContent(String contentType, String itemId) {
        Log.i(ANALYTICS_TAG, "select_content: " + contentType + " = " + itemId);
    }

    /** Analytics: starts the session log for the main screen. */
    public static void initAnalytics(Activity activity) {
        Log.i(ANALYTICS_TAG, "app_open: " + activity.getClass().getSimpleName()
                + ", launch " + getIntPref(LAUNCH_COUNT_KEY));
    }

    // ---------------------------------------------------------------- titles and dialogs

    public static void setTitleAndSubtitle(Activity activity, String title, String subtitle) {
        setActivityTitle(activity, title);
        setToolbarSubtitle(activity, subtitle);
    }

    /** Sets only the title; the subtitle stays as it is. */
    public static void setActivityTitle(Activity activity, String title) {
        activity.setTitle(title);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /** Sets only the subtitle; an empty one removes the subtitle line. */
    public static void setToolbarSubtitle(Activity activity, String subtitle) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null)
            actionBar.setSubtitle(subtitle == null || subtitle.isEmpty() ? null : subtitle);
    }

    /** An alert with an OK button; an empty title shows none. */
    public static void showMessageDialog(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    // ---------------------------------------------------------------- theme

    public static boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Icons are drawn dark; on the night theme they are tinted white. */
    public static void tintImageIcon(Context context, ImageView imageView) {
        if (imageView == null)
            return;
        if (isNightMode(context))
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        else
            imageView.clearColorFilter();
    }

    /** Window background of the current theme. */
    public static int getBackgroundColor(Context context) {
        return themeColor(context, android.R.attr.colorBackground,
                isNightMode(context) ? Color.rgb(48, 48, 48) : Color.rgb(250, 250, 250));
    }

    /** Background of cards and forms: white by day, dark grey at night. */
    public static int getCardBackgroundColor(Context context) {
        return isNightMode(context) ? Color.rgb(66, 66, 66) : Color.WHITE;
    }

    public static int getPrimaryTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary,
                isNightMode(context) ? Color.WHITE : Color.argb(222, 0, 0, 0));
    }

    public static int getAccentColor(Context context) {
        return themeColor(context, android.R.attr.colorAccent, Color.rgb(255, 64, 129));
    }

    /** Section labels are drawn in the accent colour. */
    public static void setTextViewColor(Activity activity, int viewId) {
        TextView textView = (TextView) activity.findViewById(viewId);
        if (textView != null)
            textView.setTextColor(getAccentColor(activity));
    }

    private static int themeColor(Context context, int attr, int fallback) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            a.recycle();
        }
    }

    public static int dpToPx(float dp) {
        float density = App.getInstance().getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // ---------------------------------------------------------------- amount edit boxes

    /**
     * Shows an amount in cents in the box as a decimal, in the same form as Money.format.
     */
    public static void setDurationText(EditText editText, long value) {
        boolean old = suppressEditEvents;
        suppressEditEvents = true;
        try {
            editText.setText(new Money(value).format());
        } finally {
            suppressEditEvents = old;
        }
    }

    /**
     * Fills the box with the amount (cents), stores it in state under key, and from then on writes
     * every edit back into state under key (a decimal read as cents) and reports the box's id to
     * the listener (which may be null).
     */
    public static void bindDurationEditText(final EditText editText, long value, final Bundle state,
                                            final String key, final ActivityResultListener listener) {
        setDurationText(editText, value);
        state.putLong(key, value);
        editText.addTextChangedListener(new EditWatcher(editText, listener) {
            @Override
            void store(String text) {
                state.putLong(key, new Money(text).getValue());
            }
        });
    }

    /** Like bindDurationEditText for a plain whole number (e.g. break minutes). */
    public static void bindLongEditText(final EditText editText, long value, final Bundle state,
                                        final String key, final ActivityResultListener listener) {
        setTextQuietly(editText, Long.toString(value));
        state.putLong(key, value);
        editText.addTextChangedListener(new EditWatcher(editText, listener) {
            @Override
            void store(String text) {
                state.putLong(key, parseLongSafe(text));
            }
        });
    }

    /** Like bindDurationEditText for a decimal number (e.g. a quantity). */
    public static void bindFloatEditText(final EditText editText, float value, final Bundle state,
                                         final String key, final ActivityResultListener listener) {
        setTextQuietly(editText, Float.toString(value));
        state.putFloat(key, value);
        editText.addTextChangedListener(new EditWatcher(editText, listener) {
            @Override
            void store(String text) {
                state.putFloat(key, parseFloatSafe(text));
            }
        });
    }

    /**
     * Two boxes for one duration kept in state as total minutes: hours in the first, minutes in
     * the second. An edit in either stores hours * 60 + minutes and reports that box's id.
     */
    public static void bindHoursMinutesEditTexts(final EditText hoursEdit, final EditText minutesEdit,
                                                 long minutes, final Bundle state, final String key,
                                                 final ActivityResultListener listener) {
        setTextQuietly(hoursEdit, Long.toString(minutes / 60));
        setTextQuietly(minutesEdit, Long.toString(minutes % 60));
        state.putLong(key, minutes);
        hoursEdit.addTextChangedListener(new EditWatcher(hoursEdit, listener) {
            @Override
            void store(String text) {
                state.putLong(key, parseLongSafe(text) * 60
                        + parseLongSafe(minutesEdit.getText().toString()));
            }
        });
        minutesEdit.addTextChangedListener(new EditWatcher(minutesEdit, listener) {
            @Override
            void store(String text) {
                state.putLong(key, parseLongSafe(hoursEdit.getText().toString()) * 60
                        + parseLongSafe(text));
            }
        });
    }

    private static void setTextQuietly(EditText editText, String text) {
        boolean old = suppressEditEvents;
        suppressEditEvents = true;
        try {
            editText.setText(text);
        } finally {
            suppressEditEvents = old;
        }
    }

    /**
     * Writes each change into the state. A change of the text (not one to the same text) is
     * reported to the listener, unless code is writing the box or the listener itself is running.
     */
    private abstract static class EditWatcher implements TextWatcher {
        private final EditText editText;
        private final ActivityResultListener listener;
        private String before = "";

        EditWatcher(EditText editText, ActivityResultListener listener) {
            this.editText = editText;
            this.listener = listener;
        }

        abstract void store(String text);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            store(text);
            if (listener != null && !suppressEditEvents && !text.equals(before)) {
                suppressEditEvents = true;
                try {
                    listener.onFieldChanged(editText.getId());
                } finally {
                    suppressEditEvents = false;
                }
            }
        }
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static long getLongPref(String key) {
        return prefs().getLong(key, 0);
    }

    public static void putLongPref(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static int getIntPref(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putIntPref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Adds one to the counter stored under key and returns the new count (1 the first time). */
    public static int incrementCounterPref(String key) {
        int count = getIntPref(key) + 1;
        putIntPref(key, count);
        return count;
    }

    /** Counts this launch of the app; returns 1 on the first launch. */
    public static int incrementLaunchCount() {
        return incrementCounterPref(LAUNCH_COUNT_KEY);
    }

    // ---------------------------------------------------------------- parsing

    /** A decimal from user text ("," taken as "."); 0 for empty or bad text. */
    public static float parseFloatSafe(String text) {
        try {
            return Float.parseFloat(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /** A whole number from user text; 0 for empty or bad text. */
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static long parseLongSafe(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A view tag as an int: an Integer (or other number) as it is, a numeric string parsed, else 0. */
    public static int toIntOrDefault(Object tag) {
        if (tag instanceof Number)
            return ((Number) tag).intValue();
        if (tag instanceof String)
            return parseIntSafe((String) tag);
        return 0;
    }

    /** null for a null or empty string. */
    public static Uri parseUri(String uriString) {
        if (uriString == null || uriString.isEmpty())
            return null;
        return Uri.parse(uriString);
    }

    public static boolean isRussianLocale() {
        Locale locale = new LocaleHelper().getLocale();
        return locale != null && "ru".equals(locale.getLanguage());
    }

    // ---------------------------------------------------------------- bitmaps and files

    private static InputStream openStream(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
            return new FileInputStream(uri.getPath());
        return App.getInstance().getContentResolver().openInputStream(uri);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes the image scaled down by a power of two so that it stays at least width x height.
     * null when it can't be read.
     */
    public static Bitmap decodeSampledBitmap(Uri uri, int width, int height) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = openStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            closeQuietly(in);

            int sampleSize = 1;
            if (options.outHeight > height || options.outWidth > width) {
                int halfHeight = options.outHeight / 2;
                int halfWidth = options.outWidth / 2;
                while ((halfHeight / sampleSize) >= height && (halfWidth / sampleSize) >= width)
                    sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            in = openStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            logErrorEvent("TimesheetUtils.decodeSampledBitmap", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** The whole image; null when it can't be read. */
    public static Bitmap decodeBitmapFromUri(Uri uri) {
        InputStream in = null;
        try {
            in = openStream(uri);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            logErrorEvent("TimesheetUtils.decodeBitmapFromUri", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Saves the bitmap as JPEG under fileName in the app's files directory and returns the file's
     * uri as a string (null when it can't be written).
     */
    public static String saveBitmapToInternalFiles(Bitmap bitmap, String fileName) {
        File file = new File(App.getInstance().getFilesDir(), fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return Uri.fromFile(file).toString();
        } catch (IOException e) {
            logErrorEvent("TimesheetUtils.saveBitmapToInternalFiles", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Copies source to target; a failure is logged. */
    public static void copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            logErrorEvent("TimesheetUtils.copyFile", e);
        } finally {
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes the app's own copy of a file. Internal files are kept by name in the files
     * directory, so the last segment of the given uri or path names the file.
     */
    public static void deleteInternalFile(String uriString) {
        if (uriString == null || uriString.isEmpty())
            return;
        String name = Uri.parse(uriString).getLastPathSegment();
        if (name == null)
            return;
        File file = new File(App.getInstance().getFilesDir(), name);
        if (file.exists() && !file.delete())
            Log.w("TimesheetUtils", "could not delete " + file);
    }

    /** The extension of the path's last segment ("" when it has none). */
    public static String getLastSegment(String path) {
        if (path == null)
            return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static Uri shareableUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** Opens the file in an app that views its type. */
    public static void openFile(Activity activity, File file) {
        Uri uri = shareableUri(activity, file);
        String extension = getLastSegment(file.getName()).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null)
            mime = "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /** Offers the file to the apps that take the given type, with title as subject. */
    public static void shareFile(Activity activity, File file, String title, String mimeType) {
        Uri uri = shareableUri(activity, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /** Opens a mail to the feedback address; the subject names the app, its version and extra. */
    public static void sendFeedbackEmail(Activity activity, String extra) {
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logErrorEvent("TimesheetUtils.sendFeedbackEmail", e);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.utils_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.app_name) + " " + version + extra);
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.utils_send_feedback)));
    }

    /** Offers a text with the app's store link to the apps that share text. */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + " "
                + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.utils_share_app)));
    }

    // ---------------------------------------------------------------- cursors

    /** Reads the named column of the cursor's current row. */
    public static class CursorUtils {

        public static long getLongColumn(Cursor cursor, String column) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }

        public static String getStringColumn(Cursor cursor, String column) {
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }

        public static int getIntColumn(Cursor cursor, String column) {
            return cursor.getInt(cursor.getColumnIndexOrThrow(column));
        }

        public static float getFloatColumn(Cursor cursor, String column) {
            return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
        }

        public static boolean getBooleanColumn(Cursor cursor, String column) {
            return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
        }
    }
}
