/*
 * Checks two custom views in a Robolectric activity. The first: a ColumnGridLayoutManager keeps
 * its constructed span count until layout, then derives a new one from the RecyclerView's width.
 * The second: a CustomCheckboxPreference's title, single-line as inflated, wraps once the
 * preference binds its view.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Nightingale.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void gridWiderThanTheScreenGetsMoreColumnsOnceLaidOut() {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The grid is given twice the screen width, so any span count based on width should
        // change.
        frame.addView(recycler, new FrameLayout.LayoutParams(screenWidth * 2, 100));

        activity.setContentView(frame);
        // Before layout, the span count is still the 2 passed to the constructor.
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screenWidth * 2, recycler.getWidth());
        // With 2 columns for one screen width, twice the width is expected to give 4.
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a narrow screen");
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(preference.getLayoutResource(), null);
        // The widget layout goes into widget_frame, building the same view tree the preference
        // framework would.
        inflater.inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());

        // Binding is what changes the title, since it was still single-line right after inflation.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertFalse(title.isSingleLine());
    }
}
