/*
 * Shows a full-screen WebView that opens the SPIRIT list URL, seeding the shared CookieManager
 * with previously saved ADFS cookies first so the request can reuse an existing sign-in. After
 * every page load, the cookies for that page are copied into the "AUTHORIZE_INFO" preferences.
 * When a load finishes on the list URL itself, the activity adds an account of type
 * jp.ac.lanrodor.spirit and finishes with RESULT_OK. The back key and the options menu drive the
 * WebView's history. Leaving any other way returns the default canceled result.
 */
package jp.ac.lanrodor.spirit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.TextView;

import jp.ac.lanrodor.spirit.util.SpiritNetworkUtility;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class AccountActivity extends Activity {
	/**
	 * This is both the first page loaded and the exit signal: onPageFinished compares it with
	 * equals, so the URL must match exactly, query string included.
	 */
	private static final String SPIRIT_LOGIN_PAGE_URL = AsyncDownloadActivity.getServerDomain() + "/_vti_bin/Vc5.Community.WCFService/Service.svc/mylist";
	/**
	 * ADFSAuthActivity writes to the same preferences file, so both screens' cookies end up in one
	 * store.
	 */
	private static final String AUTHENTICATION_PREF_KEY = "AUTHORIZE_INFO";

	private ProgressDialog mDialog;
	private WebView mInternalBrowser;
	private BroadcastReceiver mReceiver;
	private TextView mMessage;
	private EditText mUserName;
	private EditText mPassword;
    MenuItem mGoForwardMenuItem;
    private Context mContext;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        // Android throws if a window feature is requested after content is set, so this must come
        // before setContentView. It enables the spinner that the page callbacks switch on and off.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle("");
        
		mInternalBrowser = new WebView( this ); 
		mInternalBrowser.getSettings().setJavaScriptEnabled(true);
		setWebViewClient( mInternalBrowser );
		setWebPageTitleToApplicationTitle( mInternalBrowser );
		mInternalBrowser.getSettings().setBuiltInZoomControls(true);
		adjustWebPageForScreenSize( mInternalBrowser );
		mInternalBrowser.getSettings().setAppCacheEnabled(true);
		
		// Runs before the first loadUrl, so the initial request already carries the restored
		// cookies.
		loadADFSCookies();
		
		//
		// ブラウザを表示して認証を促す
		//
		setContentView( mInternalBrowser );
		mInternalBrowser.loadUrl(SPIRIT_LOGIN_PAGE_URL);
	} 
	
	private void setWebViewClient(WebView aWebView) {

		aWebView.setWebViewClient( new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				storeCookies( url );
				setProgressBarIndeterminateVisibility( false );
				SpiritLog.v("onPageFinished: %s,", url);
				
				// Pages reached through redirects or sign-in forms fall through here and are only
				// stored.
				if ( url.equals( SPIRIT_LOGIN_PAGE_URL ) ) {
					// 仮のアカウントを登録する
					addAccount("tmpusername", "tmppass");					
					
					setResult( Activity.RESULT_OK );
					finish();
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setProgressBarIndeterminateVisibility( true );
			}
		});
		
	}
	
	private void setWebPageTitleToApplicationTitle( WebView aWebView ) {
		aWebView.setWebChromeClient( new WebChromeClient() {
			public void onReceivedTitle(WebView view,  String title) {
				setTitle( title );
			}
		});
	}
	
	private void adjustWebPageForScreenSize( WebView aWebView ) {
		
		aWebView.getSettings().setUseWideViewPort(true);
		aWebView.getSettings().setLoadWithOverviewMode(true);
	}

    /**
     * Reads the saved cookies through SpiritNetworkUtility into a temporary store, then copies
     * each one into the WebView's CookieManager, syncing after every cookie. Only MSISAuth is
     * written with path=/adfs and the HttpOnly and Secure flags; the others get just name=value,
     * so they take the default path.
     */
    private void loadADFSCookies() {
		// Cookieを読み込む
		CookieStore aCookieStore = new BasicCookieStore(); 
		SpiritNetworkUtility.loadADFSCookies( this, aCookieStore );
		CookieManager cm = CookieManager.getInstance(); 
		cm.removeExpiredCookie();
		for ( Cookie cookie : aCookieStore.getCookies() ) { 
			SpiritLog.v("cookie: %s, %s = %s", cookie.getDomain(), cookie.getName(), cookie.getValue());
			if ( cookie.getName().equals("MSISAuth") ) {
		        cm.setCookie(
		        		cookie.getDomain(),
			            cookie.getName() + "=" + cookie.getValue() + "; path=/adfs; HttpOnly; Secure");
				SpiritLog.v("cookie: MSISAuth!!!");
			} else {
		        cm.setCookie(
			            cookie.getDomain(),
			            cookie.getName() + "=" + cookie.getValue());  
			}
			CookieSyncManager.getInstance().sync();    	
		} 
    }

    private void storeCookies(String aUrl) { 
		SharedPreferences.Editor pref_editor = getApplicationContext().getSharedPreferences(AUTHENTICATION_PREF_KEY, MODE_PRIVATE).edit(); 
		// Cookieポリシーを一元管理するインスタンスを取得 
		CookieManager cm = CookieManager.getInstance(); 
		// 全てのCookieを取得 
		String cookies = cm.getCookie(aUrl); 
		if (null != cookies && !cookies.isEmpty()) {
			// ドメインを取得 
			String domain = Uri.parse(aUrl).getHost(); 
			// 文字列分解して 
			String[] array = cookies.split(";"); 
			for (int i = 0; i < array.length; ++i) { 
				String[] key_value = array[i].trim().split("=", 2); 
				pref_editor.putString(key_value[0], key_value[1] + ";" + domain); 
			}
		} 
		pref_editor.commit(); 
    } 
    
	@Override
	public boolean onPrepareOptionsMenu( Menu aMenuItems ) {
		super.onPrepareOptionsMenu( aMenuItems );
		// Re-evaluated each time the menu opens, since the WebView's forward history changes as
		// pages load.
		mGoForwardMenuItem.setEnabled( mInternalBrowser.canGoForward() );
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// This item loads the list URL rather than stepping back, and finishing that load ends the
		// activity with RESULT_OK.
		menu.add( R.string.browser_back ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick( MenuItem item ) {
					mInternalBrowser.loadUrl( SPIRIT_LOGIN_PAGE_URL );
				return false;
			}
		});
		menu.add( R.string.browser_refresh ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick( MenuItem item ) {
				mInternalBrowser.reload();
				return false;
			}
		});
		mGoForwardMenuItem = menu.add( R.string.browser_goForward );
		mGoForwardMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick( MenuItem item ) {
					if ( mInternalBrowser.canGoForward() ) {
						mInternalBrowser.goForward();
					}
				return false;
			}
		});
		menu.add( R.string.browser_openExternalBrowser ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick( MenuItem item ) {
					// Hands the current page URL to whatever app handles ACTION_VIEW; this
					// activity stays open.
					Uri uri = Uri.parse( mInternalBrowser.getUrl() );
				Intent intent = new Intent(Intent.ACTION_VIEW, uri );
				startActivity( intent );
				return false;
			}
		});
		return true;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first. On the first page it finishes without setResult,
		// so the caller gets RESULT_CANCELED.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			if ( mInternalBrowser.canGoBack() ) {
				// 戻れます：戻ります
				mInternalBrowser.goBack();
			} else {
				finish();
			}
			return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The password is stored as given, with no user data; only the account's name and type
	 * identify it later.
	 */
	private void addAccount(String asUserName, String asPassword) {
    	AccountManager am = AccountManager.get(this);
		final Account account = new Account(asUserName, "jp.ac.lanrodor.spirit");
		am.addAccountExplicitly( account, asPassword, null );
	}
}
