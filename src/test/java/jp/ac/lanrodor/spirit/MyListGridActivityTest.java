/*
 * Checks My List, the grid tab of SpiritActivity, against the stub portal: its banner, its ten
 * cells, and which screen a tap on each community opens. The helpers build the tab under a
 * SpiritActivity parent and read cell titles through the adapter. They tap a cell by title and
 * wait until the portal records that tap before reading the started intent. The second test adds a
 * community straight through the portal and reloads from the menu. It then shows that a signed-out
 * visit still shows the cached list, and that the setting item opens the reorder screen.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.lanrodor.spirit.model.Community;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** My List, the first tab of SpiritActivity. */
public class MyListGridActivityTest extends PortalTestBase {
	/**
	 * The order the stub portal gives My List in; indexOf on this list gives a cell's position in
	 * the grid.
	 */
	static final List<String> MY_LIST = Arrays.asList("Circle", "Seminar", "News", "Cancellations", "RoomChanges",
			"Requests", "Bus", "Timetable", "Library", "Cafeteria");

	/** The tab as SpiritActivity hosts it. */
	static MyListGridActivity startTab() {
		addAccount();
		SpiritActivity host = Robolectric.buildActivity(SpiritActivity.class).setup().get();
		ActivityController<MyListGridActivity> controller = Robolectric.buildActivity(MyListGridActivity.class,
				new Intent(host, MyListGridActivity.class));
		// The parent is set before setup so that getParent() returns the host, whose title the
		// first test checks.
		shadowOf(controller.get()).setParent(host);
		return controller.setup().get();
	}

	static GridView grid(MyListGridActivity activity) {
		return (GridView) activity.findViewById(R.id.mylist_grid);
	}

	static List<String> titles(MyListGridActivity activity) {
		GridView grid = grid(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a new cell for each position, so titles
			// come from the adapter even for cells that are not laid out on screen.
			TextView title = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title_text);
			titles.add(String.valueOf(title.getText()));
		}
		return titles;
	}

	private static Intent tap(MyListGridActivity activity, String title) {
		GridView grid = grid(activity);
		// The cell is found by its title rather than a fixed position, so a reordered grid still
		// taps the named community.
		int position = titles(activity).indexOf(title);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		// The portal records the tap from a network thread, so the wait ensures the click has been
		// handled before the started intent is read. On a second tap of the same title the wait
		// ends at once, because the first tap is still recorded.
		waitFor(() -> portal.taps().contains(title));
		// This gives null when the tap started nothing, which the unknown-type case relies on.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void showsBannerAndGridAndOpensEachTappedCommunityByType() {
		MyListGridActivity activity = startTab();
		// The wait also requires banner text, so a filled grid alone is not taken as proof that
		// the banner has been set.
		waitFor(() -> grid(activity).getCount() == MY_LIST.size()
				&& ((TextView) activity.findViewById(R.id.mylist_warning)).length() > 0);

		assertEquals("My List", String.valueOf(activity.getParent().getTitle()));
		assertEquals("Welcome to the campus portal. Maintenance on Sunday 2:00-4:00.",
				String.valueOf(((TextView) activity.findViewById(R.id.mylist_warning)).getText()));
		assertEquals(MY_LIST, titles(activity));

		Intent user = tap(activity, "Seminar");
		assertEquals(SelectedUserCommunityActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("member", ((Community) user.getSerializableExtra("SELECTED")).getId());
		assertTrue(user.getBooleanExtra("RELOAD_FLAG", false));

		Intent news = tap(activity, "News");
		assertEquals(SelectedStaticCommunityActivity.class.getName(), news.getComponent().getClassName());

		((Community) activity.items.get(MY_LIST.indexOf("Seminar"))).setType("survey"); // a type with no screen here
		// Seminar is already in the portal's taps, so the wait in tap ends at once and the null
		// shows that nothing was started.
		assertNull(tap(activity, "Seminar"));

		Intent timetable = tap(activity, "Timetable");
		assertEquals(TableTimeShow.class.getName(), timetable.getComponent().getClassName());

		Intent link = tap(activity, "Cafeteria");
		// Cafeteria opens the in-app browser with its URL extra, while Library below leaves the
		// app through an ACTION_VIEW intent.
		assertEquals(BrowserActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("https://cafeteria.example.com/menu", link.getStringExtra("URL"));

		Intent library = tap(activity, "Library");
		assertEquals(Intent.ACTION_VIEW, library.getAction());
		assertEquals("http://library.lanrodor.ac.jp/", library.getDataString());
	}

	@Test
	public void reloadShowsFreshListNextVisitStartsFromCacheAndSettingOpensReorder() throws Exception {
		MyListGridActivity first = startTab();
		waitFor(() -> grid(first).getCount() == MY_LIST.size());

		// Another device joins Tennis meanwhile.
		HttpURLConnection join = (HttpURLConnection) new URL(AsyncDownloadActivity.getServerUrl() + "mylist/open")
				.openConnection();
		// The request goes straight to the portal, not through the app, so the open tab does not
		// know about Tennis until it reloads.
		join.setRequestMethod("POST");
		join.setRequestProperty("Cookie", "FedAuth=signed-in");
		join.setDoOutput(true);
		try (OutputStream out = join.getOutputStream()) {
			// Writing the empty body sends the POST; the response code then confirms that the
			// portal accepted it.
			out.write(new byte[0]);
		}
		assertEquals(200, join.getResponseCode());

		// Menu item 1 reloads; the fresh list has one more cell, appended after the ten.
		shadowOf(first).clickMenuItem(1);
		waitFor(() -> grid(first).getCount() == MY_LIST.size() + 1);
		assertEquals("Tennis", titles(first).get(MY_LIST.size()));

		// Signed out: the fresh answer fails, the cached list stays.
		context().getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE).edit().clear().commit();
		// The AUTHORIZE_INFO preferences were just cleared, so the FedAuth value is gone and this
		// tab's fresh request fails.
		MyListGridActivity second = startTab();
		// Three GETs of mylist: the first tab's load, its reload, and this tab's attempt; once the
		// third one is seen, the failed answer has come back.
		waitFor(() -> portal.requests.stream().filter(r -> r.startsWith("GET ") && r.contains("/mylist")).count() >= 3);
		List<String> withTennis = new ArrayList<>(MY_LIST);
		withTennis.add("Tennis");
		// Tennis still shows, so the list came from the cache that the reload wrote, not from the
		// failed answer.
		assertEquals(withTennis, titles(second));

		shadowOf(second).clickMenuItem(2);
		ShadowActivity.IntentForResult setting = shadowOf(second).getNextStartedActivityForResult();
		assertEquals(SettingMyListActivity.class.getName(), setting.intent.getComponent().getClassName());
		assertEquals(999, setting.requestCode);
	}
}
