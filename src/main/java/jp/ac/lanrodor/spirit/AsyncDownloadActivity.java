/*
 * An abstract base activity that runs the app's server calls and the progress display around them.
 * Subclasses call refreshListData, sendData or postMessage; each raises a shared counter, shows a
 * spinner dialog and starts an AsyncTask subclass. That task adds a language parameter to the URL
 * and sets up a client and cookies for the fixed authType. It then runs the subclass's doRequest
 * and response parser, and handles a redirect to the sign-in host. Results come back on the UI
 * thread through a Handler, which lowers the counter, may dismiss the dialog and calls the
 * overridable hooks updateList, jsonDone or requestDone. A separate Volley path strips a trailing
 * version element from list responses and asks for an app update when the server's version is
 * newer.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.ac.lanrodor.spirit.util.ImageCache;
import jp.ac.lanrodor.spirit.util.MyHttpClient;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;
import jp.ac.lanrodor.spirit.util.SpiritNetworkUtility;
import jp.ac.lanrodor.spirit.util.SpiritUtility;
import jp.ac.lanrodor.spirit.util.UnauthorizedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信処理を共通化したActivity
 * 認証後の処理は、basicAuthProcessメソッドをオーバーライドし記述する
 *
 */
public abstract class AsyncDownloadActivity extends Activity implements SpiritRequest.SpiritRequestBuilder.ActivityIndicator{
    /**
     * After a request, a final target host name containing this text means the response is the
     * sign-in page rather than service data.
     */
    public static final String ADFS_IP = "idp.campus.example";
    public final static String SERVER_DOMAIN_TEST = "https://portal.campus.example";
    public final static String SERVER_DOMAIN_PRODUCTION = "https://portal.campus.example";
    /**
     * The request methods below do not read this constant; they build their URLs through
     * getServerUrl, which follows getServerDomain.
     */
    private static final String SERVER_URL = SERVER_DOMAIN_TEST + "/_vti_bin/Vc5.Community.WCFService/Service.svc/"; 
    /**
     * Port handed to MyHttpClient, which is used only for the SSL auth types.
     */
    private static final int portNum = 443;
    /**
     * Every auth branch in this class tests this constant. With ADFS, tasks use a plain
     * DefaultHttpClient with a fresh BasicHttpContext, load the saved sign-in cookies and send no
     * Authorization header. onActivityResult takes neither of its branches for this value.
     */
    private static final REQUEST_TYPE authType = REQUEST_TYPE.ADFS;

    /**
     * Each field holds the most recently started task of its kind. Starting another overwrites the
     * reference, so the cancel calls in onPause and in the dialog's cancel listener reach only the
     * latest one.
     */
    private AsyncJSONDownloadTask mJsonDownloadTask;
    private AsyncJSONDownloadTaskJSONObject mJsonDownloadObject;
    private AsyncMessagePostTask mMessagePostTask;
    private AsyncSendRequestTask mSendRequestTask;
    private AsyncDownloadBitmapTask mBitmapDownloadTask;

    // プログレスダイアログ多重回避のための処理数カウント用のデータ
    public ProcessCount processCount;
    protected ArrayList items;
    /**
     * Set from the JSON list task's result on success and cleared to null by its exceptionProcess,
     * so updateList and jsonDone read either the fresh list or null.
     */
    protected JSONArray jsonArray;
    /**
     * Receives the "warning" value when a task runs with IsString set.
     */
    protected String warning;
    /**
     * Read by doInBackground to choose the JSONObject parse path, and reset to false in its
     * finally block after every task, whatever the outcome.
     */
    protected Boolean IsString = false;
    /**
     * Set to true in the finally block of every task's doInBackground.
     */
    protected Boolean IsFinish = false;
    /**
     * Compressed into the "Image" part of a message post, but only when fileName is non-null, so
     * both must be set together before postMessage.
     */
    protected Bitmap bitmap;
    protected String fileName;
    /**
     * Both are filled from the AUTHORIZE_INFO preferences, but only for the BASIC and SSLBASIC
     * auth types.
     */
    protected String userId;
    protected String password;
    /**
     * Relative path that the no-argument and paging refreshListData overloads request.
     */
    protected String targetUrl;
    /**
     * True attaches the progress dialog to this activity; false attaches it to the parent
     * activity.
     */
    protected boolean progressFlag;

    /**
     * The service path is appended to the current domain on every call, so a change to the
     * spirit.server property takes effect for later requests. Each request method prepends this
     * result to its relative URL.
     */
    public static String getServerUrl(){
        return getServerDomain() + "/_vti_bin/Vc5.Community.WCFService/Service.svc/";
    }
    
