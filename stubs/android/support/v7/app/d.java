/*
 * Stand-in for the appcompat library's AlertDialog under its obfuscated name d, with its Builder
 * d.a_2. Both add only the types; d.a_2.b() returns a d.
 */
package android.support.v7.app;

import android.content.Context;

public class d extends AlertDialog {

    protected d(Context context) {
        super(context);
    }

    public static class a_2 extends AlertDialog.Builder {
        private final Context context;

        public a_2(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public d b() {
            d dialog = new d(context);
            applyTo(dialog);
            return dialog;
        }
    }
}
