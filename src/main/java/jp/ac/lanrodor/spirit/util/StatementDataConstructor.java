package jp.ac.lanrodor.spirit.util;

import java.io.IOException;
import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Statement;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Same list building as SpiritUtility.toStatementArrayList: elements that are not objects are dropped.
 */
class StatementDataConstructor implements IDataConstructor {
    public ArrayList<Statement> fetchData(JSONArray arr) throws ClientProtocolException, JSONException, IOException, UnauthorizedException {
        return SpiritUtility.toStatementArrayList(arr);
    }

}
