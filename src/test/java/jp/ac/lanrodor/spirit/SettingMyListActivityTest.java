/*
 * Tests the screen that reorders My List. Rows are dragged with synthetic touch events on a
 * laid-out list. Menu item 3 saves the order with a POST to /mylistorder and finishes with
 * RESULT_OK, and a freshly started screen shows the saved order. A drop below every row changes
 * nothing. Item 1 reloads the order and drops unsaved moves, and item 2 leaves with
 * RESULT_CANCELED without sending the order.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Reorder My List, opened from My List's Setting item. */
public class SettingMyListActivityTest extends PortalTestBase {
	/**
	 * The stub's four user communities, in their stored order.
	 */
	private static final List<String> USER_ONES = Arrays.asList("Circle", "Seminar", "Library", "Cafeteria");

	private static SettingMyListActivity start() {
		SettingMyListActivity activity = Robolectric.buildActivity(SettingMyListActivity.class,
				new Intent(context(), SettingMyListActivity.class)).setup().get();
		// Waits until at least the four user communities are listed.
		waitFor(() -> list(activity).getCount() >= USER_ONES.size());
		return activity;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.setting_list);
	}

	private static List<String> rows(Activity activity) {
		ListView list = list(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// getView is asked for each position, so every row is read whether or not it is laid
			// out.
			titles.add(String.valueOf(((TextView) list.getAdapter().getView(i, null, list)
					.findViewById(R.id.title_text)).getText()));
		}
		return titles;
	}

	/** Presses on row `from`, moves to the middle of row `to` (or to y when to < 0) and lifts. */
	private static void drag(Activity activity, int from, int to, float y) {
		ListView list = list(activity);
		// A 2000-pixel-high layout gives every row real bounds; the touch coordinates are taken
		// from those bounds.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View row = list.getChildAt(from);
		// The target is the vertical middle of row `to`; for example, a row spanning 0 to 100
		// gives 50.
		float toY = to < 0 ? y : (list.getChildAt(to).getTop() + list.getChildAt(to).getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f;
		// Press at the middle of the dragged row, move 50 ms later and lift 50 ms after that, all
		// at the same x.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, (row.getTop() + row.getBottom()) / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void draggedOrderIsSavedAndMyListReadsItBack() {
		SettingMyListActivity activity = start();
		assertEquals(USER_ONES, rows(activity));

		// Dropping row 1 on row 0 swaps the first two communities.
		drag(activity, 1, 0, 0);
		assertEquals(Arrays.asList("Seminar", "Circle", "Library", "Cafeteria"), rows(activity));

		shadowOf(activity).clickMenuItem(3);
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(portal.requests.stream().anyMatch(r -> r.startsWith("POST ") && r.contains("/mylistorder")));

		// A new screen reads the order back from the stub, which proves the save reached it.
		assertEquals(Arrays.asList("Seminar", "Circle", "Library", "Cafeteria"), rows(start()));
	}

	@Test
	public void dragOutsideKeepsOrderReloadDropsChangesAndMyListLeavesUnsaved() {
		SettingMyListActivity activity = start();
		// y 1990 is below every row of the 2000-high list, so the drop has no target row.
		drag(activity, 1, -1, 1990);
		assertEquals(USER_ONES, rows(activity));

		// Row 3 dropped on row 0 moves to the top and shifts the others down by one.
		drag(activity, 3, 0, 0);
		assertEquals("Cafeteria", rows(activity).get(0));
		shadowOf(activity).clickMenuItem(1);
		// The reload is asynchronous, so the test waits for the stored order to come back.
		waitFor(() -> rows(activity).equals(USER_ONES));

		drag(activity, 1, 0, 0);
		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertFalse(portal.requests.stream().anyMatch(r -> r.contains("/mylistorder")));
	}
}
