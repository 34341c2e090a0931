/*
 * Drives MyFcmListenerService directly, without Firebase, to check how it handles push messages
 * and new tokens. Each message replaces the one notification rather than adding another, and
 * tapping that notification opens SpiritActivity. Each token is stored in the SpiritActivity
 * preferences. Once an account exists, the token is also posted to the stub portal, and the stored
 * copy is then removed.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages and token refreshes, as Firebase hands them to the service. */
public class MyFcmListenerServiceTest extends PortalTestBase {

	@Test
	public void messageTitleBecomesOneNotificationThatOpensTheLauncher() {
		MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
		service.onMessageReceived(new RemoteMessage("Class 3 is canceled"));
		service.onMessageReceived(new RemoteMessage("Room changed"));

		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
		// Two messages give one notification: the second replaces the first, so the text checked
		// below is the later message.
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification(0);
		assertEquals("SPIRIT Mobile", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Room changed", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The content intent must start an activity, not a broadcast or a service, and the next
		// lines check that it targets SpiritActivity.
		assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SpiritActivity.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void newTokenIsStoredAndPostedOnlyWhenSignedInThenCleared() {
		MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
		SharedPreferences prefs = context().getSharedPreferences("SpiritActivity", Context.MODE_PRIVATE);

		service.onNewToken("token-signed-out");
		assertEquals("token-signed-out", prefs.getString("registration_id", null));
		// The version is read with 0 as its default, so this passes only if the service stored the
		// value 1.
		assertEquals(1, prefs.getInt("application_version", 0));

		addAccount();
		service.onNewToken("token-signed-in");
		assertEquals("token-signed-in", prefs.getString("registration_id", null));
		// The signed-in post runs off the main thread; the test takes the removal of
		// registration_id as the sign that the post has finished, and only then asks the portal.
		waitFor(() -> !prefs.contains("registration_id"));
		// Only the signed-in token reached the portal; the signed-out one was stored but never
		// posted.
		assertEquals(Arrays.asList("token-signed-in"), portal.devices());
	}
}
