/*
 * Base screen for one community's statement list, loaded in pages from "community/<id>" through a
 * request builder. onCreate reads the selected community, fills the title area, builds the request
 * builders and wraps the list with a tappable header and footer. Answers reach
 * updateSelectedCommunity, which either replaces items or appends a page depending on type. The
 * header reloads from the first page and the footer loads the next one. Before a footer tap sends
 * its request, requestData records the scroll position, and updateSelectedCommunity restores it
 * once the page arrives.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 選択されたコミュニティを表示するActivity。
 * 子クラスはAdapterを返す<code>getAdapter</code>メソッドと
 * リストがクリックされた際の処理を決める<code>onItemClickProcess</code>を実装すること。
 */
public abstract class SelectedCommunityActivity extends AsyncDownloadActivity implements AdapterView.OnItemClickListener{

	/**
	 * Number of statements requested per page.
	 */
	protected static final int LIST_COUNT = 5;
	/**
	 * Position of the first statement in the request. Paging counts from 1, so the next page
	 * starts at items.size() + START_INDEX.
	 */
	protected static final int START_INDEX = 1;
	/**
	 * Builder for the "mylist" request, which is sent once in onCreate and whose answer is
	 * ignored.
	 */
	private SpiritRequest.SpiritRequestBuilder<JSONArray> mMylistRequestBuilder;
	private SpiritRequest.SpiritRequestBuilder<JSONArray> mSelectedCommunityRequestBuilder;
	protected Community community;
	protected StatementAdapter adapter;
	/**
	 * Source of the pending request. None is a plain load or reload, HEAD is a header tap and TAIL
	 * is a footer tap. Only TAIL appends, while the other two replace the list.
	 */
	enum ListRequestType { None, HEAD, TAIL }

