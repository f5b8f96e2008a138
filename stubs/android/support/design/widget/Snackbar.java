/*
 * Stand-in for the Android support library's Snackbar, written for this project. make(view, text,
 * duration) finds the nearest CoordinatorLayout above the view, else the activity's content frame,
 * else the topmost FrameLayout; show() adds a dark bar with the text, and the action's label when
 * one was set with setAction, at the bottom of that layout. A click on the action runs the
 * listener and dismisses the bar (DISMISS_EVENT_ACTION); otherwise it goes after its duration
 * (LENGTH_SHORT 1.5 s, LENGTH_LONG 2.75 s, LENGTH_INDEFINITE never, or a number of milliseconds;
 * DISMISS_EVENT_TIMEOUT), or when another Snackbar is shown (DISMISS_EVENT_CONSECUTIVE). Each
 * dismissal is reported once to the callbacks added with addCallback.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Snackbar {

    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Snackbar sCurrent;

    /** Hears when a Snackbar goes away, and why. */
    public static class Callback {
        public static final int DISMISS_EVENT_ACTION = 1;
        public static final int DISMISS_EVENT_TIMEOUT = 2;
        public static final int DISMISS_EVENT_CONSECUTIVE = 4;

        /**
         * This is the only hook. The support library's callback also has onShown, which this stub
         * never has or calls.
         */
        public void onDismissed(Snackbar transientBottomBar, int event) {
        }
    }

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mMessageView;
    private final TextView mActionView;
    private final int mDuration;
    private final List<Callback> mCallbacks = new ArrayList<>();
    private boolean mShown;
    private boolean mDismissed;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            dismiss(Callback.DISMISS_EVENT_TIMEOUT);
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
        mView.setElevation(6 * density);
        mView.setMinimumHeight(Math.round(48 * density));
        mView.setClickable(true);

        mMessageView = new TextView(context);
        mMessageView.setText(text);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mMessageView.setMaxLines(2);
        mMessageView.setEllipsize(TextUtils.TruncateAt.END);
        mMessageView.setPadding(pad, Math.round(14 * density), pad, Math.round(14 * density));
        mView.addView(mMessageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mActionView = new TextView(context);
        mActionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mActionView.setAllCaps(true);
        mActionView.setTextColor(accentColor(context));
        mActionView.setPadding(pad / 2, pad / 2, pad, pad / 2);
        mActionView.setGravity(Gravity.CENTER_VERTICAL);
        mActionView.setVisibility(View.GONE);
        mView.addView(mActionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static int accentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.rgb(0xFF, 0x40, 0x81));
        a.recycle();
        return color;
    }

    /** The layout the bar goes into: nearest CoordinatorLayout, else the content frame, else the topmost FrameLayout. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        View v = view;
        while (v != null) {
            if (v instanceof CoordinatorLayout) {
                return (ViewGroup) v;
            }
            if (v instanceof FrameLayout) {
                if (v.getId() == android.R.id.content) {
                    return (ViewGroup) v;
                }
                fallback = (ViewGroup) v;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return fallback;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = view != null ? findSuitableParent(view) : null;
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }


    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            mActionView.setVisibility(View.GONE);
            mActionView.setOnClickListener(null);
        } else {
            mActionView.setText(text);
            mActionView.setVisibility(View.VISIBLE);
            mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss(Callback.DISMISS_EVENT_ACTION);
                }
            });
        }
        return this;
    }


    public Snackbar addCallback(Callback callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
        return this;
    }

    public void show() {
        if (mShown) {
            return;
        }
        mShown = true;
        if (sCurrent != null && sCurrent != this) {
            sCurrent.dismiss(Callback.DISMISS_EVENT_CONSECUTIVE);
        }
        sCurrent = this;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // The bar appears at once, with no slide-in animation, and the timer starts right away.
        // The support library animates the bar in and out.
        mParent.addView(mView, lp);
        if (mDuration != LENGTH_INDEFINITE) {
            long ms = mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration;
            HANDLER.postDelayed(mTimeout, ms);
        }
    }


    /**
     * This is private here. The support library also has a public dismiss() that reports
     * DISMISS_EVENT_MANUAL, and a swipe on the bar inside a CoordinatorLayout reports
     * DISMISS_EVENT_SWIPE; this stub can produce neither.
     */
    private void dismiss(int event) {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        HANDLER.removeCallbacks(mTimeout);
        if (sCurrent == this) {
            sCurrent = null;
        }
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        for (Callback c : new ArrayList<>(mCallbacks)) {
            c.onDismissed(this, event);
        }
    }
}
