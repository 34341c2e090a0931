/*
 * Opens Room changes from My List and checks its list rows and the detail screen a row opens. A
 * statement with no Id becomes a section row without a title cell, and rows after it still open
 * their own statement. Tapping the header row opens nothing but leads to a portal request for five
 * statements starting at index 1. detailOfRow is shared with the Cancellations test.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Room changes and their details. */
public class SelectedChangeActivityTest extends PortalTestBase {
	private SelectedChangeActivity activity;
	private ListView listView;

	@Test
	public void listUnderAHeaderRowAndATapShowsTheProperties() {
		open();
		shadowOf(listView).populateItems();
		// Position 0 is the header, so the first statement is child 1.
		assertEquals("Physics", ((TextView) listView.getChildAt(1).findViewById(R.id.title_text)).getText().toString());
		assertEquals("Room A101 to B202",
				((TextView) listView.getChildAt(1).findViewById(R.id.message_text)).getText().toString());

		// The header row starts no screen; the request that follows is matched by its startIndex
		// and count.
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		waitFor(() -> List.copyOf(portal.requests).stream().anyMatch(r -> r.startsWith("GET ")
				&& r.endsWith("/community/changed?startIndex=1&count=5")));

		assertEquals(List.of("Class", "Physics", "Room", "B202", "Remarks", "From today"), detailOfRow(1));
	}

	@Test
	public void statementWithoutIdIsASectionRowAndRowsMapToTheirStatements() throws Exception {
		open();
		JSONArray statements = new JSONArray().put(new JSONObject().put("Title", "Monday"));
		for (String room : new String[] { "B1", "B2" }) {
			statements.put(new JSONObject().put("Id", room).put("Title", "To " + room).put("Message", "m").put(
					"Properties", new JSONArray().put(new JSONObject().put("Name", "Room").put("Title", "Room")
							.put("Value", room))));
		}
		activity.updateSelectedCommunity(statements);
		shadowOf(listView).populateItems();
		// The section row has no title_text view.
		assertNull(listView.getChildAt(1).findViewById(R.id.title_text));
		assertEquals("To B1", ((TextView) listView.getChildAt(2).findViewById(R.id.title_text)).getText().toString());
		// Row 3 shows B2, so the section row shifts positions by one and each tap still opens its
		// own statement.
		assertEquals(List.of("Room", "B2"), detailOfRow(3));
	}

	/** Opens RoomChanges from My List, as its tap does, and waits for its list. */
	private void open() {
		Intent intent = tapInMyList(4);
		activity = (SelectedChangeActivity) Robolectric.buildActivity(SelectedChangeActivity.class, intent).setup().get();
		listView = activity.findViewById(R.id.statement_list);
		waitFor(() -> listView.getAdapter().getCount() == 3);
	}

	private List<Object> detailOfRow(int row) {
		return detailOfRow(activity, listView, row);
	}

	/** Taps a row and returns the title and value cells of the detail it opens. */
	static List<Object> detailOfRow(Activity activity, ListView listView, int row) {
		// populateItems lays out the rows so that getChildAt returns them.
		shadowOf(listView).populateItems();
		listView.performItemClick(listView.getChildAt(row), row, 0);
		// The detail is started for a result, and its intent is used to build
		// CancelMessageDetailActivity directly.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		CancelMessageDetailActivity detail = Robolectric.buildActivity(CancelMessageDetailActivity.class, intent).setup().get();
		// The cells come from the adapter of the grid that is the first child of cancel_layout;
		// its items alternate between title and value.
		Adapter cells = ((GridView) ((LinearLayout) detail.findViewById(R.id.cancel_layout)).getChildAt(0)).getAdapter();
		List<Object> shown = new ArrayList<>();
		for (int i = 0; i < cells.getCount(); i++) {
			shown.add(cells.getItem(i));
		}
		return shown;
	}
}
