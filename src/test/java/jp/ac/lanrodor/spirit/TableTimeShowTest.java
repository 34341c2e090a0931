/*
 * Tests the timetable grid. Each cell is a LinearLayout in a TableRow: the last child is the room
 * and class text, and a red badge child comes before it when there are items. Tapping the text
 * opens TableTimeDetails for result, with lists of to-dos, cancellations and room changes. Menu
 * items 1 and 2 pick a season and write "0" or "1" to a config file, and item 3 refetches the
 * timetable. start deletes that file so that each test begins in the first season.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The timetable grid, its seasons and a cell's details. */
public class TableTimeShowTest extends PortalTestBase {
	/**
	 * Holds the chosen season, so it survives a restart of the activity.
	 */
	private final File config = new File(Environment.getExternalStorageDirectory(), "Spirit/TableTime.Config");

	@Test
	public void gridShowsBadgesAndACellOpensItsChangesCancellationsAndToDos() {
		TableTimeShow show = start();
		// Cell text is the room, a newline, then the class name.
		assertEquals("A101\nMathematics I", text(show, 1, 1));
		assertBadge(show, 1, 1, "1");
		assertBadge(show, 2, 4, "2");
		// A cell without items holds only its text view, with no badge.
		assertEquals(1, cell(show, 1, 2).getChildCount());

		TableTimeDetails thu = details(show, 2, 4);
		assertEquals("History", ((TextView) thu.findViewById(R.id.id_Classname)).getText().toString());
		assertEquals("Thu", ((TextView) thu.findViewById(R.id.id_Day)).getText().toString());
		assertEquals("C301", ((TextView) thu.findViewById(R.id.id_ClassRoom)).getText().toString());
		assertEquals(List.of("Report|Two pages on the Meiji era|https://lms.example.com/report",
				"Quiz|Chapter 3|https://lms.example.com/quiz"), rows(thu, R.id.todoList));
		// With no cancellations, the list gets no adapter at all.
		assertNull(((ListView) thu.findViewById(R.id.canceledList)).getAdapter());
		// The cancellation date is today, formatted yyyy/MM/dd, so the expected row is built at
		// run time.
		assertEquals(List.of(day() + "|Main|Teacher is away"), rows(details(show, 1, 1), R.id.canceledList));
		assertEquals(List.of("B202|Projector repair"), rows(details(show, 1, 3), R.id.changedroomList));
	}

	@Test
	public void seasonChoiceIsSavedAndReloadKeepsIt() throws Exception {
		TableTimeShow show = start();
		shadowOf(show).clickMenuItem(2);
		assertEquals("1", Files.readString(config.toPath()));
		assertEquals("A201\nStatistics", text(show, 1, 1));
		shadowOf(show).clickMenuItem(3);
		// Two timetable requests are expected: the first load and the reload.
		waitFor(() -> List.copyOf(portal.requests).stream().filter(r -> r.contains("/timetable")).count() == 2);
		assertEquals("A201\nStatistics", text(show, 1, 1));
		// The second season has 7 periods, which makes the header plus 7 rows.
		assertEquals(8, ((TableLayout) show.findViewById(R.id.Timeheader)).getChildCount());

		// A new activity whose config is not deleted reads the saved season "1".
		TableTimeShow again = Robolectric.buildActivity(TableTimeShow.class).setup().get();
		waitFor(() -> ((TableLayout) again.findViewById(R.id.Timeheader)).getChildCount() == 8);
		assertEquals("A201\nStatistics", text(again, 1, 1));
		shadowOf(again).clickMenuItem(1);
		assertEquals("0", Files.readString(config.toPath()));
		assertEquals("A101\nMathematics I", text(again, 1, 1));
	}

	@Test
	public void extendedPeriodsJoinTheCellAboveAndMultiItemsShowBothClasses() {
		TableTimeShow show = start();
		assertEquals("L1\nPhysics Lab", text(show, 2, 2));
		// A period that extends the one above shows empty text and a top margin of 0, joining the
		// cell above. Normal cells keep a margin of 1.
		assertEquals("", text(show, 3, 2));
		assertEquals(0, ((ViewGroup.MarginLayoutParams) cell(show, 3, 2).getLayoutParams()).topMargin);
		assertEquals(1, ((ViewGroup.MarginLayoutParams) cell(show, 4, 2).getLayoutParams()).topMargin);
		// The joined cell does not open details.
		assertFalse(cell(show, 3, 2).getChildAt(0).hasOnClickListeners());
		// Two classes in one slot are joined by a blank line.
		assertEquals("B201\nChem\n\nB202\nBiol", text(show, 1, 5));

		shadowOf(show).clickMenuItem(2);
		assertEquals("S1\nSeminar", text(show, 3, 3));
		assertEquals("", text(show, 4, 3));
		assertEquals("", text(show, 3, 2));
		// Switching seasons restores the margin of 1 on a cell that was joined before.
		assertEquals(1, ((ViewGroup.MarginLayoutParams) cell(show, 3, 2).getLayoutParams()).topMargin);
	}

	@Test
	public void moreLessonsADayThanDaysGetARowEach() {
		TableTimeShow show = start();
		shadowOf(show).clickMenuItem(2);
		assertEquals(8, ((TableLayout) show.findViewById(R.id.Timeheader)).getChildCount());
		// Period 7 exists only in the second season; its Tuesday cell is row 7, column 2.
		assertEquals("D101\nJapanese", text(show, 7, 2));
	}

	/** Starts the timetable as My List does (no extras) and waits for the header and 5 period rows. */
	private TableTimeShow start() {
		// Deleted so that a season saved by an earlier test cannot carry over.
		config.delete();
		TableTimeShow show = Robolectric.buildActivity(TableTimeShow.class).setup().get();
		// 6 rows are expected: the header plus 5 periods of the first season.
		waitFor(() -> ((TableLayout) show.findViewById(R.id.Timeheader)).getChildCount() == 6);
		return show;
	}

	/** The cell of a period (1..7) and a day column (1 = Mon). */
	private static LinearLayout cell(TableTimeShow show, int period, int day) {
		// Row 0 is the header and column 0 comes before Monday, so period and day index the grid
		// directly.
		TableRow row = (TableRow) ((TableLayout) show.findViewById(R.id.Timeheader)).getChildAt(period);
		return (LinearLayout) row.getChildAt(day);
	}

	private static String text(TableTimeShow show, int period, int day) {
		LinearLayout cell = cell(show, period, day);
		// The text is the last child, which holds whether or not a badge comes first.
		return ((TextView) cell.getChildAt(cell.getChildCount() - 1)).getText().toString();
	}

	private static void assertBadge(TableTimeShow show, int period, int day, String count) {
		TextView badge = (TextView) cell(show, period, day).getChildAt(0);
		assertEquals(count, badge.getText().toString());
		assertEquals(R.drawable.circle_red, shadowOf(badge.getBackground()).getCreatedFromResId());
	}

	private static TableTimeDetails details(TableTimeShow show, int period, int day) {
		LinearLayout cell = cell(show, period, day);
		// The text view is clicked, not the cell; joined cells have no listener on it.
		cell.getChildAt(cell.getChildCount() - 1).performClick();
		Intent intent = shadowOf(show).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TableTimeDetails.class, intent).setup().get();
	}

	/** The texts of each row of a details list, joined by "|". */
	private static List<String> rows(TableTimeDetails details, int listId) {
		ListView list = details.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < row.getChildCount(); j++) {
				// A "|" goes before every cell except the first.
				sb.append(j > 0 ? "|" : "").append(((TextView) row.getChildAt(j)).getText());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	private static String day() {
		return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	}
}
