/*
 * Stand-in for the Android support library's FloatingActionButton: an ImageButton drawn as a round,
 * raised button in the theme's accent colour (unless the layout gives android:background).
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only the background and elevation are set, so the button takes whatever size the layout
        // gives it. The support library's button measures itself to a fixed size (56 dp, or 40 dp
        // when mini).
        super(context, attrs, defStyleAttr);
        boolean ownBackground = false;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("background".equals(attrs.getAttributeName(i))) {
                    ownBackground = true;
                }
            }
        }
        if (!ownBackground) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
            int accent = a.getColor(0, Color.rgb(0xFF, 0x40, 0x81));
            a.recycle();
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(accent);
            setBackground(circle);
            setElevation(6 * context.getResources().getDisplayMetrics().density);
        }
    }
}
