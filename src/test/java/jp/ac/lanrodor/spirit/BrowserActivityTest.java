/*
 * Starts BrowserActivity under Robolectric with a URL extra, after a signed-in launcher, and
 * checks what the user sees: the loaded page and sign-in cookie, back-key and menu navigation
 * through WebView history, leaving, and refusal of an empty or null URL. History is built by
 * pushing entries onto the ShadowWebView, so back, forward and reload act on that list rather than
 * on real page loads.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser, started as LinkActivity starts it. */
public class BrowserActivityTest extends PortalTestBase {
	private static final String PAGE = "https://syllabus.example.com/";
	private static final String NEXT = "https://syllabus.example.com/next";

	/** The launcher runs first in the app's process (it also creates the CookieSyncManager). */
	private static BrowserActivity open(String url) {
		// The account is added before either activity is built, so both start signed in.
		addAccount();
		Robolectric.setupActivity(SpiritActivity.class);
		return Robolectric.buildActivity(BrowserActivity.class,
				new Intent(context(), BrowserActivity.class).putExtra("URL", url)).setup().get();
	}

	private static void back(BrowserActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadsWithCookiesMenuAndBackKeyWalkHistory() {
		BrowserActivity activity = open(PAGE);
		// The content view is the WebView itself; the cast fails if the layout ever wraps it.
		WebView web = (WebView) shadowOf(activity).getContentView();
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("FedAuth=signed-in"));

		// the user follows a link on the page
		shadow.pushEntryToHistory(PAGE);
		// History is now PAGE then NEXT with NEXT current, so one back key moves to PAGE instead
		// of finishing.
		shadow.pushEntryToHistory(NEXT);
		back(activity);
		assertEquals(PAGE, web.getUrl());
		assertFalse(activity.isFinishing());

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// Index 2 is forward, enabled here because going back left NEXT ahead of PAGE.
		assertTrue(menu.getItem(2).isEnabled());
		((RoboMenuItem) menu.getItem(2)).click();
		assertEquals(NEXT, web.getUrl());
		((RoboMenuItem) menu.getItem(1)).click();
		assertEquals(1, shadow.getReloadInvocations());
		((RoboMenuItem) menu.getItem(3)).click();
		// Index 3 hands the current URL, now NEXT, to another app with ACTION_VIEW.
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(NEXT, outside.getDataString());
		activity.onPrepareOptionsMenu(menu);
		// At NEXT, the last entry, forward is disabled once the menu is prepared again.
		assertFalse(menu.getItem(2).isEnabled());

		// The first back steps from NEXT to PAGE; the second has no history left and finishes the
		// activity.
		back(activity);
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuBackLeaves() {
		BrowserActivity activity = open(PAGE);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Back", menu.getItem(0).getTitle().toString());
		((RoboMenuItem) menu.getItem(0)).click();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyUrlIsRefused() {
		// an extra that crossed a process boundary is a new String, not the "" literal
		assertThrows(UnsupportedOperationException.class, () -> open(new String("")));
		assertThrows(UnsupportedOperationException.class, () -> open(null));
	}
}
