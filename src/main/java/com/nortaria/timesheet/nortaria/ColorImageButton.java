/*
 * Shows a colour as a round swatch with a grey outline and lets the user replace it from a fixed
 * palette. Both constructors run init, which starts at colour value 0 (alpha 0, so only the
 * outline shows) and attaches the click handler. A tap builds a new palette dialog whose cells
 * each call setColor with their own value and then close it, so the chosen value is read back
 * through getBtnColor.
 */
package com.nortaria.timesheet.nortaria;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;

import com.nortaria.timesheet.R;

/**
 * A button that shows a colour as a round swatch. Tapping it opens a palette; the colour picked
 * there becomes the button's colour.
 */
public class ColorImageButton extends ImageButton {
    /**
     * Twenty opaque ARGB values, laid out by showPalette in rows of five, so four rows.
     */
    private static final int[] PALETTE = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
            0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF9E9E9E,
            0xFF607D8B, 0xFF000000
    };

    private int color;

    public ColorImageButton(Context context) {
        super(context);
        init();
    }

    public ColorImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setColor(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPalette();
            }
        });
    }

    /**
     * Stores the value and replaces the drawable together, so the swatch and getBtnColor agree
     * whether the colour comes from code or from the palette.
     */
    public void setColor(int color) {
        this.color = color;
        setImageDrawable(swatch(color));
    }

    public int getBtnColor() {
        return color;
    }

    /**
     * A new drawable on each call, because the button and every palette cell need their own
     * instance; the 2-pixel outline keeps light or transparent colours visible.
     */
    private static GradientDrawable swatch(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setStroke(2, 0xFF9E9E9E);
        return d;
    }

    private void showPalette() {
        Context context = getContext();
        // Cells are 40dp converted to pixels for this screen, margins a fifth of that; at density
        // 2.0 this gives 80 px cells, 16 px margins and 32 px grid padding.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int margin = size / 5;
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(5);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);
        // Created before the cells so each cell's listener can capture it and dismiss it; cancel
        // leaves the colour unchanged.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.color_picker_title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        for (final int c : PALETTE) {
            View cell = new View(context);
            cell.setBackground(swatch(c));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor(c);
                    dialog.dismiss();
                }
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            lp.setMargins(margin, margin, margin, margin);
            grid.addView(cell, lp);
        }
        dialog.show();
    }
}
