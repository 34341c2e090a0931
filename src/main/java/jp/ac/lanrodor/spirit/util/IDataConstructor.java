/*
 * Contract for turning a downloaded JSON array into a list; the raw ArrayList leaves the element
 * type to each implementation.
 */
package jp.ac.lanrodor.spirit.util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

public interface IDataConstructor {
    ArrayList fetchData(JSONArray arr) throws ClientProtocolException, JSONException, IOException, UnauthorizedException;
}
