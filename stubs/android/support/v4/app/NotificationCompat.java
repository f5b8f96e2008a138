/*
 * Stand-in for the support library's NotificationCompat; only its Builder is used. The Builder
 * carries both name sets (the obfuscated alias android.support.v4.a.aa.b_2 extends it and narrows
 * the return types) and fills a framework android.app.Notification.Builder. Like the support
 * Builder built from a Context alone, it sets no channel (the app targets SDK 25).
 * Meanings of the obfuscated setters: a(int) small icon, a/b/c/d(CharSequence) content title,
 * content text, sub text and ticker, a(boolean) ongoing, b(boolean) only alert once, b(int)
 * priority, a(PendingIntent) content intent, a(int, CharSequence, PendingIntent) addAction,
 * a() build.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder framework;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            framework = new Notification.Builder(context);
        }

        public Builder a(int icon) {
            framework.setSmallIcon(icon);
            return this;
        }

        public Builder a(CharSequence title) {
            framework.setContentTitle(title);
            return this;
        }

        public Builder b(CharSequence text) {
            framework.setContentText(text);
            return this;
        }

        public Builder c(CharSequence subText) {
            framework.setSubText(subText);
            return this;
        }

        public Builder d(CharSequence tickerText) {
            framework.setTicker(tickerText);
            return this;
        }

        public Builder a(boolean ongoing) {
            framework.setOngoing(ongoing);
            return this;
        }

        public Builder b(boolean onlyAlertOnce) {
            framework.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder b(int priority) {
            framework.setPriority(priority);
            return this;
        }

        public Builder a(PendingIntent intent) {
            framework.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            framework.addAction(icon, title, intent);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            return a(icon, title, intent);
        }

        /** build */
        public Notification a() {
            return framework.build();
        }
    }
}
