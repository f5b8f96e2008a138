/*
 * Stand-in for the Android support library's TabLayout, written for this project: a horizontally
 * scrollable strip of tab labels (one TextView per tab, sharing the width), the selected one marked
 * by an accent line beneath it. Tapping a label, or Tab.select(), selects that tab and tells the
 * listeners (onTabSelected, onTabUnselected for the previous one, onTabReselected when it was
 * already selected). The first tab added is selected on its own.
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

/**
 * This stub has no link to a ViewPager and no tab modes. The support library's setupWithViewPager
 * and setTabMode are not here, so the strip always shares its width among the tabs.
 */
public class TabLayout extends HorizontalScrollView {

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private final TabLayout mParent;
        private final TextView mView;
        private Object mTag;
        private int mPosition = -1;

        Tab(TabLayout parent, TextView view) {
            mParent = parent;
            mView = view;
        }

        public Tab setText(CharSequence text) {
            mView.setText(text);
            return this;
        }

        public Tab setTag(Object tag) {
            mTag = tag;
            return this;
        }

        public Object getTag() {
            return mTag;
        }

        /** The tab's index in the layout, or -1 if not in it. */
        public int getPosition() {
            return mPosition;
        }

        public void select() {
            if (mPosition < 0) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            mParent.selectTab(this);
        }
    }

    private final LinearLayout mStrip;
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> mListeners = new ArrayList<>();
    private Tab mSelected;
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

    public Tab newTab() {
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
        final Tab tab = new Tab(this, view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tab.select();
            }
        });
        return tab;
    }

    /** The first tab added becomes the selected one. */
    public void addTab(Tab tab) {
        // Tabs can only be appended and never individually removed here. The support library also
        // has addTab overloads taking a position or a setSelected flag, and removeTab.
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

    /** Null when there is no such tab. */
    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    /**
     * Listeners can only be added. The support library also has removeOnTabSelectedListener and
     * clearOnTabSelectedListeners.
     */
    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeAllTabs() {
        mStrip.removeAllViews();
        for (Tab tab : mTabs) {
            tab.mPosition = -1;
        }
        mTabs.clear();
        mSelected = null;
        invalidate();
    }

    public int getSelectedTabPosition() {
        return mSelected != null ? mSelected.mPosition : -1;
    }

    void selectTab(Tab tab) {
        Tab current = mSelected;
        if (current == tab) {
            if (current != null) {
                for (OnTabSelectedListener l : new ArrayList<>(mListeners)) {
                    l.onTabReselected(current);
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
            for (OnTabSelectedListener l : new ArrayList<>(mListeners)) {
                l.onTabUnselected(current);
            }
        }
        mSelected = tab;
        for (OnTabSelectedListener l : new ArrayList<>(mListeners)) {
            l.onTabSelected(tab);
        }
        // The indicator is simply redrawn under the new tab. The support library slides it there
        // with an animation and scrolls the strip to bring the tab into view.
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
