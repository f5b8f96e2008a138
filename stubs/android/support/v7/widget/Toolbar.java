/*
 * Stand-in for the appcompat library's Toolbar: the framework android.widget.Toolbar, which
 * Activity.setActionBar accepts (see AppCompatActivity.setSupportActionBar).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
