package jp.ac.lanrodor.spirit.util;

import java.io.IOException;
import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Same list building as SpiritUtility.toCommunityArrayList: elements that are not objects are dropped.
 */
class CommunityDataConstructor implements IDataConstructor {
    public ArrayList<Community> fetchData(JSONArray arr) throws ClientProtocolException, JSONException, IOException, UnauthorizedException {
        return SpiritUtility.toCommunityArrayList(arr);
    }

}
