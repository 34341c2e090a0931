/*
 * Holds a form-based sign-in flow run as an Android service, with the results reported by
 * broadcast. The static helpers start the service with a username and password, taken either from
 * the caller or from the first account of the app's account type. Receivers use getIntentFilter()
 * to hear the AUTH_ACTION broadcast. The private helpers make a pipeline. parseLoginPage downloads
 * a page and collects the first form's action and every input's name and value. signIn puts the
 * credentials into that map, encodes it with toFormEntity and posts it through the webview field.
 * isSignInSuccess and storeCookies read the CookieManager for a URL, and storeCookies and
 * clearCookies write or wipe the AUTHORIZE_INFO preferences.
 */
package jp.ac.lanrodor.spirit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.volley.AuthFailureError;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class AuthorizationService extends Service {
	
	private WebView webview;
	private boolean didTrySignIn = false;
	/**
	 * Name of the preferences file that storeCookies writes and clearCookies empties.
	 * BasicAuthorizeActivity saves its UserID and Password keys into the same file, so
	 * clearCookies removes those too.
	 */
	private final static String AUTHENTICATION_PREF_KEY = "AUTHORIZE_INFO";
	private static final String SPIRIT_LOGIN_PAGE_URL = AsyncDownloadActivity.getServerDomain()
			+ "/_vti_bin/Vc5.Community.WCFService/Service.svc/mylist";
	private static final String SPIRIT_AUTH_COOKIE = "FedAuth";
	/**
	 * Input names whose values signIn overwrites in the parsed form with the caller's credentials;
	 * they are added if the page had no such input.
	 */
	public static final String LOGIN_FORM_USERNAME = "username";
	public static final String LOGIN_FORM_PASSWORD = "password";
	private static final String ADFS_HOST = "https://idp.example";
	private static final String LOGIN_FORM_AUTHMETHOD = "AuthMethod";
	private static final String LOGIN_FORM_AUTHMETHOD_VALUE = "FormsAuthentication";
	/**
	 * Action of the broadcast sent by onStartCommand and matched by the filter from
	 * getIntentFilter.
	 */
	public static final String AUTH_ACTION = "ADFSAuth";
	
	/**
	 * Intent extra keys under which startADFSAuthenticationService hands the credentials to the
	 * service.
	 */
	private static final String USERNAME = "USERNAME";
	private static final String PASSWORD = "PASSWORD";
	
	/**
	 * ログインページのフォーム情報を格納しているクラス.
	 */
	private class LoginPageForm
	{
		public final String Action;
		/**
		 * The handler's own map is stored, not a copy, so the puts in signIn change the parser's
		 * result directly.
		 */
		public final Map<String, String> Inputs;
		
		public LoginPageForm(String action, Map<String, String> inputs)
		{
			Action = action;
			Inputs = inputs;
		}
	}
	
	/**
	 * HTMLのフォーム部分を解析する際に解析器から呼び出されるイベントクラス.
	 */
	private class HtmlContentHandler implements ContentHandler
	{
		/**
		 * Action of the first form element met while this is still empty; later forms leave it
		 * alone.
		 */
		private String mAction = "";
		/**
		 * Input name to value for every input element in the document, across all forms. A
		 * repeated name keeps the last value, and inputs with no name share the empty key.
		 */
		private Map<String, String> mInputFormTable = new HashMap<String, String>();

		/**
		 * getIndex gives -1 for a missing attribute, which maps to the empty string, so the
		 * handler never stores null.
		 */
		private String getAttributeValueOrEmpty(Attributes attributes, String key)
		{
			int index = attributes.getIndex(key);
			if (index != -1) {
				return attributes.getValue(index);
			}
			return "";
		}
		
		public String getFormAction() {
			return mAction;
		}
		
		public Map<String, String> getInputForms() {
			return mInputFormTable;
		}
		
		/**
		 * Only startElement does any work; the other callbacks are required by ContentHandler and
		 * do nothing here.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
		}

		@Override
		public void endDocument() throws SAXException
		{
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException
		{
		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length)
				throws SAXException
		{
		}

		@Override
		public void processingInstruction(String target, String data)
				throws SAXException
		{
		}

		@Override
		public void setDocumentLocator(Locator locator)
		{
		}

		@Override
		public void skippedEntity(String name) throws SAXException
		{
		}

		@Override
		public void startDocument() throws SAXException
		{
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException
		{
			if (localName.equals("form") && mAction == "") {
				mAction = getAttributeValueOrEmpty(atts, "action");
			}
			if (localName.equals("input")) {
				// Example: an input with name "token" and value "abc" adds token -> abc; an input
				// without a value maps to the empty string.
				mInputFormTable.put(getAttributeValueOrEmpty(atts, "name"), getAttributeValueOrEmpty(atts, "value"));
			}
		}

		@Override
		public void startPrefixMapping(String prefix, String uri)
				throws SAXException
		{
		}
	}
	
	/**
	 * Reads the stored account and delegates to the overload below. Throws Volley's
	 * AuthFailureError when the device holds no account of the app's type.
	 */
	public static void startADFSAuthenticationService(Context context) throws AuthFailureError {
		Pair<String,String> userInfo = getAccount(context);
		if (userInfo == null) {
			throw new AuthFailureError();
		}
		startADFSAuthenticationService(context, userInfo.first, userInfo.second);
	}
	
	/**
	 * Returns at once; the outcome arrives only as an AUTH_ACTION broadcast.
	 */
	public static void startADFSAuthenticationService(Context context, String username, String password)
	{
		Intent intent = new Intent(context, AuthorizationService.class);
		intent.putExtra(AuthorizationService.USERNAME, username);
		intent.putExtra(AuthorizationService.PASSWORD, password);
		context.startService(intent);
	}
	
	public static IntentFilter getIntentFilter()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AUTH_ACTION);
		return intentFilter;
	}

	/**
	 * Started-only service: binding is not supported, so null is returned.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * The Status "Error" broadcast is sent before the intent is examined, so every start produces
	 * it, even a restart with a null intent. START_NOT_STICKY is returned on both paths, so the
	 * system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent result = new Intent();
		result.putExtra("Status", "Error");
		result.setAction(AUTH_ACTION);
		getApplicationContext().sendBroadcast(result);
		if (intent == null)
		{
			return START_NOT_STICKY;
		}

		return START_NOT_STICKY;
	}
	
	/**
	 * Returns the name and stored password of the first account of this type, or null when there
	 * is none. With several accounts, only index 0 is used.
	 */
	private static Pair<String,String> getAccount(Context context)
	{
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("jp.ac.lanrodor.spirit");
		if (1 <= accounts.length)
		{
			return new Pair<String,String>(accounts[0].name, manager.getPassword(accounts[0]));
		}
		return null;
	}
	
	
	/**
	 * HTMLドキュメントからフォーム要素を解析します
	 * @param url 解析対象のドキュメントURL
	 * @return フォーム要素
	 */
	private LoginPageForm parseLoginPage(String url) {
		 //HTMLの解析器を生成する
		Parser htmlParser = new Parser();
		
		URL urlObj = null;
		InputStream inputStream = null;
		// The page is read through a plain URL stream and decoded as UTF-8 whatever the server
		// declares. TagSoup feeds SAX events to a fresh handler on each call, so no fields carry
		// over from an earlier parse.
		try {
			urlObj = new URL(url);
			inputStream = urlObj.openStream();
		
			HtmlContentHandler handler = new HtmlContentHandler();
			htmlParser.setContentHandler(handler);
			htmlParser.parse(new InputSource(new InputStreamReader(inputStream, "UTF-8")));
			return new LoginPageForm(handler.getFormAction(), handler.getInputForms());
		} catch (SAXException e) {
			SpiritLog.e(htmlParser.toString());
		} catch (IOException e) {
			SpiritLog.e(htmlParser.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					SpiritLog.e(e.toString());
				}
			}
		}

		return null;
	}
	
	/**
	 * Builds a form-urlencoded body: for example {user="a b"} gives "user=a+b". Only values are
	 * encoded and keys are joined as they are. The one-argument encode and getBytes() use the
	 * platform default charset, and the pair order follows HashMap iteration.
	 */
	private byte[] toFormEntity(Map<String, String> form)
	{
		List<String> list = new ArrayList<String>();
		for (String key : form.keySet()) {
			list.add(key + "=" + URLEncoder.encode(form.get(key)));
		}
		return Joiner.on("&").join(list).getBytes();
	}

	/**
	 * Posts every parsed field, credentials included, to the form action under the /pub/ path of
	 * ADFS_HOST, through the webview. Returns without posting if the page could not be parsed.
	 */
	private void signIn(String loginPageUrl, String username, String password)
	{
		LoginPageForm form = parseLoginPage(loginPageUrl);
		if (form == null) {
			return;
		}
		form.Inputs.put(LOGIN_FORM_PASSWORD, password);
		form.Inputs.put(LOGIN_FORM_USERNAME, username);
		webview.postUrl(ADFS_HOST + "/pub/" + form.Action, toFormEntity(form.Inputs));
	}
	/**
	 * Any non-empty cookie string for the URL counts as success; null and empty both mean not
	 * signed in.
	 */
	private boolean isSignInSuccess(String signInUrl)
	{
		CookieManager manager = CookieManager.getInstance();
		String cookie = manager.getCookie(signInUrl);
		return cookie == null ? false : !cookie.isEmpty();
	}
	
	/**
	 * Removes every key in the AUTHORIZE_INFO file, not only cookie entries; commit writes
	 * synchronously.
	 */
	private void clearCookies()
	{
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AUTHENTICATION_PREF_KEY, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Saves each cookie for the URL as name -> "value;host". Example: "FedAuth=abc; x=1" for host
	 * h gives FedAuth -> "abc;h" and x -> "1;h". The split limit of 2 keeps '=' inside values, so
	 * "a=b=c" stores "b=c;h". Keys from earlier calls that are absent now stay in the file unless
	 * clearCookies runs first.
	 */
	private void storeCookies(String signInUrl)
	{
		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(AUTHENTICATION_PREF_KEY, MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		CookieManager manager = CookieManager.getInstance();
		String cookie = manager.getCookie(signInUrl);
		if (cookie != null && ! cookie.isEmpty()) {
			String domain = Uri.parse(signInUrl).getHost();
			String[] cookies = cookie.split(";");
			for (String c : cookies) {
				c = c.trim();
				String[] namevalue = c.split("=", 2);
				editor.putString(namevalue[0], namevalue[1] + ";" + domain);
			}
		}

		editor.commit();
	}
}
