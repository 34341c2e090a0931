/*
 * Fetches the bus route list as a JSON array over HTTP on a background thread, turns each element
 * into a Bus and shows them in a ListView. The json field carries the response from the background
 * thread to onPostExecute on the UI thread. A tapped row opens BusTimeDetailActivity when its Link
 * is the text "null", and otherwise opens the Link as a URI. getData is also called by
 * BusTimeDetailActivity through a plain instance of this class.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * バス時刻表一覧Activity
 */
public class BusTimeActivity extends Activity {
	/**
	 * Built when the instance is constructed. BusTimeDetailActivity appends "/" and a route Id to
	 * it to request one timetable.
	 */
	public String apiURL = AsyncDownloadActivity.getServerDomain() + "/_vti_bin/Vc5.lanrodor.WCFService/Service.svc/timetable";
    /**
     * Written by doInBackground and read by onPostExecute, which the AsyncTask runs after the
     * background step ends.
     */
    private String json = null;
    private ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bustimeview);


        final List<Bus> busList = new ArrayList<Bus>();

        // The list is fetched off the UI thread, and its rows are added on it once the answer
        // arrives.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Only an exact ja_JP default locale gets the unsuffixed URL. Japanese with
                // another country, and every other locale, adds "?lang=en".
                if (Locale.JAPAN.equals(Locale.getDefault())) {
                    json = getData(apiURL);
                } else {
                    json = getData(apiURL + "?lang=en");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                try {
                    // An empty response (status 400 or above, or a failed request) does not
                    // parse, so the list shows no rows.
                    JSONArray jsonArray = new JSONArray(json);
                    // Each element needs Id, SortId, Link and Title. A missing key throws
                    // JSONException, which ends the loop and keeps only the rows added before it.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String id, link, title;
                        int sortId;
                        id = jsonArray.getJSONObject(i).getString("Id");
                        // SortId arrives as a JSON string and is parsed to an int here.
                        sortId = Integer.parseInt(jsonArray.getJSONObject(i).getString("SortId"));
                        link = jsonArray.getJSONObject(i).getString("Link");
                        title = jsonArray.getJSONObject(i).getString("Title");
                        // busList is the same list handed to the adapter below, so
                        // notifyDataSetChanged is enough to show the new rows.
                        busList.add(new Bus(id, sortId, link, title));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ((BusListAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        }.execute();

	    // This assignment runs after execute(), but onPostExecute runs on the UI thread only after
	    // onCreate returns, so listView is set by the time it is read.
	    listView = (ListView) findViewById(R.id.buslist);
	    BusListAdapter BLA = new BusListAdapter(this, busList);
	    listView.setAdapter(BLA);

	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		ListView listView = (ListView) parent;
	    	    Bus item = (Bus) listView.getAdapter().getItem(position);

	    	    // org.json's getString gives a JSON null as the text "null". Such rows have no
	    	    // external link and open the detail screen instead.
	    	    if(item.getLink().equals("null")) {
	    	    	Intent intent = new Intent(BusTimeActivity.this, BusTimeDetailActivity.class);
	    	    	// BusTimeDetailActivity reads these four extras, and it reads SELECTED_SORTID
	    	    	// with getInt, matching the int put here.
	    	    	intent.putExtra("SELECTED_ID", item.getID());
	    	    	intent.putExtra("SELECTED_SORTID", item.getSortID());
	    	    	intent.putExtra("SELECTED_LINK", item.getLink());
	    	    	intent.putExtra("SELECTED_TITLE", item.getTitle());
	    	    	BusTimeActivity.this.startActivityForResult(intent, 0);
	    		} else {
	    			// Any other Link is handed to whatever app handles ACTION_VIEW for that URI.
	    			Uri uri = Uri.parse(item.getLink());
	    			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    			startActivity(intent);
		    	}
			  }
		});
    }


    /**
     * Returns the body as one string, or an empty string for status 400 or above and on any I/O
     * failure, timeouts included. Runs on the calling thread.
     */
    public String getData(String url) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // Connection setup and each socket read may take at most 1000 ms. A slower server ends in
        // an IOException and an empty result.
        HttpConnectionParams.setConnectionTimeout(params, 1000);
        HttpConnectionParams.setSoTimeout(params, 1000);

        HttpGet getReq = new HttpGet(url);
        String responseText = "";

        try{
            HttpResponse response = httpClient.execute(getReq);

            // Any status under 400 has its body read.
            if(response.getStatusLine().getStatusCode() < 400) {
                InputStream in = response.getEntity().getContent();

                InputStreamReader inReader = new InputStreamReader(in);
                BufferedReader bufReader = new BufferedReader(inReader);
                StringBuilder strBuilder = new StringBuilder();

                String lineBuffer = "";

                // readLine strips line breaks, so the lines are joined with no separator. This
                // does no harm to the JSON text.
                while( null != (lineBuffer = bufReader.readLine())) {
                    strBuilder.append(lineBuffer);
                }
                responseText = strBuilder.toString();
                in.close();
            }
        } catch (IOException e) {
            // The finally block still runs before this empty string is returned.
            return "";
        } finally {
            // Releases the connection also when reading fails or the status is 400 or above.
            httpClient.getConnectionManager().shutdown();
        }
		return responseText;
    }

}
