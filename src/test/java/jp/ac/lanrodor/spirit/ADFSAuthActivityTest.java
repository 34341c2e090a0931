/*
 * Drives the sign-in activity under Robolectric by calling its WebViewClient callbacks directly
 * with the page URLs a sign-in would visit. The sign-in form is served as local files that the
 * activity fetches itself. A shadow WebView records the form post instead of sending it, so tests
 * can check the action URL, the encoded fields and the thread that posted. The tests cover three
 * cases: a stored account posted to the form, no stored account sending the user to the account
 * screen, and an error label asking for the account again.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The ADFS form sign-in in a WebView, whose page loads the test plays. */
@Config(shadows = ADFSAuthActivityTest.PostingWebView.class)
public class ADFSAuthActivityTest extends PortalTestBase {
	/**
	 * %s is filled by page() with extra markup placed before the form, such as an error label. The
	 * ctx value contains a space so the test can check that form encoding turns it into a plus
	 * sign.
	 */
	private static final String FORM = "<html><body>%s<form id=\"login\" action=\"/adfs/ls/?wa=wsignin1.0\">"
			+ "<input name=\"username\" value=\"\"/><input name=\"password\" type=\"password\"/>"
			+ "<input name=\"AuthMethod\" value=\"FormsAuthentication\"/><input name=\"ctx\" value=\"a b\"/>"
			+ "</form></body></html>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String target;
	private String loginPage;
	private ActivityController<ADFSAuthActivity> controller;
	private ADFSAuthActivity activity;
	private WebView webView;
	private WebViewClient client;

	/** Stands in for the device WebView's post: records what it is asked to post. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static because Robolectric creates the shadow. pages() clears url before each test, and
		 * body and thread are read only after url is set.
		 */
		static String url;
		static String body;
		static Thread thread;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			PostingWebView.url = url;
			body = new String(postData);
			thread = Thread.currentThread();
		}
	}

	@Before
	public void pages() throws Exception {
		PostingWebView.url = null;
		// The URL the activity loads first; a page start at it after the post ends the sign-in.
		target = AsyncDownloadActivity.getServerUrl() + "mylist";
		loginPage = page("login.html", "");
	}

	@Test
	public void postsTheAccountToTheFormActionAndReturnsOkBackAtTheTarget() {
		addAccount();
		start(loginPage);
		// The activity loads the target first, not the login URL it was given.
		assertEquals(target, shadowOf(webView).getLastLoadedUrl());
		client.onPageStarted(webView, target, null);
		client.onPageStarted(webView, loginPage, null);
		client.onPageFinished(webView, loginPage);
		assertNull(PostingWebView.url); // the page is read off the main thread
		// Polls until the background read of the page has led to the post.
		waitFor(() -> PostingWebView.url != null);
		// The post must come back to the main thread, where WebView calls belong.
		assertEquals(Looper.getMainLooper().getThread(), PostingWebView.thread);
		assertEquals("https://upki-idp.lanrodor.ac.jp/adfs/ls/?wa=wsignin1.0", PostingWebView.url);
		// Four fields in any order. The stored user name and password fill the empty inputs, and
		// the other inputs keep their values, form-encoded.
		List<String> fields = Arrays.asList(PostingWebView.body.split("&"));
		assertEquals(4, fields.size());
		assertTrue(fields.containsAll(List.of("username=user", "password=pass", "AuthMethod=FormsAuthentication", "ctx=a+b")));

		client.onPageStarted(webView, target, null);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		assertTrue(context().getSharedPreferences("TAB_RELOAD", Context.MODE_PRIVATE).getBoolean("RELOAD_FLAG", false));

		// Reuses this test to check a null login URL: the activity shows the error toast and loads
		// no page.
		start(null);
		assertEquals("ADFS Authorization URL is null", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void noAccountSignsInThroughTheAccountScreenAndReturnsOkAtTheTarget() {
		start(loginPage);
		client.onPageStarted(webView, target, null);
		client.onPageFinished(webView, loginPage);
		assertAccountScreenOpens();
		// Contrast with the restart at the end of this test: there the account screen was not
		// opened, and the activity finishes.
		controller.pause().stop().restart(); // back from the account screen
		assertFalse(activity.isFinishing());
		// the account screen signed in and stored its placeholder account
		AccountManager.get(context()).addAccountExplicitly(new Account("tmpusername", "jp.ac.lanrodor.spirit"), "tmppass", null);
		// With an account now stored, the OK result makes the activity load the target again. That
		// start then finishes with OK and no form post.
		shadowOf(activity).receiveResult(new Intent(activity, AccountActivity.class), Activity.RESULT_OK, null);
		assertEquals(target, shadowOf(webView).getLastLoadedUrl());
		client.onPageStarted(webView, target, null);
		assertNull(PostingWebView.url);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		start(loginPage);
		controller.pause().stop().restart(); // back from elsewhere
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anErrorLabelAsksForTheAccountAgain() throws Exception {
		addAccount();
		start(loginPage);
		client.onPageStarted(webView, target, null);
		// The rejected page is a second local file whose form is preceded by the error label.
		client.onPageFinished(webView, page("rejected.html", "<label id=\"errorText\">Incorrect user ID or password.</label>"));
		assertAccountScreenOpens();
		assertNull(PostingWebView.url);
	}

	private void assertAccountScreenOpens() {
		// Waited for because the page is read off the main thread before the account screen is
		// started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(AccountActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	private void start(String url) {
		// TargetURL is where sign-in ends and URL is the sign-in page to load. A null URL is
		// passed through as a null extra.
		Intent intent = new Intent(context(), ADFSAuthActivity.class).putExtra("TargetURL", target).putExtra("URL", url);
		// setup() runs create, start and resume, so the WebView and its client exist on return.
		controller = Robolectric.buildActivity(ADFSAuthActivity.class, intent).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webview);
		client = shadowOf(webView).getWebViewClient();
	}

	/** A sign-in page on this machine, read by the activity's own fetch. */
	private String page(String name, String extra) throws Exception {
		// TemporaryFolder.newFile fails if the name already exists in this test's folder, so each
		// page in a test needs its own name.
		File file = folder.newFile(name);
		Files.writeString(file.toPath(), String.format(FORM, extra));
		// A file: URI, so the activity's fetch reads the page without a server.
		return file.toURI().toString();
	}
}
