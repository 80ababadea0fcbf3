// Stand-in for the BottomBar library's tab (not served here): a centered text tab whose
// colours show its state (selected, normal, disabled).
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BottomBarTab extends TextView {
    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refresh();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refresh();
    }

    private void refresh() {
        boolean selected = isSelected();
        setBackgroundColor(selected ? 0xFF0D47A1 : 0xFF1565C0);
        setTextColor(!isEnabled() ? 0xFF90A4AE : selected ? 0xFFFFFFFF : 0xFFBBDEFB);
        setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
}
