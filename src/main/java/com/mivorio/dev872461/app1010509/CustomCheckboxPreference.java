/*
 * A checkbox preference that behaves like the support CheckBoxPreference but lets its title wrap
 * across lines. The constructors pass straight to the superclass. onBindViewHolder lets the base
 * class bind first, then turns off single-line mode on the title view, so the wrapping is applied
 * again each time the row is bound.
 */
package com.mivorio.dev872461.app1010509;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView twoLineTitle = (TextView)holder.findViewById(android.R.id.title);
        if (twoLineTitle != null)
            twoLineTitle.setSingleLine(false);
    }
}
