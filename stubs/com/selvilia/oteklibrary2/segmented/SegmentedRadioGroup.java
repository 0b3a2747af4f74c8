// Stand-in for the maker's library com.selvilia.oteklibrary2 (not served by any registry).
package com.selvilia.oteklibrary2.segmented;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** A RadioGroup whose RadioButtons look like the parts of one segmented control. */
public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int[][] states = {{android.R.attr.state_checked}, {}};
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                StateListDrawable background = new StateListDrawable();
                background.addState(states[0], new ColorDrawable(0xFF1E5AA8));
                background.addState(states[1], new ColorDrawable(0xFFDCE6F2));
                button.setBackground(background);
                button.setButtonDrawable(null);
                button.setGravity(Gravity.CENTER);
                button.setTextColor(new ColorStateList(states, new int[]{0xFFFFFFFF, 0xFF1E5AA8}));
            }
        }
    }
}
