package jp.ac.lanrodor.spirit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Loads TargetURL in the WebView and scrapes each finished page with TagSoup. When the page holds
 * the "login" form, it posts the account's name and password to ADFS_HOST plus the form action. It
 * finishes with RESULT_OK once navigation returns to targetUrl after the first load.
 */
public class ADFSAuthActivity extends Activity {

	private static final String ADFS_HOST = "https://upki-idp.lanrodor.ac.jp";
	private WebView webview;
	private String url;
	private String targetUrl;
	private boolean exitFlag=false;
	private boolean retryFlag=false;
	/** Set while AccountActivity is open for a result, so coming back from it resumes this screen. */
	private boolean accountRequested=false;
	/**
	 * Filled per page by HTMLHandler: "formName" and "action" from the first form, then each input
	 * name mapped to its value. An input named "formName" or "action" overwrites those entries.
	 * Every path through doAuth or sendAuthRequest clears it, except the branches that open
	 * AccountActivity; its RESULT_OK clears it.
	 */
	private Hashtable<String,String> dict = new Hashtable<String,String>();
	/**
	 * The first onPageStarted is the initial load of targetUrl itself, so it must not count as
	 * arriving back there.
	 */
	private boolean firstPass = true;
	
	private class HTMLHandler implements ContentHandler {
		@Override
		public void characters(char[] arg0, int arg1, int arg2)
				throws SAXException {
		}
		@Override
		public void endDocument() throws SAXException {
			// doAuth runs only after the whole page is parsed, so dict holds every input and
			// retryFlag reflects any error label. The page is parsed off the main thread, and
			// doAuth uses the WebView, so it runs on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doAuth();
				}
			});
		}
		@Override
		public void endElement(String arg0, String arg1, String arg2)
				throws SAXException {
		}
		@Override
		public void endPrefixMapping(String arg0) throws SAXException {

		}
		@Override
		public void ignorableWhitespace(char[] arg0, int arg1, int arg2)
				throws SAXException {

		}
		@Override
		public void processingInstruction(String arg0, String arg1)
				throws SAXException {

		}
		@Override
		public void setDocumentLocator(Locator arg0) {

		}
		@Override
		public void skippedEntity(String arg0) throws SAXException {

		}
		@Override
		public void startDocument() throws SAXException {

		}
		@Override
		public void startElement(String arg0, String arg1, String arg2,
				Attributes arg3) throws SAXException {
			int idx;
			System.out.println("<"+arg1);
			// Only the first form's id and action are kept; the containsKey check skips later
			// forms.
			if (arg1.equals("form")&&dict.containsKey("formName")==false) {
				idx=arg3.getIndex("id");
				if (idx!=-1) {
					dict.put("formName", arg3.getValue(idx));
				}
				idx=arg3.getIndex("action");
				if (idx!=-1) {
					dict.put("action",arg3.getValue(idx));
				}
			} else  if (arg1.equals("div")) {
				idx=arg3.getIndex("class");
				if (idx!=-1&&arg3.getValue(idx).equals("logonForm")) {
					System.out.println("LogonForm");
				}
			} else if (arg1.equals("label")) {
				idx=arg3.getIndex("id");
				if (idx!=-1&&arg3.getValue(idx).equals("errorText")) {
					// An "errorText" label means the last post was rejected, so doAuth asks for an
					// account again instead of reposting.
					retryFlag=true;
				}
			} else if (arg1.equals("input")) {
				idx=arg3.getIndex("name");
				String name;
				if (idx!=-1) {
					name = arg3.getValue(idx);
				} else  {
					name="";
				}
				idx=arg3.getIndex("value");
				String value;
				if (idx!=-1) {
					value = arg3.getValue(idx);
				} else {
					value = "";
				}
				// An input without a name is stored under "". A repeated name keeps the last
				// value.
				dict.put(name, value);
			}
		}
		@Override
		public void startPrefixMapping(String arg0, String arg1)
				throws SAXException {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Display display;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.adfs_authorize);
		// 画面のサイズを取得
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		this.webview=(WebView)findViewById(R.id.webview);

		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		
		WebSettings settings = webview.getSettings();
		webview.setLayoutParams(layout);
		settings.setBuiltInZoomControls(true);
		settings.setUserAgentString("Mozilla SPIRIT-Android");

		webview.getSettings().setJavaScriptEnabled(true);
		final WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// After the first load, any URL containing targetUrl means login is finished, so
				// loading stops and the activity ends.
				if (firstPass==false&&url.contains(targetUrl)) {
					exitFlag = true;
					webview.stopLoading();
					endActivity();
				}
				else {
					firstPass = false;
					super.onPageStarted(view, url, favicon);
				}
			}
			// Fetches the page a second time through URL.openStream, outside the WebView, and
			// parses it. Any exception is only printed, so doAuth is not reached for that page.
			// Runs on a background thread, since the main thread may not use the network.
			public void viewSource(String url) {
				 InputStream inputStream = null;
			
				 try {
					inputStream = new URL(url).openStream();
			
					try {
							InputSource source = new InputSource(new InputStreamReader(inputStream,"UTF-8"));
							Parser parser = new Parser();
							parser.setContentHandler(new HTMLHandler());
							parser.parse(source);
			        } catch (IOException e) {
			        			e.printStackTrace();
			        } catch (SAXException e) {
			        			e.printStackTrace();
			        } finally {
			        		if (inputStream!=null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
			        		}
				    }
			    } catch (MalformedURLException e) {
			        e.printStackTrace();
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Saves this URL's cookies to AUTHORIZE_INFO as name → "value;host". For example,
				// "a=1; b=2" on host h gives a→"1;h" and b→"2;h".
				SharedPreferences.Editor pref_editor = getSharedPreferences( "AUTHORIZE_INFO", MODE_PRIVATE ).edit();
				// Cookieポリシーを一元管理するインスタンスを取得
				CookieManager cm = CookieManager.getInstance();
				// 全てのCookieを取得
				String cookies = cm.getCookie( url );
				if ( null != cookies ) {
					// ドメインを取得
					String domain = Uri.parse( url ).getHost();
					// 文字列分解して
					String[] array = cookies.split( ";" );
					for ( int i = 0; i < array.length; i++ ) {
						// The limit of 2 keeps '=' inside values: "t=x=y" gives "t" and "x=y".
						String[] key_value = array[i].trim().split( "=", 2 );
						pref_editor.putString( key_value[0], key_value[1] + ";" + domain );
						pref_editor.commit();
					}
				}
				if (exitFlag==false) {
					new AsyncTask<String, Void, Void>() {
						@Override
						protected Void doInBackground(String... urls) {
							viewSource(urls[0]);
							return null;
						}
					}.execute(url);
				}
			}
		};
		this.webview.setWebViewClient(webViewClient);

		Bundle extras = getIntent().getExtras();
        if (extras!=null) {
	        targetUrl=(String)extras.getSerializable("TargetURL");
			url=(String)extras.getSerializable("URL");
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.getSettings().setUseWideViewPort(true);
			if (url!=null) {
				webview.loadUrl(targetUrl);
			} else {
				Toast.makeText(this, "ADFS Authorization URL is null",Toast.LENGTH_LONG).show();
			}
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen after it was stopped finishes it instead of resuming the
		// WebView, unless it comes back from AccountActivity, whose result it waits for.
		if (accountRequested==false) {
			finish();
		}
		accountRequested=false;
	}
	private void endActivity() {
		try {
			 Thread.sleep(1000);
		} catch (Exception e) {}
		SharedPreferences pref = getSharedPreferences( "TAB_RELOAD", MODE_PRIVATE );
		SharedPreferences.Editor editor = pref.edit();
		// Tells other screens, through TAB_RELOAD, that a reload is due after login.
		editor.putBoolean("RELOAD_FLAG", true);
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
	private void doAuth() {
		String formName = dict.get("formName");
		// ログインフォームでなければ何もしない
		if (formName==null || formName.equals("login")==false) {
			// Clears this page's fields so the next page is parsed from empty.
			dict.clear();
			return;
		}
		if (retryFlag==false) {
		// 初回
			AccountManager am = AccountManager.get(this);
			Account[] account = am.getAccountsByType("jp.ac.lanrodor.spirit");
			// With no account, AccountActivity signs in. When it returns RESULT_OK,
			// onActivityResult loads targetUrl again with the cookies it left.
			if (account==null||account.length<=0) {
				Intent intent = new Intent(this,AccountActivity.class);
				accountRequested=true;
				startActivityForResult(intent,0);
			} else {
				// Only the first account of the type is used.
				String username = account[0].name;
				String password = am.getPassword(account[0]);
				sendAuthRequest(username,password);
			}
		}  else {
		// リトライ
			retryFlag=false;
			Intent intent = new Intent(this,AccountActivity.class);
			accountRequested=true;
			startActivityForResult(intent,0);
		}
    }
	private void sendAuthRequest(String username,String password) {
		String item;
		StringBuffer buffer = new StringBuffer();
		String action=null;

		// Hashtable order is unspecified, so field order in the body varies. username and password
		// come from the account; every other field is resent with its scraped value.
		Enumeration<String> keys = dict.keys();
		while (keys.hasMoreElements()) {
			item = keys.nextElement();
			if (item.equals("formName")) {
				continue;
			} else if (item.equals("action")) {
				action=dict.get(item);
			} else if (item.equals("username")) {
				if (buffer.length()>=1) buffer.append("&");
				buffer.append(item+"="+URLEncoder.encode(username));
			} else if(item.equals("password")) {
				if (buffer.length()>=1) buffer.append("&");
				buffer.append(item+"="+URLEncoder.encode(password));
			} else {
				String data = dict.get(item);
				if (buffer.length()>=1) buffer.append("&");
				buffer.append(item+"="+URLEncoder.encode(data));
			}
		}
		dict.clear();
		// With no action attribute, nothing is posted; dict is already cleared.
		if (action==null) return;
		byte[] bytes = buffer.toString().getBytes();
		StringBuilder builder=new StringBuilder();
		builder.append(ADFS_HOST);
		// action is appended directly, so it must be a path starting with "/". For example,
		// "/adfs/ls/" posts to ADFS_HOST followed by "/adfs/ls/".
		builder.append(action);
		String postUrl = builder.toString();

		webview.postUrl(postUrl, bytes);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK goes on; a cancel leaves the page as it is. AccountActivity signed in
		// its own WebView and stored only a placeholder account, so this one does not post that
		// account but loads targetUrl with the shared cookies, which returns RESULT_OK there.
		if (resultCode==RESULT_OK) {
			dict.clear();
			webview.loadUrl(targetUrl);
		}
	}
}
