/*
 * Checks sign-in recovery. A legacy My List read without the FedAuth value leads to
 * BasicAuthorizeActivity, which stores an ID and a password only when both are filled. The second
 * test runs AuthorizationService by hand and sends its AUTH_ACTION broadcast. An error opens
 * AccountActivity on whichever screen is in front, and a paused My List ignores an OK; after it
 * resumes, one more OK gives exactly one legacy read.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A 401 of the legacy tasks, BasicAuthorizeActivity, and AuthorizationService's broadcast. */
public class ReauthenticationTest extends PortalTestBase {

	@Test
	public void unauthorizedLegacyTaskOpensBasicAuthorizeWhichNeedsBothFields() {
		// Removing FedAuth makes the legacy My List read go out unauthorized.
		context().getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE).edit().remove("FedAuth").commit();
		MyListGridActivity myList = myList().get();
		// An OK broadcast makes My List run its legacy refresh, which is the read counted next.
		broadcast("OK");
		waitFor(() -> legacyMyListReads() == 1);
		// The sign-in screen is started only after that read answers, so the test waits for it
		// separately.
		waitFor(() -> shadowOf(myList).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(myList).getNextStartedActivityForResult().intent;
		assertEquals(BasicAuthorizeActivity.class.getName(), intent.getComponent().getClassName());

		BasicAuthorizeActivity auth = Robolectric.buildActivity(BasicAuthorizeActivity.class, intent).setup().get();
		((EditText) auth.findViewById(R.id.uid_edit_text)).setText("s1234");
		auth.findViewById(R.id.login_button).performClick();
		// With only the ID filled, the screen shows this message, stores nothing and stays open.
		assertEquals("Enter your ID and password.", ((TextView) auth.findViewById(R.id.message_text)).getText().toString());
		SharedPreferences info = context().getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE);
		assertFalse(info.contains("UserID"));
		assertFalse(auth.isFinishing());

		((EditText) auth.findViewById(R.id.pass_edit_text)).setText("secret");
		auth.findViewById(R.id.login_button).performClick();
		assertEquals("s1234", info.getString("UserID", null));
		assertEquals("secret", info.getString("Password", null));
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		assertTrue(auth.isFinishing());
	}

	@Test
	public void serviceErrorOpensSignInOnAnyScreenAndAPausedScreenHearsNothing() throws Exception {
		addAccount();
		ActivityController<MyListGridActivity> controller = myList();
		// This only queues the service intent; the test then builds and runs the service itself.
		AuthorizationService.startADFSAuthenticationService(controller.get(), "user", "pass");
		Intent service = shadowOf((Application) context()).getNextStartedService();
		// Running the command makes the service try to sign in; idling delivers the outcome, after
		// which My List has opened AccountActivity and stopped the service.
		Robolectric.buildService(AuthorizationService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AccountActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AuthorizationService.class.getName(),
				shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());

		// Once paused, My List no longer answers broadcasts; the new TableTimeShow is the screen
		// in front.
		controller.pause();
		TableTimeShow orphan = Robolectric.buildActivity(TableTimeShow.class).setup().get();
		broadcast("Error");
		assertEquals(AccountActivity.class.getName(), shadowOf(orphan).getNextStartedActivity().getComponent().getClassName());
		// A single error starts AccountActivity only once.
		assertNull(shadowOf(orphan).getNextStartedActivity());

		// This OK arrives while My List is paused and leads to no read.
		broadcast("OK");
		controller.resume();
		broadcast("OK");
		waitFor(() -> legacyMyListReads() > 0);
		// The extra half second gives a second read time to show up, so the count of 1 is
		// meaningful.
		Thread.sleep(500);
		assertEquals(1, legacyMyListReads());
	}

	/** Reads of mylist by refreshListData, which adds lang. */
	private static long legacyMyListReads() {
		// copyOf takes a snapshot, so network threads adding requests do not disturb the stream;
		// the lang query picks out only the legacy reads.
		return List.copyOf(portal.requests).stream().filter(r -> r.matches("GET .*/mylist\\?lang=(ja|en)")).count();
	}

	/** My List in the foreground of its tab host. */
	private static ActivityController<MyListGridActivity> myList() {
		ActivityController<MyListGridActivity> controller = Robolectric.buildActivity(MyListGridActivity.class);
		shadowOf(controller.get()).setParent(Robolectric.buildActivity(Activity.class).setup().get());
		return controller.setup();
	}

	/** What AuthorizationService sends when it is done. */
	private static void broadcast(String status) {
		context().sendBroadcast(new Intent(AuthorizationService.AUTH_ACTION).putExtra("Status", status));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
