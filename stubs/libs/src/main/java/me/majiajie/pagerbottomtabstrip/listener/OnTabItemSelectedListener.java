/*
 * Stand-in for OnTabItemSelectedListener of PagerBottomTabStrip (me.majiajie.pagerbottomtabstrip),
 * which no registry serves. Written from MainActivity: told when a tab becomes selected, or when
 * the selected tab is selected again.
 */
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectedListener {
    void onSelected(int index, int old);

    void onRepeat(int index);
}
