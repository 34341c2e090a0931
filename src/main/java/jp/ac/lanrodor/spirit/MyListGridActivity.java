/*
 * Shows the user's list of communities as a grid of icon-and-title cells and routes a tap to the
 * matching screen. Two server requests are built once in onCreate. One fetches a comment text
 * shown in the warning view on each start. The other fetches the community list on each resume and
 * on the Reload menu item. Both first show any cached body and then fetch fresh data. The list
 * response becomes the inherited items field, which the adapter reads directly, so items must be
 * replaced before notifyDataSetChanged is called.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;
import org.json.JSONException;

public class MyListGridActivity extends AsyncDownloadActivity implements OnItemClickListener {
	private GridView gridView;
	private MyListAdapter adapter;
	private SpiritRequest<String> mCommentRequest;
	private SpiritRequest<JSONArray> mMyListRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mylist_grid);

		mCommentRequest = SpiritRequest.builder().request(Method.GET, "comment", new Listener<String>() {
			@Override
			public void onResponse(String response) {
				((TextView) findViewById(R.id.mylist_warning)).setText(response);
			}
		}, null).displayActivityIndicatorWhileLoading(this).build();

		mMyListRequest = getDefaultSpiritRequestBuilder("mylist", new Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				updateMyList(response);
			}
		}).build();

		gridView = (GridView) findViewById(R.id.mylist_grid);
		gridView.setOnItemClickListener(this);

		// targetUrl is an inherited field, set here to the same path as the list request.
		targetUrl = "mylist";
		adapter = new MyListAdapter();
		gridView.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The cached bytes are shown first so the warning text appears before the network reply,
		// and the enqueued request then overwrites it.
		loadCachedRequest(mCommentRequest, new CachedRequestLoadListener() {
			@Override
			public void onLoad(byte[] cache) {
				((TextView) findViewById(R.id.mylist_warning)).setText(new String(cache));
			}
		});

		enqueueRequest(mCommentRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadCachedRequest(mMyListRequest, new CachedRequestLoadListener() {
			@Override
			public void onLoad(byte[] cache) {
				try {
					// A cached body that is not a JSON array is logged and skipped, leaving the
					// grid as it was; the fresh request below still runs.
					updateMyList(new JSONArray(new String(cache)));
				} catch (JSONException e) {
					SpiritLog.e("キャッシュされたマイリストのフォーマットが不正です。 詳細: %s", e.getMessage());
				}
			}
		});

		enqueueRequest(mMyListRequest);

		// The title goes on the embedding parent activity, not on this one.
		getParent().setTitle(R.string.MyList);
	}

	@Override
	protected void basicAuthProcess() {
		refreshListData();
	}

	/**
	 * Sets the grid's height to fit every item at three columns, counting one extra row. Each row
	 * is 100dp converted to pixels with rounding. With density 2.0 a row is 200 px, and 7 items
	 * give (7+3)*200/3 = 666 px. Nothing changes when the list size already equals the grid's item
	 * count.
	 */
	private void adjustGridViewSize(GridView gridview, ArrayList<?> list) {
		int size = list.size();
		if (list.size() == gridview.getCount()) {
			return;
		}

		int dp = 100;
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int rowHeight = (int) (metrics.density * dp + 0.5f);

		int fixedHigh = (size + 3) * rowHeight / 3;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, fixedHigh);
		gridview.setLayoutParams(params);
	}

	protected void updateMyList(JSONArray array) {
		if (array == null)
			return;
		// Replaces the shared items list that the adapter reads; a null array returns early above,
		// so the previous grid stays.
		items = SpiritUtility.toCommunityArrayList(array);

		adjustGridViewSize(gridView, items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Community c = (Community) items.get(position);

		RequestQueue queue = SpiritVolley.getInstance(this).getRequestQueue();
		// Fire-and-forget HEAD to Logs/<title> (URL-encoded) to record the tap. The response is
		// ignored and no error listener is set.
		queue.add(new StringRequest(Method.HEAD, getServerUrl() + "Logs/" + Uri.encode(c.getTitle()), new Listener<String>() {
			@Override
			public void onResponse(String response) {
			}
		}, null));

		Intent intent = null;

		// Items with category link open their description as a URL. One fixed address goes to the
		// system browser through ACTION_VIEW, and every other address goes to the in-app
		// BrowserActivity.
		if (c.getCategory().equals("link")) {

			if (c.getDescription().equals("http://library.lanrodor.ac.jp/")) {
				v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getDescription())));
				return;
			}
			intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("URL", c.getDescription());
			startActivity(intent);
			return;
		}

		// One fixed community id opens the timetable screen directly, before the type is checked.
		if (c.getId().equals("9EB8A8B5-800A-4A24-912D-5D785A56D2B2"))
		{
			startActivity(new Intent(this, TableTimeShow.class));
			return;
		}
		else if (c.getType().equals("user")) {
			intent = new Intent(this, SelectedUserCommunityActivity.class);
		} else if (c.getType().equals("news")) {
			intent = new Intent(this, SelectedStaticCommunityActivity.class);
		} else if (c.getType().equals("canceled")) {
			intent = new Intent(this, SelectedCancelActivity.class);
		} else if (c.getType().equals("changed")) {
			intent = new Intent(this, SelectedChangeActivity.class);
		} else if (c.getType().equals("pending")) {
			intent = new Intent(this, SelectedPendingActivity.class);
		} else if (c.getType().equals("bustable")) {
			intent = new Intent(this, BusTimeActivity.class);
		}
		// A type with no screen here opens nothing.
		if (intent == null) {
			return;
		}
		// Each opened screen receives the tapped community and a reload flag. Passing c as an
		// extra requires Community to be Serializable or Parcelable.
		intent.putExtra("RELOAD_FLAG", true);
		intent.putExtra("SELECTED", c);

		startActivityForResult(intent,0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Ids 1 and 2 must match the cases in onOptionsItemSelected.
		item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.Reload);
		item.setIcon(android.R.drawable.ic_menu_rotate);
		item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.Setting);
		item.setIcon(R.drawable.setting3);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;
		switch (item.getItemId()) {
			case 1:
				// Reload re-sends only the list request, not the comment request.
				enqueueRequest(mMyListRequest);
				break;
			case 2:
				intent = new Intent(this, SettingMyListActivity.class);
				// Opened with request code 999, distinct from the 0 used for community screens.
				startActivityForResult(intent, 999);
				break;
			default:
				return super.onOptionsItemSelected(item);

		}
		return true;
	}

	/**
	 * One grid cell that inflates mylist_cell into itself and exposes its icon and title views for
	 * the adapter to fill.
	 */
	class MyListCellView extends LinearLayout {
		private ImageView imageView;
		private TextView textView;
		private String commId;

		public MyListCellView(Context context) {
			this(context, null);
		}

		public MyListCellView(Context context, AttributeSet attrs) {
			super(context, attrs);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View mLayout = inflater.inflate(R.layout.mylist_cell, this, true);
			imageView = (ImageView) mLayout.findViewById(R.id.icon);
			textView = (TextView) mLayout.findViewById(R.id.title_text);
		}

		public void init(Context context, AttributeSet attrs) {
			setOrientation(VERTICAL);

			imageView = new ImageView(context, attrs);
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

			addView(imageView, params);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		public TextView getTextView() {
			return textView;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public void setCommId(String commId) {
			this.commId = commId;
		}

		public String getCommId() {
			return this.commId;
		}
	}

	/**
	 * The tag stored on each recycled cell; it holds the cell itself.
	 */
	static class ViewHolder {
		MyListCellView icon;
	}

	class MyListAdapter extends BaseAdapter {

		private Context context;
		/**
		 * A single holder field is shared across getView calls and reassigned on every call.
		 */
		private ViewHolder holder;

		public MyListAdapter() {
			context = MyListGridActivity.this;
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is sized 80dp by 100dp with rounding, so at density 1.5 it is 120 by 150
			// px. Recycled cells get their holder back from the tag.
			if (convertView == null) {
				convertView = new MyListCellView(context);
				float density = context.getResources().getDisplayMetrics().density;
				convertView.setLayoutParams(new AbsListView.LayoutParams((int) (80 * density + 0.5f), (int) (100 * density + 0.5f)));
				holder = new ViewHolder();
				holder.icon = (MyListCellView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Community c = (Community) items.get(position);

			if (c != null) {
				SpiritLog.v("Icon: %s %s", c.getTitle(), c.getImage());
				if (holder.icon != null) {
					holder.icon.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
					holder.icon.getTextView().setText(c.getTitle());
				}

				if (c.getImage() != null) {
					final ImageView imageView = holder.icon.getImageView();
					if (imageView != null) {
						// Called on every bind, recycled cells included, with the current item's
						// image address.
						loadImageFromNetworkOrCache(MyListGridActivity.this, imageView, c.getImage());
					}
				}
			}

			return holder.icon;
		}
	}

	/**
	 * Opens a connection to the given address, decodes the response stream into a bitmap and sets
	 * it on the view, all on the calling thread. A malformed address or an I/O error thrown before
	 * decoding is printed, and nothing is set. The connection is disconnected in finally whenever
	 * it was opened.
	 */
	void downloadFile(String urlString, ImageView imageView) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			imageView.setImageBitmap(BitmapFactory.decodeStream(input));

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
