/*
 * Stacks two centered labels, a small color name above a larger control text, and shortens the
 * name when it does not fit.
 */
package com.evletia.mobius.lighting.views.bPointScheduleView.HyperSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c2.comm.M;
import com.evletia.mobius.R;

public class ControlLabels extends LinearLayout {
    private final TextView topLabel;
    private final TextView bottomLabel;

    public ControlLabels(Context context, AttributeSet in) {
        super(context, in);

        topLabel = new TextView(context);
        bottomLabel = new TextView(context);
        topLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        topLabel.setTextSize(10);
        bottomLabel.setTextSize(14);
        topLabel.setTextColor(getResources().getColor(R.color.textColorPrimary, null));
        bottomLabel.setTextColor(getResources().getColor(R.color.textColorPrimary, null));

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(topLabel);
        addView(bottomLabel);
    }

    public void setLabel(M.VisualID i, String control) {
        String title = getContext().getString(i.getColorName());
        // Falls back to the abbreviation when the full name is wider than 90% of the label: at 100
        // px, a name measuring 95 px is abbreviated. Before layout the width is 0, so any
        // non-empty name is abbreviated.
        if (topLabel.getPaint().measureText(title) > topLabel.getWidth() * 0.9)
            title = getContext().getString(i.getColorAbbreviation());
        topLabel.setText(title);
        bottomLabel.setText(control);
    }
}
