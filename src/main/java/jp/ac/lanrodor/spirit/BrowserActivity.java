/*
 * In-app web viewer for the URL passed in the URL extra. onCreate sets up a WebView with
 * JavaScript, zoom, wide viewport and app cache. It wires callbacks for the progress spinner and
 * the title, then copies the cookies from SpiritNetworkUtility.loadADFSCookies into the platform
 * CookieManager. Only after that does it load the page. The options menu offers close, reload,
 * forward and open in an external browser, and the back key walks the WebView history before
 * closing.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.ac.lanrodor.spirit.util.SpiritNetworkUtility;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class BrowserActivity extends Activity
{
	/**
	 * Intent extra key for the page to open; a null or empty value makes onCreate throw.
	 */
	public static final String ARG_URL = "URL";

	private WebView mInternalBrowser;
	/**
	 * Created in onCreateOptionsMenu and enabled in onPrepareOptionsMenu only while the WebView
	 * has forward history.
	 */
	MenuItem mGoForwardMenuItem;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// requestFeature must come before setContentView. It enables the indeterminate spinner
		// that the WebViewClient toggles.
		getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The title stays blank until onReceivedTitle supplies the page title.
		setTitle("");

		String url = getIntent().getStringExtra(ARG_URL);
		if ("".equals(url) || url == null)
		{
			throw new UnsupportedOperationException("WebページへのURLが空のまま起動されました。");
		}
		mInternalBrowser = new WebView(this);
		mInternalBrowser.getSettings().setJavaScriptEnabled(true);
		setWebViewClient(mInternalBrowser);
		setWebPageTitleToApplicationTitle(mInternalBrowser);
		mInternalBrowser.getSettings().setBuiltInZoomControls(true);
		adjustWebPageForScreenSize(mInternalBrowser);
		mInternalBrowser.getSettings().setAppCacheEnabled(true);
		// Cookies are installed before loadUrl so the first request already sends them.
		loadADFSCookies();
		setContentView(mInternalBrowser);

		mInternalBrowser.loadUrl(url);
	}
	private void setWebViewClient(WebView webview) {
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				BrowserActivity.this.setProgressBarIndeterminateVisibility(false);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				BrowserActivity.this.setProgressBarIndeterminateVisibility(true);
			}
		});
	}

	private void setWebPageTitleToApplicationTitle(WebView webview)
	{
		webview.setWebChromeClient(new WebChromeClient()
				{
					@Override
					public void onReceivedTitle(WebView view, String title) {
						BrowserActivity.this.setTitle(title);
					}
				});
	}

	@SuppressWarnings("deprecation")
	private void adjustWebPageForScreenSize(WebView webview)
	{
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
	}

	/**
	 * Moves the stored cookies from an Apache cookie store into the WebView's CookieManager after
	 * expired entries are dropped. MSISAuth is written with path=/adfs, HttpOnly and Secure; every
	 * other cookie gets only name=value. Each cookie's domain is used as the URL argument to
	 * setCookie, and a sync runs after each cookie.
	 */
	private void loadADFSCookies() {
		CookieStore store = new BasicCookieStore();
		SpiritNetworkUtility.loadADFSCookies(this, store);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeExpiredCookie();

		for (Cookie cookie : store.getCookies()) {
			SpiritLog.v("cookie: %s, %s = %s", cookie.getDomain(), cookie.getName(), cookie.getValue());
			if (cookie.getName().equals("MSISAuth")) {
				cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue() + "; path=/adfs; HttpOnly; Secure");
				SpiritLog.v("cookie: MSISAuth!!!");
			} else {
				cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
			}
			CookieSyncManager.getInstance().sync();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Checked every time the menu opens, because forward history changes while browsing.
		mGoForwardMenuItem.setEnabled(mInternalBrowser.canGoForward());
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Menu Back closes the screen instead of going back in history; the hardware back key in
		// onKeyDown handles history.
		menu.add(R.string.browser_back).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				BrowserActivity.this.finish();
				return false;
			}
		});
		menu.add(R.string.browser_refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				BrowserActivity.this.mInternalBrowser.reload();
				return false;
			}
		});
		mGoForwardMenuItem = menu.add(R.string.browser_goForward);
		mGoForwardMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (BrowserActivity.this.mInternalBrowser.canGoForward()) {
					BrowserActivity.this.mInternalBrowser.goForward();
				}
				return false;
			}
		});
		menu.add(R.string.browser_openExternalBrowser).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Opens the page currently shown, which may differ from the URL passed in
						// the extra.
						Uri url = Uri.parse(mInternalBrowser.getUrl());
						Intent intent = new Intent(Intent.ACTION_VIEW, url);
						startActivity(intent);
						return false;
					}
				});
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key: it steps back in WebView history and closes the activity only
		// when there is none. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (mInternalBrowser.canGoBack()) {
				mInternalBrowser.goBack();
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
