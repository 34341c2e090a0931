/*
 * Account authenticator for this app's account type, where only addAccount does any work.
 * addAccount refuses when an account of the requested type already exists and otherwise registers
 * one with a fixed name and password. Every other callback returns null, so token, credential and
 * feature requests yield no result.
 */
package jp.ac.lanrodor.spirit;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * 認証処理
 */
public class Authenticator extends AbstractAccountAuthenticator {
	/**
	 * Kept so addAccount can obtain an AccountManager for the same context the authenticator was
	 * built with.
	 */
	private Context mContext = null;

	public Authenticator( Context context ) {
		super( context );
		mContext = context;
	}
	// アカウントを追加する。
	@Override
	public Bundle addAccount(
			AccountAuthenticatorResponse response,
			String accountType,
			String authTokenType,
			String[] requiredFeatures,
			Bundle options
			) throws NetworkErrorException {
		Bundle result = new Bundle();
		AccountManager am = AccountManager.get( mContext );
		// 既にアカウントが追加されているか確認
		Account[] accounts = am.getAccountsByType(accountType);
		// Any existing account of the type blocks a second one: the bundle carries error code -1
		// and a message instead of account keys.
		if( accounts != null && accounts.length > 0) {
			result.putInt(AccountManager.KEY_ERROR_CODE, -1);
			result.putString(AccountManager.KEY_ERROR_MESSAGE,"もうあるよ" );
			return result;
		}
		// アカウントの追加
		final Account createdAccount = new Account("Sample", accountType);
		// The name and password are constants, so every account this method creates is identical;
		// the returned bundle reports that same name and the requested type.
		am.addAccountExplicitly(createdAccount, "Password", null);
		// 追加したアカウントをResultとして入れる。
		result.putString(AccountManager.KEY_ACCOUNT_NAME, "Sample");
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		return result;
	}

	@Override
	public Bundle getAuthToken(
			AccountAuthenticatorResponse response,
			Account account,
			String authTokenType,
			Bundle loginOptions
			) throws NetworkErrorException {
		// getAuthToken and the callbacks below all return null, so this authenticator supplies no
		// tokens, labels, property screens or credential checks.
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle editProperties(
			AccountAuthenticatorResponse response,
			String accountType
			) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(
			AccountAuthenticatorResponse response,
			Account account,
			Bundle options
			) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(
			AccountAuthenticatorResponse response,
			Account account,
			String[] features
			) throws NetworkErrorException {
		return null;

		}

	@Override
	public Bundle updateCredentials(
			AccountAuthenticatorResponse response,
			Account account,
			String authTokenType,
			Bundle options
			) throws NetworkErrorException {
		return null;
	}	
}
