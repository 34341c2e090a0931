/*
 * Static helpers for version checks, JSON-to-model conversion, account presence and push
 * registration. The version helpers map failures to extreme ints, so a missing package sorts above
 * every version and an unparsable string below every one. The converters walk org.json arrays into
 * Community, Statement or TimeTableItem models, dropping or nulling bad entries instead of
 * failing. Registration is a chain: RegisterInBackground enqueues the Volley POST in
 * sendRegistrationIdToBackend, and its success listener calls RemoveRegistrationId.
 */
package jp.ac.lanrodor.spirit.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ac.lanrodor.spirit.AsyncDownloadActivity;
import jp.ac.lanrodor.spirit.SpiritActivity;
import jp.ac.lanrodor.spirit.SpiritLog;
import jp.ac.lanrodor.spirit.SpiritVolley;
import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.model.TimeTableItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpiritUtility {

    /**
     * Reads the versionCode of the running package, or returns Integer.MAX_VALUE if the package
     * manager cannot find it.
     */
    public static int getApplicationVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns Integer.MIN_VALUE for null or non-numeric input; for example "12" gives 12, but
     * "1.2" gives MIN_VALUE.
     */
    public static int parseApplicationVersion(String version) {
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Converts one JSON object to a model; toArrayList calls it once for each element.
     */
    interface JSONObjectTransformer<T> {
        T transform(JSONObject obj);
    }

    /**
     * Keeps array order. An element that is not a JSON object throws JSONException and is logged
     * and left out, so [{...}, 5, {...}] yields two items. Runtime exceptions thrown by transform
     * are not caught and reach the caller.
     */
    public static <T> ArrayList<T> toArrayList(JSONArray arr, JSONObjectTransformer<T> transformer) {
        ArrayList<T> returnArray = new ArrayList<T>();
        for (int i = 0; i < arr.length(); i++) {
            try {
                returnArray.add(transformer.transform(arr.getJSONObject(i)));
            } catch (JSONException er) {
                SpiritLog.e(er.getMessage());
            }
        }
        return returnArray;
    }

    public static ArrayList<Community> toCommunityArrayList(JSONArray arr) {
        return toArrayList(arr, new JSONObjectTransformer<Community>() {
            @Override
            public Community transform(JSONObject jsonObject) {
                return new Community(jsonObject);
            }
        });
    }

    public static ArrayList<Statement> toStatementArrayList(JSONArray arr) {
        return toArrayList(arr, new JSONObjectTransformer<Statement>() {
            @Override
            public Statement transform(JSONObject jsonObject) {
                return new Statement(jsonObject);
            }
        });
    }

    /**
     * Parses a three-level array (outer entries, then rows, then cells) into matching nested
     * lists. A bad cell is stored as null, so later cells keep their positions. A row that is not
     * an array is left out, so later rows shift up. An outer entry that is not an array becomes an
     * empty list. For [[[{..},null],7]] the result is one entry holding one row, [item, null].
     */
    public static ArrayList<ArrayList<ArrayList<TimeTableItem>>> toTimeTable(JSONArray arr) {
        ArrayList<ArrayList<ArrayList<TimeTableItem>>> returnArray = new ArrayList<ArrayList<ArrayList<TimeTableItem>>>();
        for (int i = 0; i < arr.length(); i++) {
            ArrayList<ArrayList<TimeTableItem>> arrayList = new ArrayList<ArrayList<TimeTableItem>>();
            try {
                JSONArray itemArr = arr.getJSONArray(i);
                for (int j = 0; j < itemArr.length(); j++) {
                    try {
                        JSONArray itemArr2 = itemArr.getJSONArray(j);
                        ArrayList<TimeTableItem> arrayList2 = new ArrayList<TimeTableItem>();
                        for (int k = 0; k < itemArr2.length(); k++) {
                            TimeTableItem timeTableItem;
                            try {
                                JSONObject object;
                                // Non-object cells such as JSON null, and failures in the
                                // TimeTableItem constructor, both end in the catch below, which
                                // stores null.
                                if (itemArr2.getJSONObject(k) != null) {
                                    object = itemArr2.getJSONObject(k);
                                    timeTableItem = new TimeTableItem(object);
                                    arrayList2.add(timeTableItem);
                                } else {
                                    arrayList2.add(null);
                                }

                            } catch (Exception exept) {
                                arrayList2.add(null);
                            }
                        }
                        arrayList.add(arrayList2);
                    } catch (Exception e) {
                        Log.d("error get", e.toString());
                        continue;
                    }
                }
            } catch (Exception e) {
                Log.d("error", e.toString());
            }
            // Added even when element i failed to parse, so the result has exactly one entry per
            // outer element.
            returnArray.add(arrayList);
        }
        return returnArray;
    }

    /**
     * True only if at least one account of this app's type exists on the device.
     */
    public static boolean IsSignedIn(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("jp.ac.lanrodor.spirit");
        return accounts != null && accounts.length > 0;
    }

    /**
     * Posts {"DeviceType":"2","IdentificationID":token} as JSON to the server's /regist/device
     * path on the shared Volley queue and returns at once; the outcome arrives later through the
     * listeners.
     */
    private static void sendRegistrationIdToBackend(final String token, final Context context) {
        RequestQueue requestQueue = SpiritVolley.getInstance(context).getRequestQueue();
        String url = AsyncDownloadActivity.getServerUrl() + "/regist/device";

        Map<String, String> params = new HashMap<String, String>();
        params.put("DeviceType", "2");
        params.put("IdentificationID", token);

        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        SpiritLog.i("Registration success: " + response.toString());
                        // Only a successful response clears the stored id; on failure the id is
                        // kept and the error is only logged.
                        RemoveRegistrationId(context);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SpiritLog.e("Registration failed: " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> defaultHeader = super.getHeaders();
                Map<String, String> customHeader = new HashMap<String, String>();
                customHeader.putAll(defaultHeader);
                return customHeader;
            }
        });
    }

    /**
     * doInBackground only enqueues the request, so it returns the token, and "Registration done"
     * is logged, even when the POST later fails; the catch sees only exceptions thrown while
     * enqueuing.
     */
    public static void RegisterInBackground(final String token, final Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    sendRegistrationIdToBackend(token, context);
                } catch (Exception e) {
                    SpiritLog.e("Registration failed: " + e.getMessage());
                }
                return token;
            }

            @Override
            protected void onPostExecute(String msg) {
                SpiritLog.i("Registration done: " + msg);
            }

        }.execute(null, null, null);
    }

    /**
     * Deletes registration_id from the preferences file named after SpiritActivity; commit writes
     * synchronously on the calling thread.
     */
    public static void RemoveRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                SpiritActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("registration_id");
        editor.commit();
    }

}
