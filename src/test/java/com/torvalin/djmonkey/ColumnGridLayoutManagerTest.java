/*
 * Tests that ColumnGridLayoutManager chooses a column count from the view's measured width and the
 * display's reference width, rather than keeping the count it was asked for. One test lays out the
 * view before the manager is set, so the width is known when the manager attaches. The other sets
 * the manager first, while the width is still 0. Both then detach and reattach the view and check
 * that the chosen count is kept.
 */
package com.torvalin.djmonkey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A view twice the reference width, asked for two columns, is closest with four: each then
     * has the reference width's half, again after the view is detached and attached.
     */
    @Test
    public void attachedViewOfAKnownWidthGetsTheClosestColumnCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int width = 2 * DisplayUtils.getReferenceWidth(activity);
        RecyclerView view = new RecyclerView(activity);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Running the main looper performs layout, so the view has its width before the manager is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());

        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // The width is already known on attach, so the manager sets the count at once: 4 rather
        // than the 2 asked for.
        assertEquals(4, manager.getSpanCount());

        frame.removeView(view);
        // Reattaching with the width unchanged leaves the count alone.
        frame.addView(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void viewOfWidthZeroGetsItAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(2 * DisplayUtils.getReferenceWidth(activity), 100));
        activity.setContentView(frame);
        // Nothing has been laid out yet, so the width is 0 and the manager keeps the count it was
        // asked for, 2.
        assertEquals(2, manager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        // Layout gives the view a width of twice the reference width, and the count becomes 4, as
        // in the test above.
        assertEquals(4, manager.getSpanCount());

        frame.removeView(view);
        frame.addView(view);
        assertEquals(4, manager.getSpanCount());
    }
}
