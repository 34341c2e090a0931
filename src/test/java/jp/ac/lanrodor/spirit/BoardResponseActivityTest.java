/*
 * Opens a board thread the way a user would, by tapping the thread row in a community screen. It
 * checks the list, the reply flow and the deletion flow against the test portal. Helpers shared
 * with SelectedUserCommunityActivityTest read rows as text, tap rows and menu items, and confirm
 * dialogs. Each hand-off is played by hand: the test starts the next activity from the recorded
 * intent and pauses the thread screen. It then delivers the result and resumes the thread screen,
 * after which the list reloads.
 */
package jp.ac.lanrodor.spirit;

import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.SVC;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.confirm;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.label;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.row;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import jp.ac.lanrodor.spirit.model.Statement;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A board thread, opened by a tap on the thread in its community. */
public class BoardResponseActivityTest extends PortalTestBase {

	@Test
	public void showsResponsesAndOpensOne() {
		BoardResponseActivity activity = start().get();
		ListView list = activity.findViewById(R.id.response_list);

		assertEquals(4, list.getAdapter().getCount()); // the thread, a header row, two responses
		assertEquals("Sato: Where shall we go this summer?", row(list, 0));
		assertEquals("Suzuki: Kyoto!", row(list, 2));
		assertEquals("Student: Nara, please", row(list, 3));
		// Row 1 is a header, and tapping it opens nothing.
		tap(list, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap(list, 2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserMessageDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the tapped response as a serialized Statement.
		assertEquals("cp-r1", ((Statement) detail.getSerializableExtra("SELECTED_STATEMENT")).getId());
	}

	@Test
	public void replyReachesTheThreadAndShowsAfterReturn() {
		ActivityController<BoardResponseActivity> controller = start();
		BoardResponseActivity activity = controller.get();
		assertEquals("Reply", label(activity, 2));
		// Menu item 2 starts the reply screen for a result, passing the path to post to.
		shadowOf(activity).clickMenuItem(2);
		ShadowActivity.IntentForResult reply = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("community/canpost/cp-thread", reply.intent.getStringExtra("SEND_URL"));
		// Paused as it would be while the reply screen is in front.
		controller.pause();

		PostActivity poster = Robolectric.buildActivity(PostActivity.class, reply.intent).setup().get();
		((EditText) poster.findViewById(R.id.content_text)).setText("Kyoto in August");
		poster.findViewById(R.id.send_btn).performClick();
		// Sending completes asynchronously, so the test waits for the reply screen to finish.
		waitFor(poster::isFinishing);
		// The reply goes to the SEND_URL path under the service root, with lang=en added as a
		// query parameter.
		assertTrue(portal.requests.contains("POST " + SVC + "community/canpost/cp-thread?lang=en"));

		// The result is delivered before resume, and the reloaded list then shows the new response
		// as row 4.
		shadowOf(activity).receiveResult(reply.intent, Activity.RESULT_OK, null);
		controller.resume();
		ListView list = activity.findViewById(R.id.response_list);
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Student: Kyoto in August", row(list, 4));
	}

	/** A deleted response leaves the thread open and reloaded (only a deleted thread closes it). */
	@Test
	public void deletedResponseReloadsTheThread() {
		ActivityController<BoardResponseActivity> controller = start();
		BoardResponseActivity activity = controller.get();
		ListView list = activity.findViewById(R.id.response_list);
		tap(list, 3);
		ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
		controller.pause();

		UserMessageDetailActivity detail = Robolectric.buildActivity(UserMessageDetailActivity.class, open.intent)
				.setup().get();
		// Menu item 1 on the detail screen deletes the response once the dialog is confirmed.
		shadowOf(detail).clickMenuItem(1);
		confirm();
		waitFor(detail::isFinishing);

		// Whatever result the detail screen set is passed back unchanged.
		shadowOf(activity).receiveResult(open.intent, shadowOf(detail).getResultCode(), null);
		controller.resume();
		// One response fewer: the thread, the header and one response.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertFalse(activity.isFinishing());
		assertEquals("Suzuki: Kyoto!", row(list, 2));
	}

	/** The thread's screen with its responses loaded. */
	private static ActivityController<BoardResponseActivity> start() {
		// Row 2 of the canpost community is the thread, and tap returns the intent it started.
		Intent thread = tap(SelectedUserCommunityActivityTest.start("canpost").get(), 2);
		ActivityController<BoardResponseActivity> controller = Robolectric
				.buildActivity(BoardResponseActivity.class, thread).setup();
		// items becomes non-null once the responses have loaded, so every test starts with the
		// list filled.
		waitFor(() -> controller.get().items != null);
		return controller;
	}
}
