/*
 * Checks the sign-in screen as the launcher opens it. It loads the list page with the stored
 * cookies placed in the WebView's cookie manager. It copies each finished page's cookies back into
 * the AUTHORIZE_INFO preferences as value;domain. It adds the account and finishes with OK only
 * when the list page finishes. Other tests cover the browser menu and back key, how stored
 * value;domain strings are read back into cookies, and the authenticator's limit of one account.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import jp.ac.lanrodor.spirit.util.SpiritNetworkUtility;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Sign-in in a WebView, opened by SpiritActivity when there is no account. */
public class AccountActivityTest extends PortalTestBase {
	/**
	 * An identity-provider page whose host matches the domain stored with MSISAuth, so that cookie
	 * is set for it.
	 */
	private static final String IDP_PAGE = "https://idp.campus.example/adfs/ls/";

	private static String listPage() {
		return AsyncDownloadActivity.getServerUrl() + "mylist";
	}

	private static SharedPreferences stored() {
		return context().getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE);
	}

	/** Sign-in as the launcher opens it. */
	private static AccountActivity startFromLauncher() {
		// No account is stored, so the launcher opens the sign-in screen for a result, and that
		// intent is reused here.
		SpiritActivity launcher = Robolectric.setupActivity(SpiritActivity.class);
		Intent signIn = shadowOf(launcher).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(AccountActivity.class, signIn).setup().get();
	}

	private static WebView webView(Activity activity) {
		// Found as the first child of the content view rather than by id.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void loadsListPageWithSavedCookiesStoresPageCookiesAndAddsAccountThere() {
		// Stored as value;domain; the screen puts it into the cookie manager for that domain.
		stored().edit().putString("MSISAuth", "idp-1;idp.campus.example").commit();
		AccountActivity activity = startFromLauncher();
		WebView web = webView(activity);
		assertEquals(listPage(), shadowOf(web).getLastLoadedUrl());
		CookieManager cookies = CookieManager.getInstance();
		assertEquals("FedAuth=signed-in", cookies.getCookie(listPage()));
		assertEquals("MSISAuth=idp-1", cookies.getCookie(IDP_PAGE));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page with no cookies changes nothing in the store.
		client.onPageFinished(web, "http://nothing.example/"); // a page without cookies
		assertEquals(2, stored().getAll().size());
		cookies.setCookie(IDP_PAGE, "MSISAuth=idp-2");
		// A finished page's cookie replaces the stored value and keeps the domain taken from the
		// URL's host.
		client.onPageFinished(web, IDP_PAGE);
		assertEquals("idp-2;idp.campus.example", stored().getString("MSISAuth", null));
		assertFalse(activity.isFinishing());
		// Pages other than the list page neither finish the screen nor add the account.
		assertEquals(0, AccountManager.get(context()).getAccountsByType("jp.ac.lanrodor.spirit").length);

		cookies.setCookie(listPage(), "FedAuth=renewed");
		client.onPageFinished(web, listPage());
		// The domain is the list page's host, here the local test server.
		assertEquals("renewed;127.0.0.1", stored().getString("FedAuth", null));
		assertEquals(1, AccountManager.get(context()).getAccountsByType("jp.ac.lanrodor.spirit").length);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void menuAndBackKeyDriveTheBrowser() {
		AccountActivity activity = startFromLauncher();
		WebView web = webView(activity);
		// History is the list page, then the identity-provider page, which is current.
		shadowOf(web).pushEntryToHistory(listPage());
		shadowOf(web).pushEntryToHistory(IDP_PAGE);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Back", String.valueOf(menu.getItem(0).getTitle()));

		// With history present, back goes back in the WebView and the key is consumed.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(listPage(), web.getUrl());
		// Preparing the menu again updates Forward's enabled state after the back step.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(2).isEnabled());
		((RoboMenuItem) menu.getItem(2)).click(); // Forward
		assertEquals(IDP_PAGE, web.getUrl());
		((RoboMenuItem) menu.getItem(1)).click(); // Refresh
		assertEquals(1, shadowOf(web).getReloadInvocations());
		((RoboMenuItem) menu.getItem(3)).click(); // Open in browser
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(IDP_PAGE, outside.getDataString());
		web.loadUrl(IDP_PAGE);
		((RoboMenuItem) menu.getItem(0)).click(); // Back: the list page again
		assertEquals(listPage(), shadowOf(web).getLastLoadedUrl());

		// The first back key is still taken by the WebView. The second, with no history left,
		// finishes the screen as cancelled.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void storedCookiesAreValueAndDomainWithIdpUnderAdfs() {
		// Entries without a semicolon are skipped, and text after a second semicolon is ignored.
		// MSISAuth gets the path /adfs, while the others get /.
		stored().edit().clear().putString("FedAuth", "fed;127.0.0.1").putString("MSISAuth", "ms;idp.campus.example")
				.putString("Broken", "no-domain").putString("Extra", "ex;host.example;ignored").commit();
		BasicCookieStore store = new BasicCookieStore();
		SpiritNetworkUtility.loadADFSCookies(context(), store);

		// Keyed by name, so the check does not depend on the store's order.
		Map<String, Cookie> byName = new HashMap<>();
		for (Cookie cookie : store.getCookies()) {
			byName.put(cookie.getName(), cookie);
		}
		assertEquals(3, byName.size());
		assertCookie(byName.get("FedAuth"), "fed", "127.0.0.1", "/");
		assertCookie(byName.get("MSISAuth"), "ms", "idp.campus.example", "/adfs");
		assertCookie(byName.get("Extra"), "ex", "host.example", "/");
		assertNull(byName.get("Broken"));
	}

	private static void assertCookie(Cookie cookie, String value, String domain, String path) {
		assertEquals(value, cookie.getValue());
		assertEquals(domain, cookie.getDomain());
		assertEquals(path, cookie.getPath());
	}

	@Test
	public void authenticatorAllowsOneAccountPerType() throws Exception {
		// Built directly rather than through the service, so addAccount is called as the account
		// system would call it.
		Authenticator authenticator = new Authenticator(context());
		Bundle first = authenticator.addAccount(null, "jp.ac.lanrodor.spirit", null, null, null);
		assertEquals("Sample", first.getString(AccountManager.KEY_ACCOUNT_NAME));
		Bundle second = authenticator.addAccount(null, "jp.ac.lanrodor.spirit", null, null, null);
		// A second add for a type that already has an account reports error code -1 and adds
		// nothing.
		assertEquals(-1, second.getInt(AccountManager.KEY_ERROR_CODE));
		assertNull(second.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(1, AccountManager.get(context()).getAccountsByType("jp.ac.lanrodor.spirit").length);
	}
}
