// Stand-in for the licences dialog (LicensesDialog, with its Builder):
// a framework AlertDialog that lists the notices it is given, one block per library with its
// name, address, copyright line and licence, separated by lines in the divider colour.
package de.psdev.licensesdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

import java.util.ArrayList;
import java.util.List;

public class LicensesDialog {

    private final Context context;
    private final List<Notice> notices;
    private final int dividerColorId;

    private LicensesDialog(Context context, List<Notice> notices, int dividerColorId) {
        this.context = context;
        this.notices = notices;
        this.dividerColorId = dividerColorId;
    }

    /** Builds the dialog, shows it and returns it. */
    public Dialog show() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad / 2, pad, pad / 2);
        for (int n = 0; n < notices.size(); n++) {
            if (n > 0) {
                View divider = new View(context);
                if (dividerColorId != 0) {
                    divider.setBackgroundColor(context.getResources().getColor(dividerColorId, context.getTheme()));
                } else {
                    divider.setBackgroundColor(0x1f000000);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) density));
                lp.setMargins(0, pad / 2, 0, pad / 2);
                list.addView(divider, lp);
            }
            TextView text = new TextView(context);
            text.setText(describe(notices.get(n)));
            text.setTextIsSelectable(true);
            Linkify.addLinks(text, Linkify.WEB_URLS);
            list.addView(text, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);

        // The title is a fixed English string in this stub, unlike the library, which takes it
        // from a string resource.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Notices")
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Each notice becomes plain styled text holding only the licence's name and address, unlike
     * the library, which renders the notices as HTML in a WebView and includes the licence text
     * itself.
     */
    private static CharSequence describe(Notice notice) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(notice.getName());
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        line(sb, notice.getUrl());
        line(sb, notice.getCopyright());
        if (notice.getLicense() != null) {
            line(sb, notice.getLicense().getName());
            line(sb, notice.getLicense().getUrl());
        }
        return sb;
    }

    private static void line(SpannableStringBuilder sb, String text) {
        if (text != null && !text.isEmpty()) {
            sb.append('\n').append(text);
        }
    }

    /** Builder of the licences dialog. */
    public static class Builder {

        private final Context context;
        private Notices notices;
        private boolean includeOwnLicense;
        private int themeResId;
        private int dividerColorId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setNotices(Notices notices) {
            this.notices = notices;
            return this;
        }

        /** Also list the licences dialog itself. */
        public Builder setIncludeOwnLicense(boolean includeOwnLicense) {
            this.includeOwnLicense = includeOwnLicense;
            return this;
        }

        public Builder setThemeResourceId(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        public Builder setDividerColorId(int dividerColorId) {
            this.dividerColorId = dividerColorId;
            return this;
        }

        public LicensesDialog build() {
            List<Notice> all = new ArrayList<>();
            if (notices != null) {
                all.addAll(notices.getNotices());
            }
            if (includeOwnLicense) {
                all.add(new Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog",
                        null, new ApacheSoftwareLicense20()));
            }
            Context themed = themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
            return new LicensesDialog(themed, all, dividerColorId);
        }
    }
}
