// Stand-in for the material-sheet-fab library's MaterialSheetFab: a FAB that, when clicked, shows a
// sheet of items over a dim overlay and hides itself; touching the overlay, or hideSheet(), hides
// the sheet again and brings the FAB back.
// The sheet and FAB colours are taken for the library's morph animation, which this stand-in
// does not play.
package com.gordonwong.materialsheetfab;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class MaterialSheetFab<FAB extends View> {

    private final FAB fab;
    private final View sheet;
    private final View overlay;

    @SuppressLint("ClickableViewAccessibility")
    public MaterialSheetFab(FAB fab, View sheet, View overlay, int sheetColor, int fabColor) {
        this.fab = fab;
        this.sheet = sheet;
        this.overlay = overlay;
        sheet.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet();
            }
        });
        overlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideSheet();
                }
                return true;
            }
        });
    }

    /** The sheet and overlay appear and the FAB hides. */
    private void showSheet() {
        if (sheet.getVisibility() == View.VISIBLE) {
            return;
        }
        overlay.setVisibility(View.VISIBLE);
        sheet.setVisibility(View.VISIBLE);
        fab.setVisibility(View.INVISIBLE);
    }

    /** The sheet and overlay go and the FAB shows again. */
    public void hideSheet() {
        if (sheet.getVisibility() != View.VISIBLE) {
            return;
        }
        sheet.setVisibility(View.GONE);
        overlay.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
    }
}
