/*
 * Screen that shows one board statement and its replies, downloaded from community/<community
 * id>/<statement id> through the inherited request queue. The community, the statement and a
 * reload flag arrive as intent extras, and onResume downloads when the flag is true. Tapping a
 * reply opens UserMessageDetailActivity (request 0), and the Reply menu opens PostActivity
 * (request 1). Both child screens report back through the NAV_RELOAD preferences: RELOAD_FLAG
 * updates the reload decision, and a true FINISH_FLAG closes this screen with RESULT_OK. Each
 * response replaces the whole list and inserts a blank Statement at index 1.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;

public class BoardResponseActivity extends AsyncDownloadActivity implements AdapterView.OnItemClickListener
{
	private ListView listView;
	/**
	 * Row renderer: the author in bold, the message in the row's current typeface, then the
	 * created label in the default typeface.
	 */
	class BoardResponseAdapter extends StatementAdapter
	{
		public BoardResponseAdapter(Context context, int textViewResourceId, ArrayList<Statement> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		protected void setContent(View v, Statement item)
		{
			TextView authorText = (TextView)v.findViewById(R.id.author_text);
			setText(authorText, Typeface.DEFAULT_BOLD, item.getAuthor());	// bold
			TextView statementText = (TextView)v.findViewById(R.id.statement_text);
			setText(statementText, statementText.getTypeface(), item.getMessage());
			TextView createdLabel = (TextView)v.findViewById(R.id.createdLabel);
			setText(createdLabel, Typeface.DEFAULT, item.getCreatedLabel());
		}
	}
	private BoardResponseAdapter adapter;
	private Community community;
	private Statement statement;
	/**
	 * When true, onResume downloads the replies. Set from the extra at creation and updated from
	 * NAV_RELOAD when a child screen returns RESULT_OK.
	 */
	private boolean reloadFlag;
	
	/* (非 Javadoc)
	 * @see jp.ac.lanrodor.spirit.AsyncDownloadActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_response);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			community = (Community) extras.getSerializable("SELECTED_COMMUNITY");
			statement = (Statement) extras.getSerializable("SELECTED_STATEMENT");
			reloadFlag = extras.getBoolean("RELOAD_FLAG");
			// The same relative path is handed to PostActivity as SEND_URL, so a reply is posted
			// to this statement.
			targetUrl = "community/" + community.getId() + "/" + statement.getId();
		}
		//リストの設定
		listView = (ListView) findViewById(R.id.response_list);
		listView.setOnItemClickListener(this);
		// The adapter starts with the inherited items list; updateBoardResponseList later swaps in
		// a new list through updateItems.
		adapter = new BoardResponseAdapter(this, R.layout.statement_row, items);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Also runs on the first resume after onCreate, so a RELOAD_FLAG extra of true triggers
		// the first download.
		if (reloadFlag) reloadBoardResponseRequest();
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows whose Statement has no id, such as the blank entry at index 1, do nothing when
		// tapped.
		Statement statement = (Statement) items.get(position);
		//IDのない項目を無視
		if (statement.getId() == null) return;
		Intent intent = new Intent(this, UserMessageDetailActivity.class);
		intent.putExtra("SELECTED_STATEMENT", statement);
		intent.putExtra("SELECTED_COMMUNITY", community);
		startActivityForResult(intent, 0);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Child screens report through these preferences rather than through the result intent;
		// data is never read.
		SharedPreferences sharedPre =
			getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
		if (requestCode == 0)
        {
        	if (resultCode == RESULT_OK)
        	{
	    		if (sharedPre.contains("FINISH_FLAG"))
	    		{	// フラグを消してから画面を閉じる
	    			// The flag is removed before finishing so the next screen that checks it does
	    			// not close as well. A false value is left in place.
	    			if (sharedPre.getBoolean("FINISH_FLAG", false))
	    			{
	    				SharedPreferences.Editor sharedEdt = sharedPre.edit();
	    				sharedEdt.remove("FINISH_FLAG");
	    				sharedEdt.commit();
	    				setResult(RESULT_OK);
	    				finish();
	    			}
	    		}
	    		//リロードを許可するかどうかの状態を受け取る
	    		if (sharedPre.contains("RELOAD_FLAG"))
	    		{
	    			// Still runs after finish() has been requested. A missing key leaves
	    			// reloadFlag unchanged.
	    			reloadFlag = sharedPre.getBoolean("RELOAD_FLAG", true);
	    		}
        	}
        }
        else if(requestCode == 1)
        {
        	// Request 1 comes from the Reply menu; only RELOAD_FLAG is read for it.
        	if (resultCode == RESULT_OK)
        	{
	    		//リロードを許可するかどうかの状態を受け取る
        		if (sharedPre.contains("RELOAD_FLAG"))
        		{
        			reloadFlag = sharedPre.getBoolean("RELOAD_FLAG", true);
        		}
        	}
        }
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item 1 (Reload) is always added, and item 2 (Reply) only when the community allows
		// posting. These ids are the cases in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 0, R.string.Reload)
			.setIcon(android.R.drawable.ic_menu_rotate);
		if (community.isCanPost())
			menu.add(1, 2, 0, R.string.Reply);
		return super.onCreateOptionsMenu(menu);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
   		// Makes Reload visible each time the menu is shown.
   		menu.findItem(1).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean selected = true;
		switch (item.getItemId())
		{
		case 1: 
			reloadBoardResponseRequest();
			break;
		case 2: 
			Intent intent = new Intent(this, PostActivity.class);
			intent.putExtra("SEND_URL", targetUrl);
			intent.putExtra("SELECTED_COMMUNITY", community);
			startActivityForResult(intent, 1);
			break;
		default:
			selected = super.onOptionsItemSelected(item);
		}
		return selected;
	}

	private void updateBoardResponseList(JSONArray jsonArray)
	{
		// A null array closes the screen instead of showing an empty list.
		if (jsonArray == null)
		{
			finish();	// 取得できない場合は画面を閉じる
		}
		else
		{
			// The list is replaced, not appended to. add(1, …) needs at least one element: a
			// one-item response becomes [first, blank], and onItemClick skips the blank because
			// its id is null.
			items = SpiritUtility.toStatementArrayList(jsonArray);
			// 空の項目を入れる
			items.add(1, new Statement());
			adapter.updateItems(items);
			adapter.notifyDataSetChanged();	// リストの更新を通知
		}
	}

	private void reloadBoardResponseRequest()
	{
		// Builds the same path as targetUrl from the current community and statement. The listener
		// receives the parsed JSONArray.
		this.enqueueRequest(getDefaultSpiritRequestBuilder("community/" + community.getId() + "/" + statement.getId(),
				new Response.Listener<JSONArray>()
				{
	 				@Override
					public void onResponse(JSONArray jsonArray)
					{
						updateBoardResponseList(jsonArray);
					}
				}).build());
	}
}
