/*
 * Shows a list of categories fetched from the server and opens a filtered community view when one
 * is tapped. Loading is driven by reloadFlag. onCreate and basicAuthProcess set it, and the next
 * onResume fetches "category" and clears it. The Reload menu item fetches at once. Each response
 * replaces the inherited items list through updateCategoryList, and the inner adapter reads that
 * list directly on every draw. The title and the progress spinner are set on the activity two
 * levels up the parent chain, so this screen has to run nested under two parent activities.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;

public class CategoryActivity extends AsyncDownloadActivity implements AdapterView.OnItemClickListener {
    private ListView listView = null;
    private CategoryAdapter adapter;
    /**
     * True when the next onResume should fetch the list. It starts true so the first resume loads,
     * and it is cleared once that fetch is queued.
     */
    private boolean reloadFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        progressFlag = false;

        listView = (ListView) findViewById(R.id.category_list);
        listView.setOnItemClickListener(this);
        adapter = new CategoryAdapter(CategoryActivity.this, R.layout.category_row);
        listView.setAdapter(adapter);
        reloadFlag = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching only when flagged stops every return to this screen from refetching;
        // basicAuthProcess sets the flag again.
        if (reloadFlag) {
            reloadCategoryList();
            reloadFlag = false;
        }
        getParent().getParent().setTitle(R.string.Community);
    }

    @Override
    protected void basicAuthProcess() {
        // Only marks the list stale; the fetch itself happens on the next onResume, not here.
        reloadFlag = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long index) {
        // The tapped row's id forms the filter path, e.g. id 7 gives "category/7", which is handed
        // to the shared group to display.
        Statement s = (Statement) items.get(position);
        TabActivityGroup.group.showCatFilter("category/" + s.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the Reload entry; onPrepareOptionsMenu and onOptionsItemSelected look it up
        // by that same id.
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
                reloadCategoryList();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void updateCategoryList(JSONArray jsonArray) {
        // A null response leaves the current list and the view untouched.
        if (jsonArray == null) return;

        // Assigns a new list rather than filling the old one, so the adapter sees it only through
        // its getCount and getView overrides; notifyDataSetChanged then redraws.
        items = SpiritUtility.toStatementArrayList(jsonArray);
        adapter.notifyDataSetChanged();
    }

    private void reloadCategoryList() {
        // Builds a request for the "category" path. Its listener passes the array to
        // updateCategoryList, and its indicator toggles the spinner two parents up while loading.
        enqueueRequest(getDefaultSpiritRequestBuilder("category",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        updateCategoryList(jsonArray);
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
                .build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the shared group and then resets its spinner to position 0,
                // instead of finishing this activity; returning true consumes the key.
                TabActivityGroup.group.back();
                TabActivityGroup.group.setSpinner(0);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Row adapter for the category list. It reads the outer items field instead of ArrayAdapter's
     * own storage, so a reassigned list shows after notifyDataSetChanged.
     */
    class CategoryAdapter extends ArrayAdapter<Statement> {
        private int textViewResourceId;
        private LayoutInflater inflater = null;

        @Override
        public int getCount() {
            // A null list, as before the first response arrives, shows as zero rows.
            return (items == null) ? 0 : items.size();
        }

        public CategoryAdapter(Context context, int textViewResourceId) {
            // ArrayAdapter only receives the items reference current at construction; getCount and
            // getView read the field itself instead.
            super(context, textViewResourceId, items);
            this.textViewResourceId = textViewResourceId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a new row only when there is no recycled view to reuse.
            if (view == null) {
                view = inflater.inflate(textViewResourceId, null);
            }

            Statement s = (Statement) items.get(position);
            if (s == null) {
                return view;

            } else {
                TextView textView1 = (TextView) view.findViewById(R.id.title_text);
                if (textView1 != null) {
                    textView1.setTypeface(Typeface.DEFAULT_BOLD);
                    textView1.setText(s.getTitle());
                }

                TextView textView3 = (TextView) view.findViewById(R.id.itemCount_text);
                if (textView3 != null) {
                    textView3.setTypeface(Typeface.DEFAULT);
                    // A missing count is shown as "0" rather than leaving a recycled row's old
                    // text in place.
                    if( null != s.getItemCount() ) {
                        textView3.setText(s.getItemCount());
                    } else {
                        textView3.setText("0");
                    }
                }
            }

            return view;
        }

    }
}
