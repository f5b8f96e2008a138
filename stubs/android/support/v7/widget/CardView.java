/*
 * Stand-in for the Android support library's CardView: a FrameLayout drawn as a card (rounded
 * corners, slight elevation). Its colour is the layout's cardBackgroundColor when given, otherwise
 * white on a light theme and dark grey on a dark one; an android:background in the layout wins.
 */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        if (getBackground() == null) {
            GradientDrawable card = new GradientDrawable();
            card.setCornerRadius(2 * density);
            card.setColor(cardColor(context, attrs));
            setBackground(card);
        }
        if (getElevation() == 0) {
            setElevation(2 * density);
        }
    }

    private static int cardColor(Context context, AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (!"cardBackgroundColor".equals(attrs.getAttributeName(i))) {
                    continue;
                }
                int res = attrs.getAttributeResourceValue(i, 0);
                if (res != 0) {
                    return context.getColor(res);
                }
                try {
                    return Color.parseColor(attrs.getAttributeValue(i));
                } catch (IllegalArgumentException ignored) {
                    // not a colour literal: fall back to the theme's card colour
                }
            }
        }
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int background = a.getColor(0, Color.WHITE);
        a.recycle();
        float[] hsv = new float[3];
        Color.colorToHSV(background, hsv);
        return hsv[2] > 0.5f ? Color.WHITE : Color.rgb(0x42, 0x42, 0x42);
    }
}
