// Stand-in for the BottomBar library's tab bar (not served here): a horizontal row of the
// BottomBarTab children declared in the layout; tapping or selecting a tab at a new position
// notifies the listener with the tab's id.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays BottomBarTab children out in an equal-width row and passes the listener the id of each
 * newly selected tab, and of the current tab when the listener is set.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int current;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!(child instanceof BottomBarTab)) {
            return;
        }
        final BottomBarTab tab = (BottomBarTab) child;
        LayoutParams lp = (LayoutParams) tab.getLayoutParams();
        lp.width = 0;
        lp.weight = 1;
        tab.setSelected(tabs.size() == current);
        tabs.add(tab);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab.isEnabled()) {
                    selectTabAtPosition(tabs.indexOf(tab));
                }
            }
        });
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && current < tabs.size()) {
            listener.onTabSelected(tabs.get(current).getId());
        }
    }

    public void selectTabAtPosition(int position) {
        if (position == current || position < 0 || position >= tabs.size()) {
            return;
        }
        current = position;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == position);
        }
        if (listener != null) {
            listener.onTabSelected(tabs.get(position).getId());
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return tabs.get(position);
    }

    public int getCurrentTabPosition() {
        return current;
    }
}
