/*
 * Shows the list of all communities with a search box on top, and opens the matching detail screen
 * when a community is tapped. A request builder for the "community" path is kept instead of a
 * built request. onResume, the Reload menu item and the search button each build their request
 * from it, and the search adds a "searchTerm" query parameter. onResume loads only when reloadFlag
 * is set, which can come from onCreate, basicAuthProcess or one-shot keys in the "TAB_RELOAD"
 * shared preferences. Each response replaces the inherited items list, with an empty entry in
 * front that the adapter draws as a header row.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.HashMap;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;
import org.json.JSONException;

public class CommunityActivity extends AsyncDownloadActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView listView = null;
    private CommunityAdapter adapter;
    private boolean reloadFlag;
    /**
     * Kept unbuilt so each caller builds its own request, and search can add query parameters
     * first.
     */
    private SpiritRequest.SpiritRequestBuilder<JSONArray> mCommunityRequestBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.community);
        progressFlag = false;

        mCommunityRequestBuilder = getDefaultSpiritRequestBuilder("community",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        updateCommunityList(jsonArray);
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
                });

        listView = (ListView) findViewById(R.id.community_list);
        listView.setOnItemClickListener(this);
        adapter = new CommunityAdapter();
        listView.setAdapter(adapter);
        // Sets the flag so the first onResume loads the list.
        reloadFlag = true;

        Button searchBtn = (Button) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);

        EditText editText = (EditText) findViewById(R.id.searchBox);
        // Losing focus on the search box hides the keyboard.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) CommunityActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                if(!hasFocus) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter triggers a search, by clicking the search button so
                // the same onClick path runs. Other keys and key-up return false and get default
                // handling.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                Button clickBtn = (Button) CommunityActivity.this.findViewById(R.id.search_btn);
                                clickBtn.performClick();
                                return true;
                            default:
                                return false;
                        }
                    default:
                        return false;
                }
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.searchCancel_btn);
        // Cancel clears the search text and hides the keyboard, but it does not reload, so the
        // last search results stay shown.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.searchBox);
                editText.getEditableText().clear();
                InputMethodManager imm = (InputMethodManager) CommunityActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Button searchBtn = (Button) findViewById(R.id.search_btn);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        // Requests the soft keyboard for the search button on each resume.
        imm.showSoftInput(searchBtn, 0);

        // Other screens can force or suppress a reload through these one-shot keys. Each key is
        // removed after being read, so it applies to one resume only.
        SharedPreferences preferences = getSharedPreferences("TAB_RELOAD", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if( preferences.contains("RELOAD_FLAG") ) {
            reloadFlag = preferences.getBoolean("RELOAD_FLAG",true);
            editor.remove("RELOAD_FLAG");
        }
        // Checked after RELOAD_FLAG, so when both keys exist this one decides, e.g.
        // RELOAD_FLAG=true with COMMUNITY_RELOAD_FLAG=false leaves reloadFlag false.
        if(preferences.contains("COMMUNITY_RELOAD_FLAG")){
            reloadFlag = preferences.getBoolean("COMMUNITY_RELOAD_FLAG",true);
            editor.remove("COMMUNITY_RELOAD_FLAG");
        }
        // commit writes any removals synchronously before loading begins.
        editor.commit();
        if (reloadFlag) {
            SpiritRequest<JSONArray> communityRequest = mCommunityRequestBuilder.build();
            // Cached content is shown first and is then replaced by the response to the queued
            // request.
            loadCachedRequest(communityRequest,
                    new CachedRequestLoadListener() {
                        @Override
                        public void onLoad(byte[] cache) {
                            try {
                                JSONArray jsonArray = new JSONArray(new String(cache));
                                updateCommunityList(jsonArray);
                            } catch (JSONException e) {
                                SpiritLog.e("キャッシュされてたコミュニティのフォーマットが不正です。 詳細: %s", e.getMessage());
                            }
                        }
                    });
            enqueueRequest(communityRequest);
            // Cleared so later resumes skip loading until a flag is set again.
            reloadFlag = false;
        }
        getParent().getParent().setTitle(R.string.Community);
    }

    @Override
    protected void basicAuthProcess() {
        // Marks the list stale and also asks the base class for an immediate refresh.
        reloadFlag = true;
        refreshListData();
    }

    @Override
    protected void updateList() {
        // Re-renders from the inherited jsonArray field when the base class asks for a list
        // update.
        updateCommunityList(jsonArray);
    }

    protected void updateCommunityList(JSONArray jsonArray) {
        if (jsonArray == null) return;
        // A null response returns before this. The header entry is added only to a freshly
        // converted list, and it shifts every community down one position.
        items = SpiritUtility.toCommunityArrayList(jsonArray);
        // Empty entry at the top is rendered as the header row
        Community c = new Community();
        items.add(0, c);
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
                // Reload builds from the same builder as onResume but skips the cached-copy step.
                enqueueRequest(mCommunityRequestBuilder.build());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
        Community c = (Community) items.get(position);
        // Skips the header entry at position 0 and any other entry without an id.
        if (c.getId() == null) {
            return;
        }
        Intent i = null;
        // Case-sensitive type match, e.g. "News" opens nothing and leaves i null.
        if (c.getType().equals("user")) {
            i = new Intent(CommunityActivity.this, SelectedUserCommunityActivity.class);
        } else if (c.getType().equals("news")) {
            i = new Intent(CommunityActivity.this, SelectedStaticCommunityActivity.class);
        } else if (c.getType().equals("canceled")) {
            i = new Intent(CommunityActivity.this, SelectedCancelActivity.class);
        } else if (c.getType().equals("changed")) {
            i = new Intent(CommunityActivity.this, SelectedChangeActivity.class);
        } else if (c.getType().equals("pending")) {
            i = new Intent(CommunityActivity.this, SelectedPendingActivity.class);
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
        Log.v("", "aaaa");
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

    @Override
    public void onClick(View v) {
        EditText editText = (EditText) findViewById(R.id.searchBox);
        // Final so the anonymous map below can capture it; an empty box sends an empty searchTerm.
        final String search = editText.getText().toString();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // The double-brace HashMap is an anonymous subclass whose initializer puts the single
        // searchTerm entry. The response goes through the same listener, so results replace the
        // list and get a new header.
        enqueueRequest(mCommunityRequestBuilder.setQueryParams(new HashMap<String, String>() {{
            put("searchTerm", search);
        }
        }).build());

    }

    /**
     * Draws community rows and the header from the outer items field, not from the list handed to
     * ArrayAdapter's constructor.
     */
    class CommunityAdapter extends ArrayAdapter<Community> {
        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public CommunityAdapter() {
            super(CommunityActivity.this, R.layout.community_row, items);
        }

        @Override
        public int getCount() {
            // A null list, as before the first response arrives, shows as zero rows.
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
                        loadImageFromNetworkOrCache(CommunityActivity.this, imageView,c.getImage());
                    }
                }
            }
            // Entries without an id, such as the one inserted at position 0, get a freshly
            // inflated header unless the recycled view already has the header id.
            if (c != null && c.getId() == null
                    && (view == null || view.getId() != R.layout.community_header)) {
                return inflater.inflate(R.layout.community_header, null);
            }
            // For a null entry, the recycled view, possibly null, is returned unchanged.
            return view;
        }


    }
}
