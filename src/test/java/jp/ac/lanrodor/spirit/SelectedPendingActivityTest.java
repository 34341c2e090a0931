/*
 * Tests join requests, whether they sit in the pending community or appear as a request statement
 * inside an ordinary user community. A list tap must open PendingMessageDetailActivity, where menu
 * item 1 approves and item 2 rejects. Approving finishes with RESULT_OK, adds a member in the stub
 * portal and empties the pending list. Rejecting sends a DELETE on the member path. When the
 * statement has no user id, neither item sends anything. Intents, row text and stub reads come
 * from helpers shared with SelectedUserCommunityActivityTest.
 */
package jp.ac.lanrodor.spirit;

import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.SVC;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.label;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.read;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.row;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.selected;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.start;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.tap;
import static jp.ac.lanrodor.spirit.UserMessageDetailActivityTest.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import jp.ac.lanrodor.spirit.model.Statement;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Join requests, in the pending community or as a request statement in any community. */
public class SelectedPendingActivityTest extends PortalTestBase {

	@Test
	public void approvingARequestMakesAMember() {
		SelectedPendingActivity activity = Robolectric
				.buildActivity(SelectedPendingActivity.class, selected(SelectedPendingActivity.class, "pending")).setup()
				.get();
		// The statements load asynchronously, so the row cannot be read until items is set.
		// Position 0 is the header row, which puts the first statement at position 1.
		waitFor(() -> activity.items != null);
		assertEquals("Yamada: Request to join Circle", row((ListView) activity.findViewById(R.id.statement_list), 1));

		// open first checks that the tap targeted the pending detail screen and only then builds
		// it.
		PendingMessageDetailActivity detail = open(tap(activity, 1));
		ViewGroup base = detail.findViewById(R.id.detailBase);
		assertEquals("Applicant Yamada", line(base, 0));
		assertEquals("Request to join Circle", line(base, 2));
		assertEquals("Approve", label(detail, 1));
		// Menu id 1 is Approve; the test relies on the detail finishing itself once the approval
		// is done.
		shadowOf(detail).clickMenuItem(1);
		waitFor(detail::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// The stub keeps one member entry, keyed by community id and the applicant's user id.
		assertEquals(List.of("pending/u-yamada"), portal.members());
		// read drops the trailing version element, so zero left means the approved request
		// statement is gone.
		assertEquals(0, read("community/pending").length());
	}

	@Test
	public void requestInAUserCommunityOpensTheDetailAndRejectRemovesIt() {
		// A request statement in a user community still routes to the pending detail, not the
		// message detail.
		PendingMessageDetailActivity detail = open(tap(start("canpost").get(), 3)); // cp-request
		assertEquals("Reject", label(detail, 2));
		shadowOf(detail).clickMenuItem(2);
		waitFor(detail::isFinishing);

		// Reject is a DELETE on member/<community>/<user> carrying the lang=en query.
		assertTrue(portal.requests.contains("DELETE " + SVC + "member/canpost/u-tanaka?lang=en"));
		assertTrue(portal.members().isEmpty());
		assertFalse(read("community/canpost").toString().contains("cp-request"));
	}

	@Test
	public void requestWithoutUserIdSendsNothing() throws Exception {
		Intent intent = tap(start("canpost").get(), 3);
		// read starts at the first statement, so array index 2 is list position 3, the same
		// statement the tap opened.
		JSONObject json = read("community/canpost").getJSONObject(2);
		json.getJSONArray("Properties").remove(1); // UserId
		// The edited statement replaces the tapped one, so the detail starts without a user id.
		intent.putExtra("SELECTED_STATEMENT", new Statement(json));
		PendingMessageDetailActivity detail = open(intent);
		// Both Approve and Reject are clicked; neither may finish the screen or reach a member/
		// path.
		shadowOf(detail).clickMenuItem(1);
		shadowOf(detail).clickMenuItem(2);
		waitFor(() -> true);
		assertFalse(detail.isFinishing());
		assertTrue(portal.requests.stream().noneMatch(r -> r.contains("member/")));
	}

	private static PendingMessageDetailActivity open(Intent intent) {
		// Fails here if the tap started a different screen, rather than building the wrong
		// activity.
		assertEquals(PendingMessageDetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PendingMessageDetailActivity.class, intent).setup().get();
	}
}
