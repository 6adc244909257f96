/*
 * A checkbox preference that binds like its parent, then finds the standard title text view and,
 * when one is there, turns off single-line mode.
 */
package com.elromex.family;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    // lets the title wrap onto several lines
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent binds first, so the line setting below is applied after it.
        super.onBindViewHolder(holder);
        // If the bound layout has no view with the platform title id, the lookup gives null and
        // the title is left as the parent set it.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
