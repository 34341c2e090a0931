/*
 * Shows the link list fetched from the "link" request and lets the user choose links to post to
 * "/mylist/add_links". onCreate builds one reusable request whose response goes to updateLinkList.
 * updateLinkList rebuilds the shared items list and the adapter's titles, then resets each row's
 * check from the link's ShowEveryone and InMyList properties. onResume reads a one-shot reload
 * flag from the TAB_RELOAD preferences; when the flag is set, it shows cached data and then
 * enqueues a fresh request. The options menu switches the ListView between CHOICE_MODE_NONE and
 * CHOICE_MODE_MULTIPLE. getView reads that mode to decide whether a row tap opens the link or
 * toggles its check, and the OK and Cancel buttons both return to CHOICE_MODE_NONE.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * リンク一覧を表示する画面
 */
public class LinkActivity extends AsyncDownloadActivity {
    private ListView listView;
    private CheckedAdapter adapter;
    private SpiritRequest<JSONArray> mLinkRequest; // /link/にアクセスするリクエスト
    private boolean reloadFlag; // リストを再読み込みする場合はtrue、キャッシュを表示する場合はfalse
    /**
     * The bar holding the OK and Cancel buttons; changeListViewChoiceMode shows it in
     * multiple-choice mode and hides it otherwise.
     */
    private LinearLayout buttonsToAddMyList;
    private Button buttonToAddMyList;
    private Button buttonToCancelAddingMyList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link);

        // リクエストを準備
        mLinkRequest = getDefaultSpiritRequestBuilder("link", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(org.json.JSONArray rawResponse) {
                updateLinkList(rawResponse);
            }
        }).build();

        listView = (ListView) findViewById(R.id.link_list);
        adapter = new CheckedAdapter(this, R.layout.link_item, android.R.id.text1);
        listView.setAdapter(adapter);

        // Starting true makes the first onResume fetch data, unless a stored RELOAD_FLAG of false
        // overrides it.
        reloadFlag = true;

        buttonsToAddMyList = (LinearLayout) findViewById(R.id.add_mylist_buttons);
        buttonsToAddMyList.setVisibility(View.GONE);
        buttonToAddMyList = (Button) findViewById(R.id.add_mylist_ok);
        buttonToAddMyList.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// The checked set includes links already in the mylist and ShowEveryone links,
        		// because initializeChecked pre-checks them, so the posted IDs are every checked
        		// link and not only newly ticked ones.
        		List<Statement> checkedLinks = adapter.getCheckedLinks();
        		ArrayList<String> checkedLinkIds = new ArrayList<String>();
        		for(Statement link: checkedLinks){
        			checkedLinkIds.add(link.getId());
        		}
        		sendData("/mylist/add_links", REQUEST_TYPE.POST, checkedLinkIds);
        		// 送信直後、リンクリストを更新
        		enqueueRequest(LinkActivity.this.mLinkRequest);
        		// Leaving multiple-choice mode hides the buttons and redraws the rows without
        		// check marks.
        		changeListViewChoiceMode(ListView.CHOICE_MODE_NONE);
        	}
        });
        buttonToCancelAddingMyList = (Button) findViewById(R.id.add_mylist_cancel);
        buttonToCancelAddingMyList.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		// 取り消したチェックは送らない
        		adapter.initializeChecked();
        		// initializeChecked has just rebuilt `checked` from items, which drops every
        		// toggle made since entering add mode.
        		changeListViewChoiceMode(ListView.CHOICE_MODE_NONE);
			}
        });

    }

    /**
     * 指定されたリンクがマイリストから一律に表示されているかを返す
     */
    private boolean isLinkShownEveryone(Statement link) {
        // Expects every link to carry a ShowEveryone property, because the result of getProperty
        // is dereferenced directly; the comparison ignores case, so "TRUE" also counts.
        return link.getProperties().getProperty("ShowEveryone").getValue()
                .equalsIgnoreCase("true");
    }

    /**
     * 指定されたリンクがマイリストで表示されるかどうかを返す
     * ShowEveryoneがtrueのリンクも現在マイリストに表示されている場合trueが返される
     */
    private boolean isLinkShownInMyList(Statement link) {
        // Because of short-circuiting, InMyList is read only when ShowEveryone is not true, so a
        // ShowEveryone link reports true even without that property.
        return isLinkShownEveryone(link)
                || link.getProperties().getProperty("InMyList").getValue()
                .equalsIgnoreCase("true");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // リロードフラグをSharedPreferenceから取得
        SharedPreferences tabSetting
                = this.getSharedPreferences("TAB_RELOAD", MODE_PRIVATE);
        // Without the key, reloadFlag keeps its value, which is false after the first load.
        // Removing the key makes another screen's request apply to one resume only.
        if(tabSetting.contains("RELOAD_FLAG")){
            reloadFlag = tabSetting.getBoolean("RELOAD_FLAG", true);
            // 一度取得したフラグは初期値に戻す
            SharedPreferences.Editor tabSettingEditor = tabSetting.edit();
            tabSettingEditor.remove("RELOAD_FLAG");
            tabSettingEditor.commit();
        }

        // Later resumes skip fetching unless RELOAD_FLAG was stored as true or basicAuthProcess
        // set the flag.
        if (reloadFlag) {
            // 一旦キャッシュされたデータが残っていればそれを表示
            loadCachedRequest(mLinkRequest, new CachedRequestLoadListener() {
                @Override
                public void onLoad(byte[] data) {
                    try {
                        JSONArray links = new JSONArray(new String(data));
                        updateLinkList(links);
                    } catch (JSONException e) {
                        SpiritLog.e("キャッシュされているリンクのフォーマットが不正です。 詳細: %s",
                                e.getMessage());
                    }
                }
            });
            enqueueRequest(mLinkRequest);
            reloadFlag = false;
        }

        // タイトルバーの文字列をセット
        this.getParent().setTitle(
                R.string.Link
        );
    }

    @Override
    protected void basicAuthProcess() {
        // Besides refreshing, this makes the next onResume fetch the list again.
        reloadFlag = true;
        refreshListData();
    }

    @Override
    protected void updateList() {
        // jsonArray is the inherited field holding the last downloaded array.
        updateLinkList(jsonArray);
    }

    /**
     * リンク一覧を表示する
     */
    protected void updateLinkList(JSONArray response) {
        // A null response leaves the current rows and checks untouched.
        if (response == null) {
            return;
        }

        // The old list object is emptied before items points at the newly converted one.
        if (items != null) {
            items.clear();
        }

        items = SpiritUtility.toStatementArrayList(response);

        // Rows hold titles only; row i stands for items.get(i). initializeChecked, getCheckedLinks
        // and getView all depend on this index pairing.
        adapter.clear();
        for (int i = 0; i < items.size(); i++) {
            Statement link = (Statement) items.get(i);
            adapter.add(link.getTitle());
        }

        adapter.initializeChecked();

        // Redraws the rows so getView applies the new check states.
        adapter.notifyDataSetChanged();
    }

    /**
     * Succeeds when java.net.URL can parse the string, with no network access; a bare host name
     * without a scheme fails with MalformedURLException.
     */
    public static boolean ValidateURL(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }


    /**
     * Keeps per-row check state in `checked`, keyed by row position and separate from the
     * ListView's own choice state; getView draws from it and the row click listener writes to it.
     */
    private class CheckedAdapter extends ArrayAdapter<String> {
    	/**
    	 * SparseBooleanArray.get returns false for a position never put.
    	 */
    	public SparseBooleanArray checked = new SparseBooleanArray();

        public CheckedAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            initializeChecked();
		}

		/**
		 * checked配列を初期化する。
		 * 各要素の値は、その要素が対応するリンクがマイリストに既に追加されているか否か
		 */
		public void initializeChecked() {
	    	// Reads items.get(i) for each row the ListView reports. Each row starts checked when
	    	// its link is already in the mylist or shown to everyone.
	    	for (int i = 0; i < listView.getCount(); i++) {
				checked.put(i, isLinkShownInMyList((Statement) items.get(i)));
			}
		}

		/**
		 * チェックされた（マイリストへの追加を要求された）リンクをリストに入れて返す
		 */
		public List<Statement> getCheckedLinks(){
			List<Statement> checkedLinks = new ArrayList<Statement>();

			// Returns the checked links in row order.
			for (int i = 0; i < listView.getCount(); i++) {
				if(checked.get(i)){
					checkedLinks.add((Statement) items.get(i));
				}
			}
			return checkedLinks;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);

			// 選択されたリンクのStatementをitemsから取得
            final int finalPosition = position;
            final Statement link = (Statement) items.get(position);
			// The listener checks the choice mode when the row is tapped rather than when it is
			// drawn, so a tap after a mode switch behaves correctly even before a redraw.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		            // ブラウザ起動時に読み込むURLを格納
		            Property Url = link.getProperties().getProperty("URL");
		            if (!isAddingLinksToMyList() && ValidateURL(Url.getValue())) {
		                // This one fixed address opens in an external browser through ACTION_VIEW;
		                // every other valid URL goes to BrowserActivity as the "URL" extra.
		                if (Url.getValue().equals("http://library.lanrodor.ac.jp/")) {
                            // 端末にインストールされたブラウザで開く
		                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Url.getValue())));
		                } else {
                            // webViewで開く
		                    Intent intent = new Intent(LinkActivity.this, BrowserActivity.class);
		                    intent.putExtra("URL", Url.getValue());
		                    startActivity(intent);
		                }
		            }
		            // In add mode ShowEveryone links cannot be toggled. Saving the new state in
		            // `checked` keeps it when the row is recycled and redrawn.
		            if (isAddingLinksToMyList() && !isLinkShownEveryone(link)) {
		            	CheckedTextView checkedTextView = findCheckedTextView(v);
		            	checkedTextView.toggle();
		            	checked.put(finalPosition, checkedTextView.isChecked());
		            }

				}
			});

			// アイテムレイアウトが当初の/res/layout/link_item.xmlからたとえMULTIPLE_CHOICEになっても変わらず
			// よって見つけたCheckedTextViewを直接レイアウトする
			CheckedTextView checkedTextView = findCheckedTextView(v);
			// Cleared on every draw because convertView may be a row drawn in add mode; the check
			// box is restored below only while add mode is on.
			checkedTextView.setCheckMarkDrawable(null);
			checkedTextView.setTextColor(getResources().getColor(android.R.color.black));

			// 新規追加モードに入っているとき
			if (isAddingLinksToMyList()) {
				// Uses the theme's multiple-choice indicator as the check mark. recycle releases
				// the TypedArray once the drawable has been taken.
				TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.listChoiceIndicatorMultiple});
				// フィールドが定義されていない場合はnullが返る
				checkedTextView.setCheckMarkDrawable(ta.getDrawable(0));
				ta.recycle();
			}

			// ShowEveryoneが設定されているリンクはマイリストへの追加ができない
			checkedTextView.setEnabled(!isLinkShownEveryone(link));

			// The check comes from `checked` rather than the ListView's choice state, so it
			// survives mode switches until initializeChecked resets it.
			checkedTextView.setChecked(checked.get(position));

            // アイコンの取得と表示
            ImageView image = (ImageView) v.findViewById(R.id.link_icon);
            String imageURL = ((Statement) items.get(position)).getImage();
            if (image != null) {
                // The icon loads only when the row layout has a link_icon view.
                loadImageFromNetworkOrCache(LinkActivity.this, image, imageURL);
            }

			return v;
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.FIRST means reload and Menu.FIRST+1 means enter add mode; onOptionsItemSelected
        // matches these IDs.
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.Reload).setIcon(
                android.R.drawable.ic_menu_rotate);
        menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, R.string.link_add_mylist).setIcon(
        		android.R.drawable.ic_menu_add);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(Menu.FIRST).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case Menu.FIRST:
            	// リンク一覧の再取得
                enqueueRequest(mLinkRequest);
                break;
            case Menu.FIRST+1:
            	// マイリストへの追加
            	changeListViewChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            	break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The one place the mode changes, which keeps the button bar's visibility in step with it.
     * setChoiceMode runs before the switch, so CHOICE_MODE_SINGLE is already applied when the
     * exception is thrown.
     */
    private void changeListViewChoiceMode(int mode) {
    	listView.setChoiceMode(mode);
		switch (mode) {
		case ListView.CHOICE_MODE_MULTIPLE:
			buttonsToAddMyList.setVisibility(View.VISIBLE);
			break;
		case ListView.CHOICE_MODE_NONE:
			buttonsToAddMyList.setVisibility(View.GONE);
			break;
		default:
			throw new UnsupportedOperationException("ListView.CHOICE_MODE_SINGLEはサポートされていません。");
		}
		// 表示中の行のチェック欄を描き直す
		adapter.notifyDataSetChanged();
	}

    /**
     * マイリストにリンクを追加しようとしている状態かどうかを確認する
     */
    private boolean isAddingLinksToMyList(){
    	// The ListView's choice mode is the only add-mode flag; any mode other than NONE counts.
    	return listView.getChoiceMode() != ListView.CHOICE_MODE_NONE;
    }

    /**
     * 指定した親View内でCheckedTextViewを探す
     */
	private CheckedTextView findCheckedTextView(View v) {
		// Searches only the direct children of v, which must be a ViewGroup, and returns the first
		// CheckedTextView. Callers use the result without a null check, so each row layout needs
		// one as a direct child.
		for(int i=0; i < ((ViewGroup) v).getChildCount();i++){

			if(((ViewGroup) v).getChildAt(i) instanceof CheckedTextView){
				return (CheckedTextView) ((ViewGroup) v).getChildAt(i);
			}
		}
		return null;
	}
}
