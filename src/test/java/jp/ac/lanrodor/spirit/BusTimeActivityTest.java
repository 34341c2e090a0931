/*
 * Exercises the bus timetable against the portal stub: BusTimeActivity lists routes for a bustable
 * community, and a tapped route either opens its link with ACTION_VIEW or starts
 * BusTimeDetailActivity with SELECTED_ID. The detail screen shows a comment with hour and minute
 * rows, and its menu switches between weekday, Saturday and Sunday, marking the chosen day with ●.
 * openRoutes and openTimes call finishTasks so each fetch and its main-thread result are done
 * before assertions. Other tests cover the request and day names under a Japanese locale, empty
 * screens for an unknown id or a closed port, and fetches held in a queue to show they run off the
 * main thread.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import jp.ac.lanrodor.spirit.model.Community;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The bus timetable, started as MyListGridActivity starts it for the "bustable" community. */
public class BusTimeActivityTest extends PortalTestBase {
	/**
	 * Request lines are recorded as method and path; under the English locale this one gains
	 * ?lang=en.
	 */
	private static final String BUS = "GET /_vti_bin/Vc5.lanrodor.WCFService/Service.svc/timetable";
	private BusTimeActivity openRoutes() throws Exception {
		Community bus = new Community(new JSONObject(
				"{\"Id\": \"bus\", \"Title\": \"Bus\", \"Type\": \"bustable\", \"Category\": \"office\"}"));
		Intent intent = new Intent(context(), BusTimeActivity.class)
				.putExtra("RELOAD_FLAG", true).putExtra("SELECTED", bus);
		BusTimeActivity routes = Robolectric.buildActivity(BusTimeActivity.class, intent).setup().get();
		finishTasks();
		return routes;
	}

	private BusTimeDetailActivity openTimes(Intent intent) throws Exception {
		BusTimeDetailActivity times = Robolectric.buildActivity(BusTimeDetailActivity.class, intent).setup().get();
		finishTasks();
		return times;
	}

	/**
	 * Each row must be a bare TextView or the cast fails; rows are read through the adapter, not
	 * from laid-out children.
	 */
	private static List<String> rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static Intent tap(BusTimeActivity routes, int position) {
		ListView list = routes.findViewById(R.id.buslist);
		// No view is passed; the position doubles as the row id.
		list.performItemClick(null, position, position);
		// Reading the started intent also removes it, so each tap returns only what that tap
		// started.
		return shadowOf(routes).getNextStartedActivity();
	}

	@Test
	public void routesOpenTheirLinkOutsideOrTheirTimes() throws Exception {
		BusTimeActivity routes = openRoutes();
		assertEquals(List.of("Shuttle", "Airport"), rows(routes, R.id.buslist));
		assertTrue(portal.requests.contains(BUS + "?lang=en"));

		// Airport, second in the list, carries a link and so leaves the app.
		Intent outside = tap(routes, 1);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://bus.example.com/airport", outside.getDataString());

		Intent detail = tap(routes, 0);
		assertEquals(BusTimeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("SELECTED_ID"));
		BusTimeDetailActivity times = openTimes(detail);
		assertEquals("Station to campus, via the main gate",
				((TextView) times.findViewById(R.id.busdetail_comment)).getText().toString());
		// each entry gives an hour row, then its minutes
		assertEquals(List.of("7", "00 20 40", "8", "10 30 50"), rows(times, R.id.busdetail_list));

		Menu menu = new RoboMenu(times);
		times.onCreateOptionsMenu(menu);
		assertEquals("●Weekday", menu.getItem(0).getTitle().toString());
		// Choosing Saturday starts a new fetch, so its rows are only there after finishTasks.
		times.onOptionsItemSelected(menu.getItem(1));
		finishTasks();
		assertEquals(List.of("9", "15 45"), rows(times, R.id.busdetail_list));
		// The ● marker moves from weekday to the chosen day.
		assertEquals("Weekday", menu.getItem(0).getTitle().toString());
		assertEquals("●Saturday", menu.getItem(1).getTitle().toString());
		// a null Body is shown blank
		times.onOptionsItemSelected(menu.getItem(2));
		finishTasks();
		assertEquals(List.of("10", ""), rows(times, R.id.busdetail_list));
		assertEquals("●Sunday", menu.getItem(2).getTitle().toString());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void japanAsksWithoutLangAndNamesTheDaysInJapanese() throws Exception {
		BusTimeActivity routes = openRoutes();
		// Under ja-rJP exactly one request is made, and it has no lang parameter.
		assertEquals(List.of(BUS), portal.requests);
		BusTimeDetailActivity times = openTimes(tap(routes, 0));
		Menu menu = new RoboMenu(times);
		times.onCreateOptionsMenu(menu);
		assertEquals("●平日", menu.getItem(0).getTitle().toString());
		assertEquals("土曜", menu.getItem(1).getTitle().toString());
		assertEquals("日曜", menu.getItem(2).getTitle().toString());
	}

	@Test
	public void unknownRouteOrUnreachablePortalShowsNoTimes() throws Exception {
		// No route has id 9, so the list and the comment stay empty.
		Intent intent = new Intent(context(), BusTimeDetailActivity.class).putExtra("SELECTED_ID", "9");
		BusTimeDetailActivity times = openTimes(intent);
		assertEquals(List.of(), rows(times, R.id.busdetail_list));
		assertEquals("", ((TextView) times.findViewById(R.id.busdetail_comment)).getText().toString());

		// Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
		// the app's connections are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("spirit.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		try {
			assertEquals(List.of(), rows(openRoutes(), R.id.buslist));
			assertEquals(List.of(), rows(openTimes(intent.putExtra("SELECTED_ID", "1")), R.id.busdetail_list));
		} finally {
			// Restored in finally so a failed assertion does not leave later tests pointed at the
			// closed port.
			System.setProperty("spirit.server", portal.url());
		}
	}

	/** Nothing is fetched while the screens are built; each list fills on the main thread once its answer is in. */
	@Test
	public void timesAreFetchedOffTheMainThread() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		// Each AsyncTask's background work is queued here instead of run, so nothing reaches the
		// portal yet.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		BusTimeActivity routes = openRoutes();
		BusTimeDetailActivity times = openTimes(
				new Intent(context(), BusTimeDetailActivity.class).putExtra("SELECTED_ID", "1"));
		Menu menu = new RoboMenu(times);
		times.onCreateOptionsMenu(menu);
		times.onOptionsItemSelected(menu.getItem(1));
		assertEquals(List.of(), portal.requests);

		queued.forEach(Runnable::run); // the fetches; their rows wait for the main looper
		// Three fetches: the routes, the weekday times, then the Saturday times.
		assertEquals(3, portal.requests.size());
		// The answers are in, but their rows are posted to the main looper, which has not run yet.
		assertEquals(List.of(), rows(routes, R.id.buslist));
		finishTasks();
		assertEquals(List.of("Shuttle", "Airport"), rows(routes, R.id.buslist));
		// Saturday, chosen last, is what the detail list ends on.
		assertEquals(List.of("9", "15 45"), rows(times, R.id.busdetail_list));
	}
}
