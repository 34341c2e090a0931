/*
 * Opens Cancellations from My List and checks that its Today and Tomorrow menu items filter
 * statements by their CancelDate property. Rows are read between a header row and a footer row,
 * and a tapped row's detail is read through SelectedChangeActivityTest's helper. The second test
 * supplies its own statements with past, present, future and unreadable dates, to show which
 * filter each lands in and that the chosen filter survives a reload.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Cancellations, filtered by Today / Tomorrow, and their details. */
public class SelectedCancelActivityTest extends PortalTestBase {
	private SelectedCancelActivity activity;
	private ListView listView;

	@Test
	public void todayAndTomorrowListTheirCancellationsAndATapShowsItsProperties() {
		open();
		// Today is the filter on opening; menu item 2 switches to Tomorrow.
		assertEquals(List.of("Mathematics I|Canceled today"), rows());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(List.of("English|Canceled tomorrow"), rows());

		// Row 1 is the first statement after the header; its detail lists title and value cells in
		// turn.
		assertEquals(List.of("Date", day(1), "Class", "English", "Period", "3", "Campus", "North", "Remarks",
				"Make-up class later"), SelectedChangeActivityTest.detailOfRow(activity, listView, 1));
	}

	@Test
	public void todayKeepsTodaysDateAndTomorrowEveryLaterOneAcrossReloads() throws Exception {
		open();
		JSONArray statements = new JSONArray();
		// Yesterday and the unreadable date show under neither filter, while tomorrow and next
		// week both count as Tomorrow.
		String[][] dates = { { "yesterday", day(-1) }, { "today", day(0) }, { "tomorrow", day(1) },
				{ "next week", day(7) }, { "bad", "soon" } };
		for (String[] d : dates) {
			statements.put(new JSONObject().put("Id", d[0]).put("Title", d[0]).put("Message", "m").put(
					"Properties", new JSONArray().put(new JSONObject().put("Name", "CancelDate")
							.put("Title", "Date").put("Value", d[1]))));
		}
		activity.updateSelectedCommunity(statements);
		assertEquals(List.of("today|m"), rows());
		shadowOf(activity).clickMenuItem(2);
		assertEquals(List.of("tomorrow|m", "next week|m"), rows());
		// Reloading the same statements keeps the Tomorrow filter that was chosen.
		activity.updateSelectedCommunity(statements);
		assertEquals(List.of("tomorrow|m", "next week|m"), rows());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(List.of("today|m"), rows());
	}

	/** Opens Cancellations from My List, as its tap does, and waits for its list. */
	private void open() {
		Intent intent = tapInMyList(3);
		activity = (SelectedCancelActivity) Robolectric.buildActivity(SelectedCancelActivity.class, intent).setup().get();
		listView = activity.findViewById(R.id.statement_list);
		// Three adapter items means the header, today's one statement and the footer.
		waitFor(() -> listView.getAdapter().getCount() == 3);
	}

	/** "title|message" of each statement row, between the header and footer rows. */
	private List<String> rows() {
		shadowOf(listView).populateItems();
		List<String> rows = new ArrayList<>();
		// Starting at 1 and stopping before the last position skips the header and footer rows.
		for (int i = 1; i < listView.getAdapter().getCount() - 1; i++) {
			rows.add(((TextView) listView.getChildAt(i).findViewById(R.id.author_text)).getText() + "|"
					+ ((TextView) listView.getChildAt(i).findViewById(R.id.statement_text)).getText());
		}
		return rows;
	}

	private static String day(int plus) {
		// Formats dates as year/month/day, the form used in the CancelDate values.
		return LocalDate.now().plusDays(plus).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	}
}
