/*
 * Stand-in for the support library's NotificationCompat; only its Builder is used. The Builder
 * fills a framework android.app.Notification.Builder. Like the support Builder built from a
 * Context alone, it sets no channel (the app targets SDK 25).
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Each Builder setter passes its value straight to one framework Notification.Builder and returns
 * the same Builder so calls can be chained; build() returns the notification that the framework
 * builder makes.
 */
public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder framework;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            framework = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            framework.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            framework.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            framework.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence subText) {
            framework.setSubText(subText);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            framework.setTicker(tickerText);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            framework.setOngoing(ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            framework.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            framework.setPriority(priority);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            framework.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            framework.addAction(icon, title, intent);
            return this;
        }

        public Notification build() {
            return framework.build();
        }
    }
}
