package com.elromex.family;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The display's width, and the setting that lets the grid fit its columns to it.
 */
final class DisplayHelper {

    private DisplayHelper() {
    }

    static boolean shouldAdjustColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_adjust_columns),
                context.getResources().getBoolean(R.bool.pref_adjust_columns_default));
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
