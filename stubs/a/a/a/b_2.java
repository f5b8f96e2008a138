// Stand-in for the licences dialog (LicensesDialog, shrunk name a.a.a.b with its Builder a.a.a.b.a):
// a framework AlertDialog that lists the notices it is given, one block per library with its
// name, address, copyright line and licence, separated by lines in the divider colour.
package a.a.a;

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

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private final Context context;
    private final List<a.a.a.b.a_2> notices;
    private final int dividerColorId;

    private b_2(Context context, List<a.a.a.b.a_2> notices, int dividerColorId) {
        this.context = context;
        this.notices = notices;
        this.dividerColorId = dividerColorId;
    }

    /** show(): builds the dialog, shows it and returns it. */
    public Dialog b() {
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

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Notices")
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        return dialog;
    }

    private static CharSequence describe(a.a.a.b.a_2 notice) {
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
    public static class a_2 {

        private final Context context;
        private a.a.a.b.b_2 notices;
        private boolean includeOwnLicense;
        private int themeResId;
        private int dividerColorId;

        public a_2(Context context) {
            this.context = context;
        }

        /** setNotices */
        public a_2 a(a.a.a.b.b_2 notices) {
            this.notices = notices;
            return this;
        }

        /** setIncludeOwnLicense: also list the licences dialog itself. */
        public a_2 a(boolean includeOwnLicense) {
            this.includeOwnLicense = includeOwnLicense;
            return this;
        }

        /** setThemeResourceId */
        public a_2 a(int themeResId) {
            this.themeResId = themeResId;
            return this;
        }

        /** setDividerColorId */
        public a_2 b(int dividerColorId) {
            this.dividerColorId = dividerColorId;
            return this;
        }

        /** build() */
        public b_2 a() {
            List<a.a.a.b.a_2> all = new ArrayList<>();
            if (notices != null) {
                all.addAll(notices.getNotices());
            }
            if (includeOwnLicense) {
                all.add(new a.a.a.b.a_2("LicensesDialog", "https://github.com/PSDev/LicensesDialog",
                        null, new a.a.a.a.a_2()));
            }
            Context themed = themeResId != 0 ? new ContextThemeWrapper(context, themeResId) : context;
            return new b_2(themed, all, dividerColorId);
        }
    }
}
