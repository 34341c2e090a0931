/*
 * Checks the constructors DataConstructorBuilder hands out by task name: each turns a JSONArray
 * into an ArrayList of model objects, non-object entries are dropped from community lists, a name
 * with no constructor gives null, and the timetable keeps its nesting of seasons, days and periods
 * with period slots preserved.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.model.TimeTableItem;
import jp.ac.lanrodor.spirit.util.DataConstructorBuilder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data constructors by task name (org.json comes from android-all, hence Robolectric). */
@RunWith(RobolectricTestRunner.class)
public class DataConstructorBuilderTest {

	private static ArrayList<?> fetch(String task, String json) throws Exception {
		// Only names with a constructor may be passed; a null one would fail here.
		return DataConstructorBuilder.getDataConstructor(task).fetchData(new JSONArray(json));
	}

	@Test
	public void namesGiveCommunitiesStatementsAndTimetable() throws Exception {
		ArrayList<?> communities = fetch("CommunityDownloadTask", "[{\"Id\":\"canpost\",\"Title\":\"Circle\","
				+ "\"Type\":\"user\",\"Category\":\"study\"}, \"junk\", {\"Id\":\"news\",\"Title\":\"News\",\"Type\":\"news\"}]");
		// The junk string is skipped, so three entries give two communities.
		assertEquals(2, communities.size());
		assertEquals("Circle", ((Community) communities.get(0)).getTitle());
		assertEquals("study", ((Community) communities.get(0)).getCategory());
		// A community without Category is still built.
		assertEquals("news", ((Community) communities.get(1)).getType());

		ArrayList<?> statements = fetch("StatementDownloadTask",
				"[{\"Id\":\"cp-thread\",\"Message\":\"Camp?\",\"Author\":\"Tanaka\",\"ItemCount\":\"2\"}]");
		Statement thread = (Statement) statements.get(0);
		assertEquals("cp-thread", thread.getId());
		assertEquals("Camp?", thread.getMessage());
		// ItemCount stays the string 2.
		assertEquals("2", thread.getItemCount());

		assertNull(DataConstructorBuilder.getDataConstructor("LinkDownloadTask"));
	}

	@Test
	public void timetableKeepsSeasonsAndPeriodSlotsButSkipsBadDays() throws Exception {
		ArrayList<?> seasons = fetch("TableTimeDownloadTask", "[[[{\"ClassName\":\"Math\",\"Timed\":\"1\"}, null,"
				+ " \"bad\", {\"ClassName\":\"Art\",\"Extend\":true}], \"not a day\", []], \"not a season\"]");
		assertEquals(2, seasons.size());
		ArrayList<?> days = (ArrayList<?>) seasons.get(0);
		// The first season keeps the day array and the empty one but drops the string that is not
		// a day.
		assertEquals(2, days.size());
		ArrayList<?> periods = (ArrayList<?>) days.get(0);
		// All four slots stay so later periods keep their places; null and the string bad both
		// become null.
		assertEquals(4, periods.size());
		assertEquals("Math", ((TimeTableItem) periods.get(0)).getClassName());
		assertEquals("1", ((TimeTableItem) periods.get(0)).getTimed());
		assertNull(periods.get(1));
		assertNull(periods.get(2));
		assertEquals(true, ((TimeTableItem) periods.get(3)).getExtend());
		assertEquals(0, ((ArrayList<?>) days.get(1)).size());
		// A non-array season still gives an entry, an empty list, unlike a non-array day, which is
		// dropped.
		assertEquals(0, ((ArrayList<?>) seasons.get(1)).size());
	}
}
