/*
 * Stand-in for the Android support library's TextInputLayout: a vertical LinearLayout around a text
 * field that can show an error message in red under it. setError(text) shows the message (turning
 * errors on); setErrorEnabled(false) removes it.
 */
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This stub has no floating hint label, unlike the support library's TextInputLayout, which lifts
 * the field's hint above it and tints the field red on error. Here only the error text is added
 * below.
 */
public class TextInputLayout extends LinearLayout {

    private TextView mErrorView;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setErrorEnabled(boolean enabled) {
        if (enabled && mErrorView == null) {
            mErrorView = new TextView(getContext());
            mErrorView.setTextColor(Color.rgb(0xD5, 0x00, 0x00));
            mErrorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            int pad = Math.round(4 * getResources().getDisplayMetrics().density);
            mErrorView.setPadding(pad, 0, pad, 0);
            mErrorView.setVisibility(View.GONE);
            addView(mErrorView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (!enabled && mErrorView != null) {
            removeView(mErrorView);
            mErrorView = null;
        }
    }

    public void setError(CharSequence error) {
        if (TextUtils.isEmpty(error)) {
            if (mErrorView != null) {
                mErrorView.setText(null);
                mErrorView.setVisibility(View.GONE);
            }
            return;
        }
        setErrorEnabled(true);
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }
}
