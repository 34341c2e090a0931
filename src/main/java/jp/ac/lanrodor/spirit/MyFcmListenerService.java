/*
 * Receives Firebase Cloud Messaging callbacks for the app. An incoming message's notification
 * title becomes the body text of a local notification that opens SpiritActivity when tapped. A
 * refreshed token is first saved, together with the current application version, in the
 * SpiritActivity-named preferences. Only after that is it sent to the server, and only when the
 * user is signed in.
 */
package jp.ac.lanrodor.spirit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.ac.lanrodor.spirit.util.SpiritUtility;

public class MyFcmListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Only the title of the notification payload is used; its body and any data payload are
		// ignored.
		String message = remoteMessage.getNotification().getTitle();

		sendNotification(message);
	}

	@Override
	public void onNewToken(String token) {
		// The token is saved before the sign-in check, so it is kept even while the user is signed
		// out.
		storeRegistrationIdAndApplicationVersion(token);

		if (SpiritUtility.IsSignedIn(this)) {
			SpiritUtility.RegisterInBackground(token, this);
		}
	}

	private void sendNotification(String message) {
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String title = "SPIRIT Mobile";

		Intent mainIntent = new Intent();
		mainIntent.addCategory("android.intent.category.LAUNCHER");
		mainIntent.setComponent(new ComponentName(getPackageName(), SpiritActivity.class.getName()));
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent mainPendingIntent =
				PendingIntent.getActivity(this, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.notify)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(mainPendingIntent)
				.setAutoCancel(true);

		// The id is fixed at 0, so each new message replaces the previous notification instead of
		// stacking beside it.
		mNotifyManager.notify(0, mBuilder.build());
	}

	private void storeRegistrationIdAndApplicationVersion(String registrationId) {
		SharedPreferences preferences = getSharedPreferences(SpiritActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("registration_id", registrationId);
		editor.putInt("application_version", SpiritUtility.getApplicationVersion(getApplicationContext()));
		editor.commit();
	}
}
