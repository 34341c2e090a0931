/*
 * Shows one route's timetable, chosen by the SELECTED_ID extra, for one day type at a time. The
 * data is fetched through BusTimeActivity.getData off the UI thread. JsonSeparator then reads the
 * first element's Comment and the array named Weekday, Saturday or Sunday, and replaces the
 * screen's comment and list. The options menu switches the day type, refetching each time and
 * moving the "●" marker to the chosen item.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バス時刻表詳細Activity
 */
public class BusTimeDetailActivity extends Activity {
    private String json = null;

    /**
     * Filled from the extras BusTimeActivity sets. intent_id picks which timetable is requested.
     */
    private String intent_id = "";
    private int intent_sortid = 0;
    private String intent_link = "";
    private String intent_title = "";

    private MenuItem MenuWeekday;
    private MenuItem MenuSaturday;
    private MenuItem MenuSunday;
    /**
     * Menu item ids. They also serve as switch case labels, so they must stay final with constant
     * values.
     */
    private final int WeekdayID = 1;
    private final int SaturdayID = 2;
    private final int SundayID = 4;
    /**
     * Set in onCreateOptionsMenu and reused to reset the item titles on each selection.
     */
    private String weekday = "";
    private String saturday = "";
    private String sunday = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.busdetailview);

        Bundle bundle = getIntent().getExtras();
        intent_id = bundle.getString("SELECTED_ID");
        intent_sortid = bundle.getInt("SELECTED_SORTID");
        intent_link = bundle.getString("SELECTED_LINK");
        intent_title = bundle.getString("SELECTED_TITLE");

        // Weekday is shown first, matching the "●" the menu puts on the Weekday item.
        JsonSeparatorInBackground("Weekday");
	}


    // 時刻表をUIスレッドの外で取得し、届いたらUIスレッドでJsonSeparatorに渡す。
    private void JsonSeparatorInBackground(final String specify) {
        // The instance is only used to call getData and read apiURL. It is never started as an
        // activity.
        final BusTimeActivity btA = new BusTimeActivity();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // No lang parameter is added here, unlike the route list request.
                return btA.getData(btA.apiURL + "/" + intent_id);
            }

            @Override
            protected void onPostExecute(String result) {
                json = result;
                // A failed fetch gives "", which fails to parse and leaves an empty comment and an
                // empty list.
                JsonSeparator(json, specify);
            }
        }.execute();
    }


    // JSONを区切って格納する。第２引数にはWeekday, Saturday, Sundayのどれかを指定する。
    public List<BusTime> JsonSeparator(String json, String specify) {
		JSONObject object;
		JSONArray array;
		List<BusTime> busTimeList = new ArrayList<BusTime>();
		String comment = "";
		try {
			// An empty array makes getJSONObject(0) throw, which also ends in an empty list.
			array = new JSONArray(json);
			comment = array.getJSONObject(0).getString("Comment");
			array = array.getJSONObject(0).getJSONArray(specify);
	        for (int i=0; i < array.length(); i++) {
	            object = array.getJSONObject(i);

	            int id = Integer.parseInt(object.getString("Id"));
	            String body = array.getJSONObject(i).getString("Body");
	            String hour = array.getJSONObject(i).getString("Hour");

	            // A JSON null comes back from getString as the text "null", so it is shown as
	            // blank.
	            if(body.equals("null")) {
	            	body = "";
	            }
	            if(hour.equals("null")) {
	            	hour = "";
	            }

	            // Each entry yields two consecutive rows that differ only in the last argument,
	            // hour first and then body. For example, three entries give six rows.
	            busTimeList.add(new BusTime(id, body, hour, hour));
	            busTimeList.add(new BusTime(id, body, hour, body));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

    	// This runs even after a parse failure, so the previous day type's content is always
    	// replaced.
    	TextView comment_tv = (TextView) findViewById(R.id.busdetail_comment);
    	comment_tv.setText(comment);

	    ListView listView = (ListView) findViewById(R.id.busdetail_list);
	    // A fresh adapter on every call replaces the previous list.
	    BusDetailListAdapter BDLA = new BusDetailListAdapter(this, busTimeList);
	    listView.setAdapter(BDLA);

	    return busTimeList;
    }




    // オプションメニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// メニュー項目追加
    	if (Locale.JAPAN.equals(Locale.getDefault())) {
    		weekday = "平日";
    		saturday = "土曜";
    		sunday = "日曜";
		} else {
			weekday = "Weekday";
			saturday = "Saturday";
			sunday = "Sunday";
		}
    	MenuWeekday = menu.add(0, WeekdayID, 0, "●"+weekday);
    	MenuSaturday = menu.add(0, SaturdayID, 0, saturday);
    	MenuSunday = menu.add(0, SundayID, 0, sunday);

    	return super.onCreateOptionsMenu(menu);
    }

    //オプションメニュー押下
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each choice below fetches the timetable again, through JsonSeparatorInBackground.
    	//すべてのメニュー項目の初期化(選択項目に"●"を表示するため)
    	MenuWeekday.setTitle(weekday);
    	MenuSaturday.setTitle(saturday);
    	MenuSunday.setTitle(sunday);

		// All three titles were reset above, so only the chosen item carries "●". An unknown id
		// returns false.
		switch (item.getItemId()) {
		case WeekdayID:
			JsonSeparatorInBackground("Weekday");
			item.setTitle("●"+weekday);
    		return true;
		case SaturdayID:
			JsonSeparatorInBackground("Saturday");
			item.setTitle("●"+saturday);
    		return true;
		case SundayID:
			JsonSeparatorInBackground("Sunday");
			item.setTitle("●"+sunday);
    		return true;
		}

		return false;
    }


}
