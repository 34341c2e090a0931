/*
 * Lists the communities found under a path passed in the "targetUrl" intent extra, and opens the
 * matching detail screen for a tapped community. One request is built in onCreate and reused. Each
 * onResume first shows any cached copy of its response and then queues the request again, and the
 * Reload menu item queues it too. Every response, cached or fresh, goes through
 * updateFilteredCommunityList, which replaces the inherited items list that the inner adapter
 * draws from. Entries with no id are drawn as a header row and ignore taps.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryFilterActivity extends AsyncDownloadActivity implements AdapterView.OnItemClickListener {


    private ListView listView = null;
    private CommunityAdapter adapter;
    /**
     * Built once in onCreate and reused by onResume and Reload, so its path is fixed for the life
     * of this screen.
     */
    private SpiritRequest<JSONArray> mFilteredCommunityListRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categoryfilter);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressFlag = false;

        // getExtras() is dereferenced directly, so the starting intent has to carry extras
        // including "targetUrl".
        Bundle extras = getIntent().getExtras();
        String targetUrl = extras.getString("targetUrl");

        mFilteredCommunityListRequest = getDefaultSpiritRequestBuilder(targetUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        updateFilteredCommunityList(jsonArray);
                    }
                })
                .displayActivityIndicatorWhileLoading(new SpiritRequest.SpiritRequestBuilder.ActivityIndicator() {
                    @Override
                    public void show() {
                        getParent().getParent().setProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    public void hide() {
                        getParent().getParent().setProgressBarIndeterminateVisibility(false);
                    }
                })
                .build();

        listView = (ListView) findViewById(R.id.community_list);
        listView.setOnItemClickListener(this);
        adapter = new CommunityAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the cached response first so the list is filled before the network answers; the
        // request queued next then replaces it.
        loadCachedRequest(mFilteredCommunityListRequest,
                new CachedRequestLoadListener() {
                    @Override
                    public void onLoad(byte[] cache) {
                        try {
                            // Cached bytes are decoded with the platform default charset. A parse
                            // failure is logged and leaves the list as it was.
                            JSONArray jsonArray = new JSONArray(new String(cache));
                            updateFilteredCommunityList(jsonArray);
                        } catch (JSONException e) {
                            SpiritLog.e("キャッシュされているコミュニティのフォーマットが不正です。 詳細: %s", e.getMessage());
                        }
                    }
                });
        // Queued on every resume, so coming back to this screen always refetches.
        enqueueRequest(mFilteredCommunityListRequest);
        getParent().getParent().setTitle(R.string.Community);
    }

    @Override
    protected void updateList() {
        // Re-renders from the inherited jsonArray field when the base class asks for a list
        // update.
        updateFilteredCommunityList(jsonArray);
    }

    private void updateFilteredCommunityList(JSONArray jsonArray) {
        // A null response keeps the current list and view.
        if (jsonArray == null) return;

        // Replaces the list object, so the adapter's getCount and getView overrides, which read
        // items, pick it up on notifyDataSetChanged.
        items = SpiritUtility.toCommunityArrayList(jsonArray);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.Reload);
        item.setIcon(android.R.drawable.ic_menu_rotate);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(1).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                // Reuses the same request object built in onCreate rather than building a new one.
                enqueueRequest(mFilteredCommunityListRequest);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
        Community c = (Community) items.get(position);
        // Header entries have no id and are not selectable.
        if (c.getId() == null) {
            return;
        }
        Intent i = null;
        // Maps the community type string to its detail screen. Comparison is case-sensitive, so
        // e.g. "User" matches none of these and leaves i null.
        if (c.getType().equals("user")) {
            i = new Intent(CategoryFilterActivity.this, SelectedUserCommunityActivity.class);
        } else if (c.getType().equals("news")) {
            i = new Intent(CategoryFilterActivity.this, SelectedStaticCommunityActivity.class);
        } else if (c.getType().equals("canceled")) {
            i = new Intent(CategoryFilterActivity.this, SelectedCancelActivity.class);
        } else if (c.getType().equals("changed")) {
            i = new Intent(CategoryFilterActivity.this, SelectedChangeActivity.class);
        } else if (c.getType().equals("pending")) {
            i = new Intent(CategoryFilterActivity.this, SelectedPendingActivity.class);
        }
        // A type with no screen here opens nothing.
        if (i == null) {
            return;
        }
        // コミュニティの選択によりTLを更新させるフラグ設定
        i.putExtra("RELOAD_FLAG", true);
        // The whole Community is passed under "SELECTED" for the detail screen to read.
        i.putExtra("SELECTED", c);
        startActivityForResult(i, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v("", "bbb");
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is delegated to the shared group instead of finishing this activity, and
                // the key is consumed.
                TabActivityGroup.group.back();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Draws community rows and the header from the outer items field. Like getCount, it does not
     * use the list handed to ArrayAdapter's constructor.
     */
    class CommunityAdapter extends ArrayAdapter<Community> {
        /**
         * Set when the adapter is created in onCreate, using the outer activity's system service.
         */
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CommunityAdapter() {
            super(CategoryFilterActivity.this, R.layout.community_row, items);
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Community c = (Community) items.get(position);
            View view = convertView;
            // Only entries with an id get a full row, filled in below.
            if (c != null && c.getId() != null) {
                // A recycled view is reused only when its id equals the row layout id; otherwise a
                // new row is inflated, so a header view is never filled as a row.
                if (view == null || view.getId() != R.layout.community_row) {
                    view = inflater.inflate(R.layout.community_row, null);
                }

                TextView textView1 = (TextView) view.findViewById(R.id.title_text);
                if (textView1 != null) {
                    textView1.setTypeface(Typeface.DEFAULT_BOLD);
                    textView1.setText(c.getTitle());
                }

                TextView textView2 = (TextView) view.findViewById(R.id.description_text);
                if (textView2 != null) {
                    textView2.setTypeface(Typeface.DEFAULT);
                    textView2.setText(c.getDescription());
                }

                TextView textView3 = (TextView) view.findViewById(R.id.status_text);
                if (textView3 != null) {
                    textView3.setTypeface(Typeface.DEFAULT);
                    String user_status = c.getStatus();
                    // A null status leaves the text view's existing text as it was.
                    if (user_status != null) {
                        textView3.setText(user_status);
                    }
                }
                // The icon is fetched from network or cache only when the community has an image
                // value.
                if (c.getImage() != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                    if (imageView != null) {
                        loadImageFromNetworkOrCache(CategoryFilterActivity.this, imageView, c.getImage());
                    }
                }
            }
            // Entries without an id are shown as the header row
            if (c != null && c.getId() == null
                    && (view == null || view.getId() != R.layout.community_header)) {
                return inflater.inflate(R.layout.community_header, null);
            }
            // For a null entry, the recycled view, possibly null, is returned unchanged.
            return view;
        }


    }
}
