// Stand-in for the getbase floatingactionbutton library's FloatingActionButton: a round image
// button in the theme's accent colour (the app only sets its click listener).
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round button, at least 56dp, filled with the theme's accent colour; unlike the library, which
 * uses fab_colorNormal, this stub reads no fab_ attributes.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(accentColor(context));
        setBackground(circle);
        setScaleType(ScaleType.CENTER);
        setMinimumWidth((int) (56 * density));
        setMinimumHeight((int) (56 * density));
        setElevation(6 * density);
    }

    private static int accentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, 0xFFFF4081);
        } finally {
            a.recycle();
        }
    }
}
