/*
 * Hands the account system the binder of a new Authenticator made for each bind request.
 */
package jp.ac.lanrodor.spirit;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Authenticatorをシステムに渡すサービス
 */
public class AuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new Authenticator(this).getIBinder();
	}
}
