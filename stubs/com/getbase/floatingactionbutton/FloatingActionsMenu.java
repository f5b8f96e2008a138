// Stand-in for the getbase floatingactionbutton library's FloatingActionsMenu: a column of action
// buttons (its children from the layout) above a main "+" button. Clicking the main button opens
// the menu (the actions show) or closes it again; b() closes it.
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class FloatingActionsMenu extends LinearLayout {

    private final FloatingActionButton addButton;
    private boolean expanded;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        setClipChildren(false);
        setClipToPadding(false);
        addButton = new FloatingActionButton(context);
        addButton.setImageDrawable(new PlusDrawable(context.getResources().getDisplayMetrics().density));
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(!expanded);
            }
        });
        addView(addButton);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The actions declared in the layout come after the main button; it goes last, at the
        // bottom, so the actions open above it.
        removeView(addButton);
        addView(addButton);
        float density = getResources().getDisplayMetrics().density;
        for (int n = 0; n < getChildCount() - 1; n++) {
            ((LayoutParams) getChildAt(n).getLayoutParams()).bottomMargin = (int) (16 * density);
        }
        setExpanded(expanded);
    }

    /** Closes the menu: the actions are hidden and only the main button shows. */
    public void b() {
        setExpanded(false);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (child != addButton) {
                child.setVisibility(expanded ? VISIBLE : GONE);
            }
        }
        addButton.setRotation(expanded ? 135f : 0f);
    }

    /** The white "+" on the main button (turned into an "x" while the menu is open). */
    private static class PlusDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float size;

        PlusDrawable(float density) {
            size = 14 * density;
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(2 * density);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            float h = size / 2;
            canvas.drawLine(cx - h, cy, cx + h, cy, paint);
            canvas.drawLine(cx, cy - h, cx, cy + h, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) size;
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
