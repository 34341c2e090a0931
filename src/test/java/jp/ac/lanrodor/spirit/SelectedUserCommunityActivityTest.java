package jp.ac.lanrodor.spirit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Statement;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user community, started as MyListGridActivity starts it. */
public class SelectedUserCommunityActivityTest extends PortalTestBase {

	@Test
	public void showsStatementsAndOpensThreadsMessagesAndPages() {
		SelectedUserCommunityActivity activity = start("canpost").get();
		ListView list = activity.findViewById(R.id.statement_list);

		assertEquals("Circle", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Student: Our photo from the camp", row(list, 1));
		// drawn on the header row that the list hands back for reuse
		assertEquals("2", text(list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list), R.id.itemCountLabel));
		assertEquals(9, list.getAdapter().getCount()); // header, 7 statements, footer

		assertEquals(BoardResponseActivity.class.getName(), tap(activity, 2).getComponent().getClassName());
		Intent message = tap(activity, 4);
		assertEquals(UserMessageDetailActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("cp-m1", ((Statement) message.getSerializableExtra("SELECTED_STATEMENT")).getId());
		assertEquals("canpost", ((Community) message.getSerializableExtra("SELECTED_COMMUNITY")).getId());

		// the header row fetches the first page, the footer appends the next one
		tap(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertTrue(portal.requests.contains("GET " + SVC + "community/canpost?startIndex=1&count=5"));
		// laid out as on a screen: the footer's fetch reads the first row's position
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		tap(list, 6);
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertTrue(portal.requests.contains("GET " + SVC + "community/canpost?startIndex=6&count=5"));
		assertEquals("Student: Our photo from the camp", row(list, 1));
		assertEquals("Ito: Message 2", row(list, 5));
		assertEquals("Ito: Message 3", row(list, 6));
	}

	@Test
	public void postReachesTheCommunityAndShowsAfterReturn() {
		ActivityController<SelectedUserCommunityActivity> controller = start("canpost");
		SelectedUserCommunityActivity activity = controller.get();
		assertTrue(shadowOf(activity).clickMenuItem(3));
		Intent post = shadowOf(activity).getNextStartedActivity();
		assertEquals("community/canpost", post.getStringExtra("SEND_URL"));
		controller.pause();

		PostActivity poster = Robolectric.buildActivity(PostActivity.class, post).setup().get();
		((EditText) poster.findViewById(R.id.content_text)).setText("See you at the station");
		poster.findViewById(R.id.send_btn).performClick();
		waitFor(poster::isFinishing);

		controller.resume();
		ListView list = activity.findViewById(R.id.statement_list);
		waitFor(() -> row(list, 1).equals("Student: See you at the station"));
	}

	/** The membership states and their menu: each action, then communityinfo's answer sets the next state. */
	@Test
	public void membershipMenuFollowsTheState() {
		// open: Join posts at once and makes a member
		SelectedUserCommunityActivity open = start("open").get();
		assertEquals("Join", label(open, 2));
		assertTrue(menu(open).findItem(3) != null);
		shadowOf(open).clickMenuItem(2);
		waitFor(() -> "Leave".equals(label(open, 2)));
		assertTrue(portal.requests.contains("POST " + SVC + "mylist/open?lang=en"));

		// permit: Request asks first, then waits
		SelectedUserCommunityActivity permit = start("permit").get();
		assertEquals("Request to join", label(permit, 2));
		shadowOf(permit).clickMenuItem(2);
		confirm();
		waitFor(() -> "Cancel request".equals(label(permit, 2)));

		// waiting: Cancel request deletes without asking
		SelectedUserCommunityActivity waiting = start("waiting").get();
		assertEquals("Cancel request", label(waiting, 2));
		shadowOf(waiting).clickMenuItem(2);
		waitFor(() -> "Request to join".equals(label(waiting, 2)));
		assertTrue(portal.requests.contains("DELETE " + SVC + "mylist/waiting?lang=en"));

		// member of a read-only community: no Post; Leave asks first
		SelectedUserCommunityActivity member = start("member").get();
		assertEquals("Leave", label(member, 2));
		assertNull(menu(member).findItem(3));
		shadowOf(member).clickMenuItem(2);
		confirm();
		waitFor(() -> "Join".equals(label(member, 2)));
		assertTrue(portal.requests.contains("GET " + SVC + "communityinfo/member"));
	}

	static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static String label(Activity activity, int id) {
		return menu(activity).findItem(id).getTitle().toString();
	}

	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	// ---- shared with the board, message detail, posting and join request tests ----

	static final String SVC = "/_vti_bin/Vc5.Community.WCFService/Service.svc/";

	/** The stub's list at path, read as the app reads it, without the trailing version element. */
	static JSONArray read(String path) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(portal.url() + SVC + path).openConnection();
			c.setRequestProperty("Cookie", "FedAuth=signed-in");
			try (InputStream in = c.getInputStream()) {
				JSONArray array = new JSONArray(new String(in.readAllBytes(), UTF_8));
				array.remove(array.length() - 1);
				return array;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The intent MyListGridActivity puts for a tapped community. */
	static Intent selected(Class<?> screen, String id) throws RuntimeException {
		try {
			Community c = new Community(read("communityinfo/" + id).getJSONObject(0));
			return new Intent(context(), screen).putExtra("RELOAD_FLAG", true).putExtra("SELECTED", c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The community's screen with its statements loaded. */
	static ActivityController<SelectedUserCommunityActivity> start(String id) {
		ActivityController<SelectedUserCommunityActivity> controller = Robolectric
				.buildActivity(SelectedUserCommunityActivity.class, selected(SelectedUserCommunityActivity.class, id))
				.setup();
		waitFor(() -> controller.get().items != null);
		return controller;
	}

	/** The intent a tap on a list row starts. */
	static Intent tap(Activity activity, int position) {
		tap((ListView) activity.findViewById(R.id.statement_list), position);
		return shadowOf(activity).getNextStartedActivity();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** "author: message" of a list row. */
	static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return text(v, R.id.author_text) + ": " + text(v, R.id.statement_text);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
