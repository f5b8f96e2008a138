/*
 * Stand-in for the support library's NotificationCompat under its obfuscated name aa; only its
 * Builder (aa.b_2) is used. aa.b_2 is android.support.v4.app.NotificationCompat.Builder with each
 * obfuscated setter narrowed to return aa.b_2, so obfuscated call chains keep this type.
 */
package android.support.v4.a;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class aa {

    public static class b_2 extends NotificationCompat.Builder {

        public b_2(Context context) {
            super(context);
        }

        @Override
        public b_2 a(int icon) {
            super.a(icon);
            return this;
        }

        @Override
        public b_2 a(CharSequence title) {
            super.a(title);
            return this;
        }

        @Override
        public b_2 b(CharSequence text) {
            super.b(text);
            return this;
        }

        @Override
        public b_2 c(CharSequence subText) {
            super.c(subText);
            return this;
        }

        @Override
        public b_2 d(CharSequence tickerText) {
            super.d(tickerText);
            return this;
        }

        @Override
        public b_2 a(boolean ongoing) {
            super.a(ongoing);
            return this;
        }

        @Override
        public b_2 b(boolean onlyAlertOnce) {
            super.b(onlyAlertOnce);
            return this;
        }

        @Override
        public b_2 b(int priority) {
            super.b(priority);
            return this;
        }

        @Override
        public b_2 a(PendingIntent intent) {
            super.a(intent);
            return this;
        }

        @Override
        public b_2 a(int icon, CharSequence title, PendingIntent intent) {
            super.a(icon, title, intent);
            return this;
        }
    }
}
