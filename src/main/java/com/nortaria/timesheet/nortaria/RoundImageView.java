/*
 * Clips the normal ImageView drawing to a circle centred in the view, with the smaller side as its
 * diameter.
 */
package com.nortaria.timesheet.nortaria;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to a circle (a person's photo).
 */
public class RoundImageView extends ImageView {
    private final Path circle = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        float w = getWidth(), h = getHeight();
        // Rebuilt on each draw to follow size changes; a 120×80 view gets radius 40 at (60, 40).
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Restoring to this count keeps the clip off later drawing.
        int save = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
