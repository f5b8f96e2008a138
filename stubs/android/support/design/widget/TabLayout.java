/*
 * Stand-in for the Android support library's TabLayout, written for this project: a horizontally
 * scrollable strip of tab labels (one TextView per tab, sharing the width), the selected one marked
 * by an accent line beneath it. Tapping a label, or e.f() = Tab.select(), selects that tab and
 * tells the listeners (b_2: a = onTabSelected, b = onTabUnselected for the previous one,
 * c = onTabReselected when it was already selected). The first tab added is selected on its own.
 * Shrunk names: a() newTab, a(e) addTab, a(int) getTabAt, a(b_2) addOnTabSelectedListener,
 * b() removeAllTabs; Tab e: a(CharSequence) setText, a(Object) setTag, a() getTag, d() getPosition,
 * f() select.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {

    /** Shrunk name of OnTabSelectedListener. */
    public interface b_2 {
        /** onTabSelected */
        void a(e tab);

        /** onTabUnselected */
        void b(e tab);

        /** onTabReselected */
        void c(e tab);
    }

    /** Shrunk name of Tab. */
    public static final class e {
        private final TabLayout mParent;
        private final TextView mView;
        private Object mTag;
        private int mPosition = -1;

        e(TabLayout parent, TextView view) {
            mParent = parent;
            mView = view;
        }

        /** Shrunk name of setText(CharSequence). */
        public e a(CharSequence text) {
            mView.setText(text);
            return this;
        }

        /** Shrunk name of setTag(Object). */
        public e a(Object tag) {
            mTag = tag;
            return this;
        }

        /** Shrunk name of getTag(). */
        public Object a() {
            return mTag;
        }

        /** Shrunk name of getPosition(): the tab's index in the layout, or -1 if not in it. */
        public int d() {
            return mPosition;
        }

        /** Shrunk name of select(). */
        public void f() {
            if (mPosition < 0) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            mParent.selectTab(this);
        }
    }

    private final LinearLayout mStrip;
    private final ArrayList<e> mTabs = new ArrayList<>();
    private final ArrayList<b_2> mListeners = new ArrayList<>();
    private e mSelected;
    private final Paint mIndicatorPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mTextColor;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TypedArray a = context.obtainStyledAttributes(
                new int[]{android.R.attr.colorAccent, android.R.attr.textColorPrimary});
        mIndicatorPaint.setColor(a.getColor(0, Color.rgb(0xFF, 0x40, 0x81)));
        mTextColor = a.getColor(1, Color.BLACK);
        a.recycle();
        mIndicatorHeight = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Shrunk name of newTab(). */
    public e a() {
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setAllCaps(true);
        view.setSingleLine(true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(mTextColor);
        view.setAlpha(0.7f);
        int pad = Math.round(12 * density);
        view.setPadding(pad, pad, pad, pad);
        view.setMinHeight(Math.round(48 * density));
        view.setClickable(true);
        final e tab = new e(this, view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab.f();
            }
        });
        return tab;
    }

    /** Shrunk name of addTab(Tab); the first tab added becomes the selected one. */
    public void a(e tab) {
        if (tab.mParent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        mStrip.addView(tab.mView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        if (mTabs.size() == 1) {
            selectTab(tab);
        }
    }

    /** Shrunk name of getTabAt(int); null when there is no such tab. */
    public e a(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    /** Shrunk name of addOnTabSelectedListener(OnTabSelectedListener). */
    public void a(b_2 listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Shrunk name of removeAllTabs(). */
    public void b() {
        mStrip.removeAllViews();
        for (e tab : mTabs) {
            tab.mPosition = -1;
        }
        mTabs.clear();
        mSelected = null;
        invalidate();
    }

    public int getSelectedTabPosition() {
        return mSelected != null ? mSelected.mPosition : -1;
    }

    void selectTab(e tab) {
        e current = mSelected;
        if (current == tab) {
            if (current != null) {
                for (b_2 l : new ArrayList<>(mListeners)) {
                    l.c(current);
                }
            }
            return;
        }
        if (current != null) {
            current.mView.setSelected(false);
            current.mView.setAlpha(0.7f);
        }
        tab.mView.setSelected(true);
        tab.mView.setAlpha(1f);
        if (current != null) {
            for (b_2 l : new ArrayList<>(mListeners)) {
                l.b(current);
            }
        }
        mSelected = tab;
        for (b_2 l : new ArrayList<>(mListeners)) {
            l.a(tab);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSelected != null && mSelected.mView.getWidth() > 0) {
            View v = mSelected.mView;
            int left = mStrip.getLeft() + v.getLeft();
            int bottom = getHeight();
            canvas.drawRect(left, bottom - mIndicatorHeight, left + v.getWidth(), bottom, mIndicatorPaint);
        }
    }
}
