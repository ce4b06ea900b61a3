/*
 * Stand-in for BaseTabItem of PagerBottomTabStrip (me.majiajie.pagerbottomtabstrip), which no
 * registry serves. Written from MainActivity: one tab of the bottom bar, a view that shows whether
 * it is the selected (checked) tab.
 */
package me.majiajie.pagerbottomtabstrip.item;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseTabItem extends FrameLayout {

    public BaseTabItem(Context context) {
        super(context);
    }

    public abstract void setChecked(boolean checked);
}
