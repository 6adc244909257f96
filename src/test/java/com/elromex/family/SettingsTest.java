/*
 * Robolectric tests of the column-count setting. The first test reaches the settings screen
 * through the player's menu and checks that its first row is a checkbox with a wrapping title.
 * Toggling that row switches the grid from 4 columns to 2 and back. Both tests measure a grid laid
 * out twice the screen width with a nominal count of 2. The second test checks that attaching the
 * same grid twice still gives 4 columns.
 */
package com.elromex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Returns the span count the manager computes for a nominal 2 columns on a fresh grid that is
     * twice the screen width and 100 pixels high.
     */
    private static int columnsOfAGridTwiceTheScreenWide(SettingsActivity context) {
        RecyclerView grid = new RecyclerView(context);
        grid.layout(0, 0, 2 * DisplayHelper.getScreenWidth(context), 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        // The grid is handed to the manager through this field rather than through
        // onAttachedToWindow.
        manager.recyclerViewRef = new WeakReference<>(grid);
        return manager.computeSpanCount(2);
    }

    @Test
    public void menuOpensTheCheckboxWithAWrappingTitleThatSetsTheColumnCount() {
        Host.bindAudioCache();
        Audioplayer_1608964030_634eb936e7 player = Robolectric.buildActivity(Audioplayer_1608964030_634eb936e7.class).setup().get();
        shadowOf(player).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(player).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.idle();

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference(settings.getString(R.string.pref_adjust_columns)) instanceof CustomCheckboxPreference);
        // The test takes the row at adapter position 0 to be the column checkbox.
        View row = fragment.getListView().findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(android.R.id.title)).getMaxLines() > 1);

        // With the setting in its starting state, twice the width gives 4 columns. One click gives
        // 2, and a second click gives 4 again.
        assertEquals(4, columnsOfAGridTwiceTheScreenWide(settings));
        row.performClick();
        assertEquals(2, columnsOfAGridTwiceTheScreenWide(settings));
        row.performClick();
        assertEquals(4, columnsOfAGridTwiceTheScreenWide(settings));
    }

    @Test
    public void aGridAttachedAgainKeepsTheColumnsNearTheNominalCount() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView grid = new RecyclerView(context);
        grid.layout(0, 0, 2 * DisplayHelper.getScreenWidth(context), 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        // The second attach must not compound the change: 2 nominal columns on twice the width
        // must still be 4.
        manager.onAttachedToWindow(grid);
        manager.onAttachedToWindow(grid);
        assertEquals(4, manager.getSpanCount());
    }
}