    // リクエストの処理に不具合が発生している場合
    private Response.ErrorListener mDefaultErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only network, server and timeout errors show the toast; any other VolleyError
            // subtype reaches this listener and nothing is shown.
            if (error instanceof NetworkError || error instanceof ServerError || error instanceof TimeoutError) {
                String msg = getResources().getString(R.string.requestError);
                Toast.makeText(AsyncDownloadActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * コンストラクタ
     */
    public AsyncDownloadActivity(){
        // プログレスダイアログ初期化
        progressDialog = null;
        progressFlag = true;
        // The counter read and written by progressShow, StopProgress, onPause and the task
        // callbacks comes from ProcessCount.getInstance().
        processCount = ProcessCount.getInstance();
    }

    private ProgressDialog progressDialog;

    // プログレスダイアログを表示
    private void progressShow() {
        // A dialog cannot be shown for a finishing activity, so this returns before the counter is
        // touched.
        if(isFinishing()) return;

        // The counter stops rising at 2. Three starts in a row give 1, 2, 2; three completions
        // then give 1, 0 and -1. The dialog is dismissed at the second completion, because
        // dismissal tests for a count of zero or less.
        if(processCount.getCount() > 1){
        	return;
        }
        processCount.setCount(processCount.getCount() + 1);

        // The dialog is built once and reused until a dismissal sets the field back to null; later
        // calls only show it again.
        if (progressDialog == null) {
            if (progressFlag) {
                progressDialog = new ProgressDialog(AsyncDownloadActivity.this);
            } else {
                // Activities hosted inside a parent build the dialog on the parent, so the window
                // token belongs to the visible host.
                progressDialog = new ProgressDialog(AsyncDownloadActivity.this.getParent());
            }

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.ProgressMessage);
            // Cancelling with the back key calls cancel(false) on each task field that is
            // non-null. Running background work is not interrupted, but AsyncTask then calls
            // onCancelled instead of onPostExecute, and onCancelled lowers the counter.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mJsonDownloadTask != null) {
                        mJsonDownloadTask.cancel(false);
                    }
                    if (mMessagePostTask != null) {
                        mMessagePostTask.cancel(false);
                    }
                    if (mSendRequestTask != null) {
                        mSendRequestTask.cancel(false);
                    }
                    if (mBitmapDownloadTask != null) {
                        mBitmapDownloadTask.cancel(false);
                    }

                }
            });
        }
        progressDialog.show();
    }

    /**
     * Lets subclasses raise the counter and show the dialog for work of their own. Each call
     * should be matched by one StopProgress.
     */
    protected void showProgress(){
        progressShow();
    }

    // プログレスダイアログを消す
    protected void StopProgress() {
        // Lowers the counter once and dismisses the dialog only when no counted work remains.
        processCount.setCount(processCount.getCount() - 1);

        if (progressDialog != null && progressDialog.isShowing() && processCount.getCount() <= 0) {
            this.progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void refreshListData(){
        refreshListData(targetUrl);
    }

    /**
     * Pages through targetUrl. With targetUrl "list", startIndex 20 and count 10, the path becomes
     * "list?startIndex=20&count=10"; doInBackground later appends "&lang=ja" or "&lang=en".
     */
    protected void refreshListData(int startIndex, int count){
        refreshListData(targetUrl + "?startIndex=" + startIndex + "&count=" + count);
    }

    // 一覧データを取得する
    // 取得完了後にupdateListが呼ばれる
    protected void refreshListData(String url) {
        // プログレスダイアログを表示
        progressShow();
        // JSON取得用のタスクを作成
        mJsonDownloadTask = new AsyncJSONDownloadTask();
        // With processFlag true, both success and failure end in updateList instead of jsonDone.
        mJsonDownloadTask.processFlag = true;       
        // SPIRIT サーバーのURLと渡されたパラメータ(url)と連結したものを渡して処理開始
        mJsonDownloadTask.execute(getServerUrl() + url);
    }

    /**
     * The REQUEST_TYPE chooses DELETE or POST in AsyncSendRequestTask.doRequest. Any other value
     * leaves the response null, so reading its status throws, and the outer catch reports that as
     * an error through the handler.
     */
    protected void sendData(String url, REQUEST_TYPE m) {
        progressShow();
        mSendRequestTask = new AsyncSendRequestTask(m);
        mSendRequestTask.execute(getServerUrl() + url);

    }
    /**
     * The strings are sent as a JSON array body, e.g. ["a","b"].
     */
    protected void sendData(String url, REQUEST_TYPE m,ArrayList<String> message) {
        progressShow();
        mSendRequestTask = new AsyncSendRequestTask(m,message);
        mSendRequestTask.execute(getServerUrl() + url);

    }
    
    /**
     * The object is sent as the request body in its JSON text form.
     */
    protected void sendData(String url, REQUEST_TYPE m,JSONObject message) {
        progressShow();
        mSendRequestTask = new AsyncSendRequestTask(m,message);
        mSendRequestTask.execute(getServerUrl() + url);

    }

    // メッセージ送信
    protected void postMessage(String url, String message){
        // Sends a multipart form with a "Message" part, plus an "Image" part when fileName is set.
        progressShow();
        mMessagePostTask = new AsyncMessagePostTask(message);
        mMessagePostTask.execute(getServerUrl() + url);
    }

    public Response.ErrorListener getDefaultErrorListener() {
        return mDefaultErrorListener;
    }

    /**
     * The caller's listener is wrapped with the version check and paired with the default error
     * listener. Passing this as the indicator makes the request toggle the title-bar spinner
     * through show and hide.
     */
    protected SpiritRequest.SpiritRequestBuilder<JSONArray> getDefaultSpiritRequestBuilder(String url, Response.Listener<JSONArray> listener) {
        return SpiritRequest.builder()
                    .request(url, withCheckingApplicationVersion(listener), getDefaultErrorListener())
                    .displayActivityIndicatorWhileLoading(this);
    }

    // レスポンス末尾のバージョン情報を確認し、取り除いた結果をlistenerに渡す
    private Response.Listener<JSONArray> withCheckingApplicationVersion(final Response.Listener<JSONArray> listener) {
        return new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // The server puts a metadata object with a "version" key as the last array
                    // element.
                    int metadataIndex = response.length() - 1;
                    String responseVersion = (String) ((JSONObject) response.get(metadataIndex)).get("version");
                    int responseVersionNumber = SpiritUtility.parseApplicationVersion(responseVersion);
                    int applicationVersionNumber = SpiritUtility.getApplicationVersion(AsyncDownloadActivity.this);
                    SpiritLog.v("response version: %s", responseVersionNumber);
                    SpiritLog.v("application version: %s", applicationVersionNumber);
                    // An empty version string or a server number above the app's number opens the
                    // update dialog, and the wrapped listener is never called. For example, app
                    // number 10 against server number 11 shows the dialog; equal numbers continue.
                    if (responseVersion.equals("") || applicationVersionNumber < responseVersionNumber) {
                        showDialog(DIALOG_SHOW_LINK_TO_NEW_APP);
                        return;
                    }
                    // When the version check passes, the metadata element is dropped, so the
                    // listener sees only the data items.
                    response = withoutVersion(response);
                } catch (JSONException e) {
                }
                listener.onResponse(response);
            }
        };
    }
    
    // 末尾の{"version": ...}を取り除いた配列を返す(バージョンは確認しない)
    static JSONArray withoutVersion(JSONArray response) throws JSONException {
        int last = response.length() - 1;
        // The array is returned as it is when it is empty, when its last element is not an object,
        // or when that object has no "version" key.
        if (last < 0 || response.optJSONObject(last) == null || !response.getJSONObject(last).has("version")) {
            return response;
        }
        // A new array is built, so the input is left unmodified. [a, b, {"version": v}] yields [a,
        // b].
        JSONArray newResponse = new JSONArray();
        for (int i = 0; i < last; i++) {
            newResponse.put(response.get(i));
        }
        return newResponse;
    }

    /**
     * Dialog id passed to showDialog by the version check and matched in onCreateDialog.
     */
    private static final int DIALOG_SHOW_LINK_TO_NEW_APP = 1;
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Inside a TabActivityGroup the dialog is built on the parent, which owns the visible
    	// window.
    	Activity activity = (getParent() instanceof TabActivityGroup)?getParent():this;
        switch (id) {
        case DIALOG_SHOW_LINK_TO_NEW_APP:
            // The dialog cannot be dismissed with back and has only the update button, which opens
            // this package's store page.
            return new AlertDialog.Builder(activity)
                .setMessage(R.string.update_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// プレイストアのこのアプリへのリンク先URIを作成する
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // プレイストアの画面を開く
                        startActivity(intent);
                    }
                })
                .create();
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Requests from every screen go into the one queue obtained from SpiritVolley.getInstance.
     */
    protected <T> void enqueueRequest(SpiritRequest<T> request) {
        request.enqueueTo(SpiritVolley
            .getInstance(this)
            .getRequestQueue());
    }

    protected <T> void loadCachedRequest(SpiritRequest<T> request, CachedRequestLoadListener listener) {
        // The same key Volley stores a response under, so only a response already fetched for this
        // request is found.
        final String cacheKey = request.getRequest().getCacheKey();
        final Cache cache = SpiritVolley.getInstance(this)
                .getRequestQueue()
                .getCache();
        final Cache.Entry entry = cache.get(cacheKey);
        // The listener is called only on a cache hit, with no expiry check; on a miss nothing is
        // called. A cached list loses its trailing version element; other bytes come unchanged.
        if (entry != null) {
            byte[] data = entry.data;
            try {
                // The bytes are decoded with the platform default charset. A body that does not
                // parse as a JSON array throws here, and the raw bytes are passed on.
                data = withoutVersion(new JSONArray(new String(data))).toString().getBytes();
            } catch (JSONException e) {
            }
            listener.onLoad(data);
        }
    }

    public static void loadImageFromNetworkOrCache(Context context, ImageView imageView, String imageUrl) {
        // While loading, the view shows the spinner background drawable; on failure it shows the
        // alert icon.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, android.R.drawable.spinner_background, android.R.drawable.ic_dialog_alert);
        SpiritVolley.getInstance(context).getImageLoader().get(imageUrl, listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is added, so this runs before
        // super.onCreate and any setContentView in subclasses. It enables the title-bar spinner
        // used by show and hide.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        (getParent() == null ? this : getParent()).setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void hide() {
        (getParent() == null ? this : getParent()).setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ログイン終了のブロードキャストを画面が前面にある間だけ受け取る
        intentFilter = AuthorizationService.getIntentFilter();
        // A new receiver is registered on each resume and unregistered in onPause, so finished
        // sign-in broadcasts are handled only while this screen is in front.
        receiver = new MyBroadcastReceiver();
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MessageDetailActivity's web client calls onPause itself too, so unregister only once
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        // cancel(false) lets a running request finish in the background, but onCancelled then
        // replaces onPostExecute, so no success hook runs after the pause.
        if (mJsonDownloadTask != null) {
            mJsonDownloadTask.cancel(false);
        }
        if (mMessagePostTask != null) {
            mMessagePostTask.cancel(false);
        }
        if (mSendRequestTask != null) {
            mSendRequestTask.cancel(false);
        }
        if (mBitmapDownloadTask != null) {
            mBitmapDownloadTask.cancel(false);
        }

        // The counter is lowered here only when a dialog object exists.
        if (progressDialog != null) {
            processCount.setCount(processCount.getCount() - 1);
            if (progressDialog != null && progressDialog.isShowing() && processCount.getCount() <= 0) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

    }

    protected void basicAuthorization() {
        // Request code 0. The result comes back through onActivityResult, which ignores the code.
        // The handler calls this on an HTTP 401.
        Intent intent = new Intent(this, BasicAuthorizeActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Hook for subclasses. It is called after an OK result for the BASIC, SSLBASIC and SSLADFS
     * types, and after a sign-in broadcast whose status is not "Error".
     */
    protected void basicAuthProcess() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK is handled; a cancelled sign-in does nothing.
        if (resultCode == RESULT_OK) {
            try {
                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                    SharedPreferences infoStore = getSharedPreferences("AUTHORIZE_INFO", MODE_PRIVATE); 
                    userId = infoStore.getString("UserID", null);
                    password = infoStore.getString("Password", null);
                    basicAuthProcess();
                } else if (authType == REQUEST_TYPE.SSLADFS) {
                    basicAuthProcess();
                }
            } catch (Exception e) {
                // Any exception from the preference reads or from the subclass hook is logged here
                // and not rethrown.
                Log.d("SPIRIT setCookieInfo[Error]", e.getMessage());
            }
        }
    }

    public static String getServerDomain() {
        // The system property "spirit.server" overrides the domain; when it is unset, the
        // production constant is used.
        return System.getProperty("spirit.server", SERVER_DOMAIN_PRODUCTION);
    }

    /**
     * Template for every HTTP task. doInBackground fixes the order of steps: URL, client, cookies,
     * credentials, doRequest, status check, sign-in handling, parse. Subclasses fill in doRequest
     * and the parsers, and the Handler sends outcomes to the hooks on the UI thread.
     */
    public abstract class AsyncDownloadTask<T> extends AsyncTask<String, Integer, T> {

        protected DefaultHttpClient client = null;
        protected MyHttpClient myClient = null;

        @Override
        protected T doInBackground(String... params) {
            String targetUrl = params[0];
            // Picks the separator for the language parameter: "a/b" becomes "a/b?lang=…", while
            // "a/b?count=10" becomes "a/b?count=10&lang=…".
            if (targetUrl.indexOf("?") == -1) {
                targetUrl += "?";
            } else {
                targetUrl += "&";
            }

            // 言語指定文字列をURLに付加
            if (Locale.JAPAN.equals(Locale.getDefault())) {
                targetUrl += "lang=ja";
            } else {
                targetUrl += "lang=en";
            }

            // One Message per run. what is 99 for a failure, with the exception in obj;
            // onPostExecute sends -1 for success.
            final Message message = new Message();
            try {
                HttpContext context = null;
                // BASIC and ADFS use a plain client with a fresh context; the SSL types take both
                // from MyHttpClient on port 443.
                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                    this.client = new DefaultHttpClient();
                    context = new BasicHttpContext();
                } else {
                    this.myClient = new MyHttpClient(portNum);
                    this.client = this.myClient.getHttpClient();
                    context = this.myClient.getContext();
                }

                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla SPIRIT-Android");

                // ADFS認証前のクッキー設定
                if ((authType == REQUEST_TYPE.SSLADFS) || (authType == REQUEST_TYPE.ADFS)) {
                    CookieStore store = client.getCookieStore();
                    SpiritNetworkUtility.loadADFSCookies(AsyncDownloadActivity.this, store);
                    context.setAttribute(ClientContext.COOKIE_STORE, store);
                }

                String auth = null;
                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                    SharedPreferences infoStore = getSharedPreferences("AUTHORIZE_INFO", MODE_PRIVATE); 
                    userId = infoStore.getString("UserID", null);
                    password = infoStore.getString("Password", null);
                    // A header value is built only when both the ID and the password are
                    // non-empty; otherwise auth stays null.
                    if ((userId != null && userId.length() > 0) && (password != null && password.length() > 0)) {
                        String userPass = userId + ":" + password;
                        // Base64 of "id:password" as standard Basic credentials, using the
                        // platform default charset for the bytes.
                        auth = new String(Base64.encodeBase64(userPass.getBytes()));
                    }
                }

                // The subclass performs the actual GET, POST or DELETE.
                HttpResponse response = doRequest(context, targetUrl, auth);

                int statusCode = response.getStatusLine().getStatusCode();
                // 401 sends an UnauthorizedException, which the handler answers with
                // basicAuthorization. Any other non-200 status sends a plain Exception with the
                // reason phrase, which leads to exceptionProcess.
                if (statusCode == 401) {
                    final UnauthorizedException exception = new UnauthorizedException();
                    message.what = 99;
                    message.obj = exception;
                    mHandler.sendMessage(message);
                    return null;
                } else if (statusCode != 200) {
                    Log.d("StatusCode", String.valueOf(statusCode));
                    Exception ex = new Exception(response.getStatusLine().getReasonPhrase());
                    message.what = 99;
                    message.obj = ex;
                    mHandler.sendMessage(message);
                    return null;
                }

                if (statusCode == 200) {
                    if ((authType == REQUEST_TYPE.SSLADFS) || (authType == REQUEST_TYPE.ADFS)) {
                        // After followed redirects, the target host in the context is the host
                        // that answered last.
                        HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                        String currentHostName = currentHost.getHostName(); 
                        // ADFS認証の強制リダイレクトチェック
                        if (currentHostName.contains(ADFS_IP)) {
                            String htmlCode = EntityUtils.toString(response.getEntity());
                            // 自動認証画面か確認
                            boolean autoAuthCheck = !htmlCode.contains(getServerDomain() + "/_trust");
                            SharedPreferences infoStore = getSharedPreferences("AUTHORIZE_INFO", MODE_PRIVATE); 
                            SharedPreferences.Editor editor = infoStore.edit();
                            // 自動認証の処理
                            if (!autoAuthCheck) {
                                Log.d("SPIRIT Debug[ADFS Auth Type]","自動承認");
                                Log.d("SPIRIT Debug[Server Response Auto]", "length=" + htmlCode.length());
                                try {
                                    // HTMLの解析
                                    Parser parser = new Parser(htmlCode);
                                    TagNameFilter tagNameFilter = new TagNameFilter("input");
                                    NodeList list = parser.parse(tagNameFilter);
                                    // フォームのデータを抽出する
                                    TagNode node = (TagNode) list.elementAt(0);
                                    String name_c = node.getAttribute("name");
                                    String value_c = node.getAttribute("value");
                                    node = (TagNode) list.elementAt(1);
                                    String name_w = node.getAttribute("name");
                                    String value_w = StringEscapeUtils.unescapeHtml4(node.getAttribute("value"));
                                    node = (TagNode) list.elementAt(2);
                                    String name_p = node.getAttribute("name");
                                    String value_p = node.getAttribute("value");
                                    // アクションを設定(トラストのリンク)
                                    HttpPost httpPost = new HttpPost(getServerDomain() + "/_trust");
                                    // フォームデータの設定
                                    List<BasicNameValuePair> nvps=new ArrayList<BasicNameValuePair>();
                                    nvps.add(new BasicNameValuePair(name_c, value_c));
                                    nvps.add(new BasicNameValuePair(name_w, value_w));
                                    nvps.add(new BasicNameValuePair(name_p, value_p));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                                    // クッキーをクリア
                                    client.getCookieStore().clear();
                                    // リダイレクトを許可する設定
                                    client.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
                                    response = client.execute(httpPost, context);

                                    // クッキーを再登録
                                    editor = infoStore.edit();
                                    String host = Uri.parse(targetUrl).getHost();
                                    List<Cookie> cookies = client.getCookieStore().getCookies();
                                    for (Cookie cookie : cookies) {
                                        // Each cookie is saved under its own name as value;host,
                                        // with the host taken from the requested URL: cookie A
                                        // with value v for host h is stored as "v;h". A later
                                        // cookie with the same name overwrites the earlier one.
                                        editor.putString(cookie.getName(), cookie.getValue() + ";" + host);
                                        editor.commit();
                                    }
                                    cookies = client.getCookieStore().getCookies();
                                    for (Cookie cookie : cookies) {
                                        Log.d("SPIRIT Debug[cookie after]",cookie.getName());
                                    }
                                    // The final response of the trust post takes the place of the
                                    // original response and goes to the normal parser.
                                    return postProcessResponse(response);
                                } catch(Exception ex) {
                                    Log.d("SPIRIT Debug[Error]", ex.getMessage());
                                    // The outer catch reports the failure.
                                    throw ex;
                                }
                            } else {
                                // ADFSの承認フォーム処理
                                Log.d("SPIRIT Debug[ADFS Auth Type]","承認フォーム");
                                Log.d("SPIRIT Debug[Server Response Form]",htmlCode);
                                // The service runs the interactive sign-in. Cancelling this task
                                // sends completion to onCancelled, and the work resumes when
                                // MyBroadcastReceiver gets the finished broadcast and calls
                                // basicAuthProcess.
                                AuthorizationService.startADFSAuthenticationService(AsyncDownloadActivity.this);
                                this.cancel(false);
                                return null;
                            }
                        }
                    }

                    // IsString here is the activity's field, not the one declared in the task
                    // subclasses. When set, the body is read as a JSONObject and its "warning"
                    // value lands in warning; no result is returned.
                    if (!IsString) {
                        return postProcessResponse(response);
                    } else {
                        JSONObject json = postProcessResponseJSONObject(response);
                        warning = json.getString("warning");
                        IsString = false;
                    }
                }
            } catch (Exception ex) {
                message.what = 99;
                message.obj = ex;
                mHandler.sendMessage(message);
                return null;
            }finally{
                this.client.getConnectionManager().shutdown();
                finallyProcess();
                IsString=false;
                IsFinish=true;
            }

            // Reached after the IsString path; the task's result is null.
            return null;
        }

        /**
         * AsyncTask objects are created on the UI thread, so this Handler is bound to that
         * thread's looper and its hooks run there.
         */
        protected Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // progressDialogを閉じる
                Date nowDate = new Date();
                // Every message lowers the counter once, whether it reports success or failure.
                processCount.setCount(processCount.getCount() - 1);
                if (progressDialog != null && progressDialog.isShowing() && processCount.getCount() <= 0) {
                    progressDialog.dismiss();
                    progressDialog = null;
                    Log.d("progressDialog Close Open=true",
                            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
                } else {
                    Log.d("progressDialog Close Open=false," + Integer.toString(processCount.getCount()),
                            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
                }

                if (msg.what == -1) {
                    successProcess();
                } else {
                    // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute if
                    // doInBackground has not returned yet.
                    AsyncDownloadTask.this.cancel(false);
                    if (msg.obj instanceof UnauthorizedException) {
                        basicAuthorization();
                    } else {
                        exceptionProcess();
                        getDefaultErrorListener().onErrorResponse(new VolleyError((Exception)msg.obj));
                    }
                }
            }
        };

        /**
         * Runs on the UI thread inside onPostExecute. If it throws, the handler gets a failure
         * message instead of a success.
         */
        protected void postExecuteProcess(T result) {
            //doInBackgroundメソッドの処理が完了した後の処理
        }

        protected void finallyProcess() {
        }

        protected void successProcess() {
        }

        protected void exceptionProcess() {
        }

        /**
         * Must be overridden to send the request. The base null makes the status read in
         * doInBackground throw.
         */
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            // オーバー－ライドするためのメソッドのためnull
            return null;
        }

        /**
         * Subclasses turn the response body into the task result.
         */
        protected T postProcessResponse(HttpResponse response) throws IOException, JSONException {
            // オーバー－ライドするためのメソッドのためnull
            return null;
        }

        /**
         * Used only when the activity's IsString is set.
         */
        protected JSONObject postProcessResponseJSONObject(HttpResponse response) throws IOException, JSONException {
            // オーバー－ライドするためのメソッドのためnull
            return null;
        }

        @Override
        protected void onPostExecute(T result) {
            // A success message is sent even for a null result, as long as postExecuteProcess does
            // not throw.
            try {
                postExecuteProcess(result);
                Message msg = new Message();
                msg.what = -1;
                mHandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = 99;
                msg.obj = ex;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        protected void onCancelled() {
            // Counts the cancelled task as finished, so the dialog can still close; no success or
            // failure hook runs.
            processCount.setCount(processCount.getCount() - 1);
            if (progressDialog != null && progressDialog.isShowing() && processCount.getCount() <= 0) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Hook called after a send or message post succeeds.
     */
    protected void requestDone() {
    }

    /**
     * Hook called after a JSON list task whose processFlag is false ends, whether it succeeded or
     * failed.
     */
    protected void jsonDone() {
    }

    /**
     * Hook called after a JSON list task with processFlag true ends; jsonArray holds the list, or
     * null after a failure.
     */
    protected void updateList() {

    }

    class AsyncJSONDownloadTask extends AsyncDownloadTask<JSONArray> {
        /**
         * Chooses which hook ends the task: updateList when true, jsonDone when false.
         */
        protected boolean processFlag;
        protected boolean IsString;

        AsyncJSONDownloadTask() {
            super();
        }

        @Override
        protected void successProcess() {
            if (processFlag) {
                updateList();
            } else {
                jsonDone();
            }
        }

        @Override
        protected void exceptionProcess() {
            // Clearing the list lets the hook tell a failure apart from a fresh result.
            jsonArray = null;
            if (processFlag) {
                updateList();
            } else {
                jsonDone();
            }
        }

        @Override
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            HttpGet req = new HttpGet(targetUrl);
            Date nowDate = new Date();
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.d("progressDialog is open2 = true",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            } else {
                Log.d("progressDialog is open2= false",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            }

            // Only the basic types send credentials; ADFS relies on the cookies loaded in
            // doInBackground.
            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                req.addHeader("Authorization", "Basic " + auth);
            }

            HttpResponse response;
            // Plain clients run with the prepared context; the SSL types go through MyHttpClient's
            // own execute.
            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                response = this.client.execute(req, context);
            } else {
                response = this.myClient.execute(req);
            }

            return response;
        }

        @Override
        protected JSONArray postProcessResponse(HttpResponse response) throws IOException, JSONException {
            String jsonText = null;

            StringBuilder builder = new StringBuilder();
            HttpEntity entity = response.getEntity();
            // Lines are joined without separators, which leaves JSON unchanged. The reader uses
            // the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            jsonText = builder.toString();

            JSONArray results = null;
            if (jsonText != null) {
                // Only the trailing version element is removed; this path does not compare
                // versions.
                results = withoutVersion(new JSONArray(jsonText));
            }

            return results;
        }

        @Override
        protected void postExecuteProcess(JSONArray result) {
            //doInBackgroundメソッドの処理が完了した後の処理
            jsonArray = result;
        }
    }

    /**
     * Variant whose JSONObject parser wraps a plain body so that doInBackground can read it as a
     * "warning" value.
     */
    class AsyncJSONDownloadTaskJSONObject extends AsyncDownloadTask<JSONObject> {
        protected boolean processFlag;
        protected boolean IsString;

        AsyncJSONDownloadTaskJSONObject() {
            super();
        }

        @Override
        protected void successProcess() {
            if (processFlag) {
                updateList();
            } else {
                jsonDone();
            }
        }

        @Override
        protected void exceptionProcess() {
            jsonArray = null;
            if (processFlag) {
                updateList();
            } else {
                jsonDone();
            }
        }

        @Override
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            HttpGet req = new HttpGet(targetUrl);
            Date nowDate = new Date();
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.d("progressDialog is open3 = true",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            } else {
                Log.d("progressDialog is open3= false",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            }

            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                req.addHeader("Authorization", "Basic " + auth);
            }

            HttpResponse response;
            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                response = this.client.execute(req, context);
            } else {
                response = this.myClient.execute(req);
            }

            return response;
        }

        @Override
        protected JSONObject postProcessResponseJSONObject(HttpResponse response) throws IOException, JSONException {
            String jsonText = null;

            StringBuilder builder = new StringBuilder();
            HttpEntity entity = response.getEntity();
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            jsonText = builder.toString();

            JSONObject results = null;
            if (jsonText != null) {
                // The raw body becomes the value of "warning": a body of "text" yields
                // {"warning":"text"}, from which getString returns text.
                jsonText = "{\"warning\":" + jsonText + "}";
                results = new JSONObject(jsonText);
                // Lowers the counter here as well as in the handler's decrement when the task
                // ends.
                StopProgress();
            }

            return results;
        }

        protected void postExecuteProcess(JSONArray result) {
            //doInBackgroundメソッドの処理が完了した後の処理
            jsonArray = result;
        }
    }

    class AsyncSendRequestTask extends AsyncDownloadTask<Void> {
        /**
         * DELETE or POST; any other value sends no request.
         */
        private REQUEST_TYPE reqMethod;
        private ArrayList message;
        private JSONObject objs;
        
        public AsyncSendRequestTask() {
            super();

        }
        public AsyncSendRequestTask(REQUEST_TYPE reqm) {
            this();
            // The other constructors chain through this one, so reqMethod is set for every task
            // created by sendData.
            reqMethod = reqm;
        }

        public AsyncSendRequestTask(REQUEST_TYPE reqm,ArrayList<String> messages) {
            this(reqm);
            message = messages;
        }
        public AsyncSendRequestTask(REQUEST_TYPE reqm,JSONObject json) {
            this(reqm);
            objs = json;
        }
                
        
        @Override
        protected void successProcess() {
            requestDone();
        }

        @Override
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            HttpResponse response = null;
            if (reqMethod == REQUEST_TYPE.DELETE) {
                HttpDelete req = new HttpDelete(targetUrl);
                Date nowDate = new Date();

                if (progressDialog != null && progressDialog.isShowing()) {
                    Log.d("progressDialog is open4 = true",
                            targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
                } else {
                    Log.d("progressDialog is open4= false",
                            targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
                }

                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                    req.addHeader("Authorization", "Basic " + auth);
                }

                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                    response = this.client.execute(req, context);
                } else {
                    response = this.myClient.execute(req);
                }
            } else if (reqMethod == REQUEST_TYPE.POST) {
                HttpPost req = new HttpPost(targetUrl);
                // A body is attached only when there is data, and the string list wins when both
                // are set.
                if (message != null||objs!=null) {
                	StringEntity se= null;
                	if (message != null){
                		JSONArray body = new JSONArray(message);
                		se = new StringEntity(body.toString());
                	}else if (objs != null){
                		se= new StringEntity(objs.toString());
                	}
                    req.setEntity(se);
                    // Because this header is set on the request itself, the client does not add
                    // the entity's own content type.
                    req.setHeader("Content-Type", "application/json");
                }

                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                    req.addHeader("Authorization", "Basic " + auth);
                }

                if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                    response = this.client.execute(req, context);
                } else {
                    response = this.myClient.execute(req);
                }
            }

            return response;
        }

        @Override
        protected Void postProcessResponse(HttpResponse response) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder builder = new StringBuilder();
                String aux = "";
                while ((aux = reader.readLine()) != null) {
                    builder.append(aux + "\n");
                }
                Log.d("Error", builder.toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected JSONObject postProcessResponseJSONObject(HttpResponse response) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder builder = new StringBuilder();
                String aux = "";
                while ((aux = reader.readLine()) != null) {
                    builder.append(aux + "\n");
                }
                Log.d("Error", builder.toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    class AsyncMessagePostTask extends AsyncDownloadTask<Void> {

        private String message;

        public AsyncMessagePostTask() {
            super();

        }

        public AsyncMessagePostTask(String mes) {
            this();
            message = mes;
        }

        @Override
        protected void successProcess() {
            requestDone();
        }

        @Override
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            HttpPost req = new HttpPost(targetUrl);
            HttpResponse response = null;

            Date nowDate = new Date();
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.d("progressDialog is open = true",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            } else {
                Log.d("progressDialog is open= false",
                        targetUrl + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(nowDate));
            }

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The image part is attached only when fileName is set; the bitmap is JPEG-compressed
            // at quality 50 and named with fileName.
            if (fileName != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byte[] data = bos.toByteArray();
                ByteArrayBody bab = new ByteArrayBody(data, fileName);
                reqEntity.addPart("Image", bab);
            }

            // The text is encoded as UTF-8, so non-ASCII messages arrive unchanged.
            reqEntity.addPart("Message", new StringBody(message, Charset.forName("UTF-8")));
            req.setEntity(reqEntity);

            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                req.addHeader("Authorization", "Basic " + auth);
            }

            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                response = this.client.execute(req, context);
            } else {
                response = this.myClient.execute(req);
            }

            return response;
        }

    }

    class AsyncDownloadBitmapTask extends AsyncDownloadTask<Bitmap> {
        private ImageView imageView = null;
        private InputStream in = null;
        private ByteArrayOutputStream out = null;
        private String imageUrl = null;

        /**
         * imageUrl is only the cache key; the address actually fetched is the one passed to
         * execute.
         */
        public AsyncDownloadBitmapTask(ImageView view, String url) {
            super();
            imageView = view;
            imageUrl = url;
        }

        @Override
        protected HttpResponse doRequest(HttpContext context, String targetUrl, String auth) throws ClientProtocolException, IOException {
            HttpGet req = new HttpGet(targetUrl);
            HttpResponse response = null;

            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.SSLBASIC)) {
                req.addHeader("Authorization", "Basic " + auth);
            }

            if ((authType == REQUEST_TYPE.BASIC) || (authType == REQUEST_TYPE.ADFS)) {
                response = this.client.execute(req, context);
            } else {
                response = this.myClient.execute(req);
            }

            return response;
        }

        @Override
        protected Bitmap postProcessResponse(HttpResponse response) throws IOException, JSONException {
            // The body is copied in 1024-byte chunks: a 2500-byte body is read as 1024, 1024 and
            // 452 bytes, then -1 ends the loop.
            byte[] buf = new byte[1024];
            int size;

            in = response.getEntity().getContent();
            out = new ByteArrayOutputStream();

            while (true) {
                size = in.read(buf);
                if (size == -1)
                    break;
                out.write(buf, 0, size);
            }

            byte[] byteArray = out.toByteArray();
            // Returns null when the bytes are not a decodable image.
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }

        @Override
        protected void finallyProcess() {
            // Closes the streams opened by the parser; a close failure is reported to the handler
            // as an error.
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception ex) {
                Message msg = new Message();
                msg.what = 99;
                msg.obj = ex;
                mHandler.sendMessage(msg);
            }
        }

        @Override
        protected void postExecuteProcess(Bitmap result) {
            //doInBackgroundメソッドの処理が完了した後の処理
            if (result != null) {
                // Only decoded bitmaps are cached, but the view is updated either way, so a failed
                // decode clears the image.
                ImageCache.setImage(imageUrl, result);
            }
            imageView.setImageBitmap(result);
        }
    }

    /*ログイン終了用のブロードキャスト*/
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The authorization service is stopped on every broadcast. "Error" opens the account
            // screen from the parent activity where there is one, else from this screen; any other
            // status continues with basicAuthProcess.
            Intent serviceIntent = new Intent(AsyncDownloadActivity.this, AuthorizationService.class);
            stopService(serviceIntent);
            // The broadcast must carry a "Status" string extra, since the comparison is made on
            // that value.
            String status = intent.getExtras().getString("Status");
            if (status.equals("Error")) {
                Intent i = new Intent(getParent() == null ? AsyncDownloadActivity.this : getParent(), AccountActivity.class);
                startActivity(i);
            } else {
                basicAuthProcess();
            }
        }
    }

    /**
     * Both fields are set in onResume and cleared in onPause; the null check there stops a second
     * unregister.
     */
    IntentFilter intentFilter;
    MyBroadcastReceiver receiver;

    /**
     * Receives the cached body bytes from loadCachedRequest, with a list's trailing version
     * element already removed.
     */
    interface CachedRequestLoadListener {
        void onLoad(byte[] cachedResult);
    }
}
