/*
 * Creates the cookie sync manager, then the tabs, and only after that checks sign-in. The tabs are
 * therefore built even when the sign-in screen opens on top of them.
 */
package jp.ac.lanrodor.spirit;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;
import android.widget.TabHost;

import jp.ac.lanrodor.spirit.util.SpiritUtility;

/**
 * 起動画面。マイリスト、コミュニティ、リンクのタブを持つ。
 * アカウントがなければサインイン画面を開き、あれば保存されたプッシュ通知の登録IDを送る。
 */
public class SpiritActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 保存されたCookieを読む画面より先に作っておく
		CookieSyncManager.createInstance(this);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "mylist", R.string.MyList, MyListGridActivity.class);
		addTab(tabHost, "community", R.string.Community, TabActivityGroup.class);
		addTab(tabHost, "link", R.string.Link, LinkActivity.class);

		if (!SpiritUtility.IsSignedIn(this)) {
			// Request code 0. Registration is skipped on this path, so a stored token is sent only
			// on a later start that finds an account.
			startActivityForResult(new Intent(this, AccountActivity.class), 0);
			return;
		}
		// MyFcmListenerServiceが保存した登録ID
		String token = getSharedPreferences(SpiritActivity.class.getSimpleName(), MODE_PRIVATE)
				.getString("registration_id", null);
		if (token != null) {
			SpiritUtility.RegisterInBackground(token, this);
		}
	}

	private void addTab(TabHost tabHost, String tag, int label, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(getString(label))
				.setContent(new Intent(this, activity)));
	}
}
