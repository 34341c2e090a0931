/*
 * Abstract base for message detail screens. onCreate reads the community and statement from the
 * intent extras, then calls the subclass's setContents. setContents builds the page through the
 * setInformation overloads, setImageData and Detailweb, which append views to detailBase in the
 * order they are called. The menu opens NewsUrl in an external app and, when NewsManageUnread is
 * true, marks the item unread. Marking unread and pressing back both store RELOAD_FLAG in the
 * NAV_RELOAD preferences and finish with RESULT_OK. read() posts the read state and is reached
 * through GotoWebButton.
 */
package jp.ac.lanrodor.spirit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Properties;
import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;

public abstract class MessageDetailActivity extends AsyncDownloadActivity {
    /**
     * Both fields stay null when the intent has no extras, yet the menu, GotoPage, Unread and read
     * dereference statement, so callers must supply SELECTED_STATEMENT.
     */
    protected Community community;
    protected Statement statement;

    private Boolean isMenu = false;
    private LinearLayout detailBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            community = (Community) bundle.getSerializable("SELECTED_COMMUNITY");
            statement = (Statement) bundle.getSerializable("SELECTED_STATEMENT");
        }

        detailBase = (LinearLayout) findViewById(R.id.detailBase);

        // Runs after detailBase is found, because subclasses add their views to it.
        setContents();

    }

    /**
     * レイアウトにvalueをWebViewで表示する。
     */
    @SuppressLint("SetJavaScriptEnabled")
	protected void Detailweb(String value,boolean isUrl) {
        // WebViewの作成
        WebView webview =
                new WebView(this);
        // With isUrl, value is a page address loaded through myWebClient with JavaScript and zoom
        // enabled and a wide viewport shown in overview mode.
        if(isUrl){
            webview.setWebViewClient(new myWebClient());
            webview.getSettings().setJavaScriptEnabled(true);
            webview.setScrollContainer(true);
            webview.setScrollbarFadingEnabled(true);
            webview.setVerticalScrollBarEnabled(true);
            webview.setHorizontalScrollBarEnabled(true);

            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setSupportZoom(true);
            webview.setClickable(false);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.setInitialScale(1);
            webview.getSettings().setLightTouchEnabled(false);
            webview.loadUrl(value);}
        else{
            // Otherwise value is HTML markup, loaded as UTF-8 with an empty base URL.
            webview.loadDataWithBaseURL("", value, "text/html", "UTF-8", "");
        }
        webview.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        // レイアウトに追加
        detailBase.addView(webview);

        // The button appears whenever web content is added and opens NewsUrl through GotoPage.
        final Button vButton=(Button)findViewById(R.id.gotopage_button);
        vButton.setVisibility(View.VISIBLE);
        vButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		GotoPage();
        	}
        });

        // Viewのサイズが決まったら行う
        vButton.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

              ScrollView scrollView =
                (ScrollView) findViewById(R.id.message_detail_scroll);

              // scrollViewのレイアウトを変更
              ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
              // 余白が変わらないときは設定しない(設定すると再びレイアウトされる)
              if (mlp.bottomMargin == vButton.getHeight()) {
                return;
              }
              mlp.setMargins(0, 0, 0, vButton.getHeight());
              scrollView.setLayoutParams(mlp);
            }
        });
    }

    /**
     * メニュー表示フラグを立て、既読を送信する
     */
    protected void GotoWebButton(String url) {

        // read() does nothing when the statement has no ID.
        isMenu= true;

        read();

    }


    /**
     * webViewで表示
     *
     */
    public class myWebClient extends WebViewClient
    {
        ProgressDialog mDialog;
        String Tempurl ="";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // 最初のページの読み込み時のみ
            if(Tempurl.equals(""))
            {
                showProgress();
                super.onPageStarted(view, url, favicon);
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in both branches means the WebView never loads a URL on its own; the
            // URL is either loaded here explicitly or handed to BrowserActivity.
            if(!Tempurl.equals("")) {

                Intent intent= new Intent(MessageDetailActivity.this, BrowserActivity.class);
                intent.putExtra("URL",url);
                startActivity(intent);
            } else {
                Log.d("loadUrl","");
                view.loadUrl(url);
            }

            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            if(Tempurl.equals(""))
            {
                // Recording the first finished URL switches the client to opening later links in
                // BrowserActivity.
                Tempurl = url;
            }

            Log.i("Loaded","Finished loading URL: " +url);
            onPause();
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onPause();
        }

    }



    /**
     * レイアウトにvalueを表示する
     */
    protected void setInformation(String value) {

        // textViewの作成
        TextView textView = new TextView(this);
        // Autolinking is off (mask 0), so addresses in the text stay plain and cannot be tapped.
        textView.setTextSize(18f);
        textView.setTextColor(Color.BLACK);
        textView.setAutoLinkMask(0);
        textView.setText(value);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 5, 0, 5);
        textView.setLayoutParams(layoutParams);

        // レイアウトに追加
        detailBase.addView(textView);
    }

    /**
     * The label comes from a string resource and is bold. The content sits 15 px to its right,
     * since setMargins takes pixels.
     */
    protected void setInformation(int labelId, String content) {
        // レイアウト
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);

        // textViewの作成
        TextView labelView = new TextView(this);
        labelView.setTextSize(18f);
        labelView.setTextColor(Color.BLACK);
        labelView.setText(labelId);
        labelView.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.setMargins(0, 5, 0, 5);
        labelView.setLayoutParams(labelLayoutParams);
        ll.addView(labelView);

        TextView contentView = new TextView(this);
        contentView.setTextSize(18f);
        contentView.setTextColor(Color.BLACK);
        contentView.setText(content);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.setMargins(15, 5, 0, 5);
        contentView.setLayoutParams(contentLayoutParams);
        ll.addView(contentView);

        // レイアウトに追加
        detailBase.addView(ll);
    }


    /**
     * レイアウトにvalueを（解説付きで）表示する
     */
    protected void setInformation(String Labelvalue, String value) {
        // 親レイアウト
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);

        // textViewの作成
        TextView labelview = new TextView(this);
        labelview.setTextSize(18f);
        labelview.setTextColor(Color.BLACK);
        labelview.setText(Labelvalue);
        labelview.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams labellayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labellayout.setMargins(0, 5, 0, 5);
        labelview.setLayoutParams(labellayout);
        ll.addView(labelview);

        // textViewの作成
        TextView textView = new TextView(this);
        textView.setTextSize(18f);
        textView.setTextColor(Color.BLACK);
        textView.setText(value);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(15, 5, 0, 5);
        textView.setLayoutParams(layoutParams2);
        ll.addView(textView);

        // レイアウトに追加
        detailBase.addView(ll);
    }

    /**
     * レイアウトに画像を表示する
     * @param imageUrl
     */
    protected void setImageData(String imageUrl) {
        // imageViewの作成
        ImageView imageview = new ImageView(this);

        // レイアウト
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 5, 0, 5);
        imageview.setScaleType(ImageView.ScaleType.FIT_START);
        // The 200 px minimum height reserves space before the image arrives from
        // loadImageFromNetworkOrCache.
        imageview.setMinimumHeight(200);

        loadImageFromNetworkOrCache(this, imageview, imageUrl);

        // レイアウトに追加
        detailBase.addView(imageview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt on each call. NewsType "yobidashi" or "rishu_error" leaves it empty.
        // Any exception returns true with the items added so far, so a missing NewsManageUnread
        // property leaves only the go-to-page item.
        try{
            menu.clear();
            Properties props = statement.getProperties();
            if(props.getProperty("NewsType") != null
                    && (props.getProperty("NewsType").getValue().equals("yobidashi")
                    || props.getProperty("NewsType").getValue().equals("rishu_error")
                )
            ){
                return true;
            }
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.gotopage);
            if(props.getProperty("NewsManageUnread").getValue().equals("true")){// 新着・回覧の既読管理でメニューを出すかどうか
                menu.add(1, Menu.FIRST+1, Menu.NONE, R.string.Unread);
            }
            return super.onCreateOptionsMenu(menu);
        }catch(Exception e){
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:	// ページを開く
                GotoPage();
                break;
            case Menu.FIRST+1:
                Unread();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * ページを開くメニュー選択
     */
    private void GotoPage(){
        Property url = statement.getProperties().getProperty("NewsUrl");

        // With no NewsUrl property or no value, nothing happens; otherwise the address goes to any
        // app that handles ACTION_VIEW.
        if(url == null) return;
        if(url.getValue() == null) return;

        Uri uri = Uri.parse(url.getValue());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * 未読メニュー選択
     */
    private void Unread(){
        String listitemId = statement.getId();

        if(listitemId == null) return;
        if(listitemId.isEmpty()) return;

        String url="";
        try {
            // The whole path is URL-encoded, slashes included, so ID "42" becomes
            // "unread%2Flistitem%2F42". If encoding threw, the unencoded path would be sent
            // instead.
            url= "unread/listitem/"+listitemId;
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {}

        sendData(url, REQUEST_TYPE.POST);

        // The stored flag tells the screen that reads NAV_RELOAD to refresh after this one
        // finishes.
        SharedPreferences pref =
                getSharedPreferences(
                        "NAV_RELOAD", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("RELOAD_FLAG", true);
        editor.commit();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 既読を送信する
     */
    private void read(){
        // The same request as Unread with the read path, but the screen stays open.
        String listitemId = statement.getId();

        if(listitemId == null) return;
        if(listitemId.isEmpty()) return;

        String url="";
        try {
            url= "read/listitem/"+listitemId;
            url = URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {}

        sendData(url, REQUEST_TYPE.POST);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back stores the reload flag and finishes, then still passes the key to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            SharedPreferences pref =
                    getSharedPreferences(
                            "NAV_RELOAD",
                            MODE_PRIVATE
                    );
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("RELOAD_FLAG", true);
            editor.commit();
            setResult(RESULT_OK);
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    // 各ページにより異なるものを実装する
    protected abstract void setContents();
    @Override
    protected void basicAuthProcess(){
    }
    @Override
    protected void updateList(){
    }

}