	private boolean reloadFlag;
	protected ListView listView;
	private View headerView;
	private View footerView;
	private ListRequestType type;
	private int position;
	/**
	 * position and y hold the first visible row and its top offset, captured before a TAIL request
	 * and reapplied after the page is appended.
	 */
	private int y;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.selected_community);


		Date now1 = new Date();
		SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ssSSS");
		Log.d("JSON STAR", sd.format(now1));
		TextView text;
		ImageView icon;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// リロードするかどうか
			reloadFlag = bundle.getBoolean("RELOAD_FLAG");
			// 選択されたコミュニティ
			community = (Community) bundle.getSerializable("SELECTED");
			// The community is required here: the lines below and onResume dereference it without
			// checks.
			targetUrl = "community/" + community.getId();

			// タイトル表示部分にコミュニティのタイトルを表示する
			text = (TextView) findViewById(R.id.title_text);
			if(text != null) {
				text.setTypeface(Typeface.DEFAULT_BOLD);
				text.setText(community.getTitle());
			}

			// 説明表示部分にコミュニティの説明文を表示する
			text = (TextView) findViewById(R.id.description_text);
			if(text != null) {
				text.setTypeface(Typeface.DEFAULT);
				text.setText(community.getDescription());
			}

			// コミュニティのアイコンが存在する場合はアイコンの表示をする
			if(community.getImage() != null) {
				icon = (ImageView) findViewById(R.id.icon);
				if(icon != null) {
					loadImageFromNetworkOrCache(this, icon, community.getImage());
				}
			}

			// 選択されたコミュニティ情報のリクエストビルダーを設定
			mSelectedCommunityRequestBuilder = getDefaultSpiritRequestBuilder("community/" + community.getId(), new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray array) {
					updateSelectedCommunity(array);
				}
			});

			// マイリストをコールするだけのリクエストビルダーを設定
			mMylistRequestBuilder = getDefaultSpiritRequestBuilder("mylist", new Response.Listener<JSONArray>() {
				@Override
				public void onResponse(JSONArray response) {

				}
			});
			// リクエストを投げる
			enqueueRequest(mMylistRequestBuilder.build());
		}

		Date now2 = new Date();
		sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Log.d("JSON End", sd.format(now2));
		// ListViewの初期設定
		listView = (ListView) findViewById(R.id.statement_list);
		// The header takes list position 0 and the footer follows the last item. onItemClick
		// depends on these positions.
		listView.setOnItemClickListener(this);
		// ListViewのヘッダーの初期設定
		headerView = makeHeaderView();
		listView.addHeaderView(headerView);
		// ListViewのフッターの初期設定
		footerView = makeFooterView();
		listView.addFooterView(footerView);
		// Adapterの設定
		adapter = getAdapter(R.layout.statement_row);

		Date now3 = new Date();
		sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Log.d("JSON List View", sd.format(now3));

		listView.setAdapter(adapter);
	}

	private View makeHeaderView() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.selected_list_header, null);
	}

	private View makeFooterView() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(R.layout.selected_list_footer, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setTitle(community.getTitle());
		// The preference flag is read once and then removed, so it affects only this resume.
		SharedPreferences preferences = getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
		if(preferences.contains("RELOAD_FLAG")){
			// リロードするかどうか？
			reloadFlag = preferences.getBoolean("RELOAD_FLAG", true);
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("RELOAD_FLAG");
			editor.commit();
		}

		if(reloadFlag) {
			type = ListRequestType.None;
			// Any cached copy of the answer is shown first, and then the network request is sent,
			// which triggers a second update.
			SpiritRequest<JSONArray> request = mSelectedCommunityRequestBuilder.build();
			loadCachedRequest(request, new CachedRequestLoadListener() {
	            @Override
	            public void onLoad(byte[] content) {
	                try {
	                	updateSelectedCommunity(new JSONArray(new String(content)));
	                } catch (JSONException e) {
	                    SpiritLog.e("キャッシュされている対象コミュニティのデータのフォーマットが不正です。 詳細: %s", e.getMessage());
	                }
	            }
	        });
			enqueueRequest(request);
			// The flag is cleared so later resumes do not refetch unless it is set again.
			reloadFlag = false;
		}
	}

	/**
	 * 基本コンテントの処理を行う。
	 */
	@Override
	protected void basicAuthorization()
	{
		// Setting type to None makes the resulting answer replace the list instead of appending to
		// it.
		type = ListRequestType.None;
		// 選択したコミュニティのリロード & list の表示
		refreshListData(START_INDEX, LIST_COUNT);
	}

	@Override
	protected void updateList() {
		updateSelectedCommunity(jsonArray);
	}

	/**
	 * A null answer hides the footer and leaves the current list as it is.
	 */
	protected void updateSelectedCommunity(JSONArray statements) {
		if(statements == null) {
			footerView.setVisibility(View.INVISIBLE);
			return;
		}
		// The "load more" page is appended; every other answer replaces the list.
		if(type == ListRequestType.TAIL) {
			items.addAll(SpiritUtility.toStatementArrayList(statements));
		} else {
			// Replaces the reference in items with a newly built list instead of clearing the old
			// one.
			setupData(SpiritUtility.toStatementArrayList(statements));
		}

		// The footer, which loads more, is shown only when at least one statement is present.
		if(items.size() <= 0) {
			footerView.setVisibility(View.INVISIBLE);
		} else {
			footerView.setVisibility(View.VISIBLE);
		}

		adapter.updateItems(items);
		adapter.notifyDataSetChanged();

		if(type == ListRequestType.TAIL){
			// After an append, the list scrolls back to the row and offset saved in requestData so
			// it does not jump.
			listView.setSelectionFromTop(position, y);
		}
	}

	@Override
	protected void basicAuthProcess()
	{
		// コンテントの取得処理を行う
		requestData();
	}

	private void requestData(){

		switch(type) {
		case HEAD:
		case None:
			// HEAD and None both fetch the first page. For example, with START_INDEX 1 and
			// LIST_COUNT 5 they request startIndex=1 and count=5.
			fetchSelectedCommunityData(START_INDEX, LIST_COUNT);
			break;
		case TAIL:
			// With 5 statements loaded, this asks for startIndex=6 and count=5.
			fetchSelectedCommunityData(items.size() + START_INDEX, LIST_COUNT);
			position = listView.getFirstVisiblePosition();
			// Saves the first visible child's top offset so the scroll can be restored after the
			// append.
			y = listView.getChildAt(0).getTop();
			break;
		}
	}

	private void setupData(ArrayList <Statement> items) {
		this.items = items;
	}

	/**
	 * リストがクリックされたときの処理を行う。<br/>
	 * 基底クラスによってステートメントが<code>items</code>に設定されているものとする。
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
		// An empty list lets the footer check below work before any data has arrived.
		if(this.items == null)
			items = new ArrayList<Statement>();

		// Because the header sits at position 0, the footer's position is items.size() + 1. With 3
		// statements, row 4 is the footer.
		if(row == 0 || row == items.size() + 1) {
			if(row == 0) {
				type = ListRequestType.HEAD;
			} else {
				type = ListRequestType.TAIL;
			}
			requestData();
		} else {
			// 表データの N - 1 の要素がクリックされたと考える
			Statement statement = (Statement) items.get(row - 1);
			if(statement.getProperties() != null){
				// In every subclass, a statement whose NewsType is "request" opens the pending
				// detail screen instead of the subclass handler.
				Property property = statement.getProperties().getProperty("NewsType");
				if(property != null && property.getValue().equals("request")){
					Intent intent = new Intent(this, PendingMessageDetailActivity.class);
					intent.putExtra("SELECTED_STATEMENT", statement);
					intent.putExtra("SELECTED_COMMUNITY", community);
					startActivityForResult(intent, 0);
					return;
				}
			}
			// Subclasses receive the item index with the header already subtracted.
			onItemClickProcess(parent, view, row - 1, id);
		}
	}

	/**
	 * 子クラスのリストがクリックされたときの処理を行う。
	 */
	public abstract void onItemClickProcess(AdapterView<?> parent, View view, int rows, long id);

	/**
	 * 指定されたレイアウトリソースを使うAdapterを返す。
	 * @return コミュニティの種類に対応したStatementAdapter
	 */
	protected abstract StatementAdapter getAdapter(int resource);


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * Adds the paging values to the community request as query parameters startIndex and count.
	 */
	private void fetchSelectedCommunityData(final int index, final int count) {

		enqueueRequest(mSelectedCommunityRequestBuilder.setQueryParams(new HashMap<String, String>(){{put("startIndex", String.valueOf(index)); put("count", String.valueOf(count));}}).build());

	}

	protected void reloadSelectedCommunityData() {

		// Leaves type unchanged, so updateSelectedCommunity treats the answer according to the
		// last request type.
		enqueueRequest(mSelectedCommunityRequestBuilder.build());
	}

}
