/*
 * Stand-in for the appcompat library's ActionBarDrawerToggle. It puts a "menu" (three bars)
 * navigation button on the Toolbar; a click opens the start drawer of the DrawerLayout, or closes
 * it when open. As the drawer's listener it keeps the button's
 * content description in step: the "open" string while closed, the "close" string while open.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity activity;
    private final DrawerLayout drawer;
    private final Toolbar toolbar;
    private final int openDescription;
    private final int closeDescription;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawer, Toolbar toolbar, int openDescription,
               int closeDescription) {
        this.activity = activity;
        this.drawer = drawer;
        this.toolbar = toolbar;
        this.openDescription = openDescription;
        this.closeDescription = closeDescription;
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ActionBarDrawerToggle.this.drawer.isDrawerOpen(Gravity.START)) {
                    ActionBarDrawerToggle.this.drawer.closeDrawer(Gravity.START);
                } else {
                    ActionBarDrawerToggle.this.drawer.openDrawer(Gravity.START);
                }
            }
        });
    }

    /** syncState: shows the button and the description for the drawer's current state. */
    public void syncState() {
        // Unlike the library's toggle, which always sets its own DrawerArrowDrawable that turns
        // into an arrow as the drawer slides, this stub sets a fixed three-bar icon, and only when
        // the Toolbar has no icon yet, so an icon set earlier stays.
        if (toolbar.getNavigationIcon() == null) {
            TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorControlNormal});
            int color = a.getColor(0, Color.WHITE);
            a.recycle();
            float density = activity.getResources().getDisplayMetrics().density;
            toolbar.setNavigationIcon(new BarsDrawable(color, density));
        }
        toolbar.setNavigationContentDescription(drawer.isDrawerOpen(Gravity.START) ? closeDescription : openDescription);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    /** Three horizontal bars, 18 x 12 dp, centred in a 24 dp square. */
    private static final class BarsDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        BarsDrawable(int color, float density) {
            this.density = density;
            paint.setColor(color);
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.round(24 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(24 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float barWidth = 18 * density;
            float barHeight = 2 * density;
            float left = b.exactCenterX() - barWidth / 2;
            for (int n = -1; n <= 1; n++) {
                float centerY = b.exactCenterY() + n * 5 * density;
                canvas.drawRect(left, centerY - barHeight / 2, left + barWidth, centerY + barHeight / 2, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
