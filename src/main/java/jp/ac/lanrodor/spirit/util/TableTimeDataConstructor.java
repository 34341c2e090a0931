/*
 * Parses the timetable download into nested lists with the same rules as
 * SpiritUtility.toTimeTable, and serves as the IDataConstructor that the builder returns for
 * TableTimeDownloadTask. Parse problems are handled at each level, so none of the declared checked
 * exceptions are thrown from this body.
 */
package jp.ac.lanrodor.spirit.util;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.TimeTableItem;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TableTimeDataConstructor implements IDataConstructor {
    public ArrayList<ArrayList<ArrayList<TimeTableItem>>> fetchData(JSONArray arr) throws ClientProtocolException, JSONException, IOException, UnauthorizedException {
        ArrayList<ArrayList<ArrayList<TimeTableItem>>> returnArray = new ArrayList<ArrayList<ArrayList<TimeTableItem>>>();
        for(int i=0;i<arr.length();i++){
            ArrayList<ArrayList<TimeTableItem>> arrayList= new ArrayList<ArrayList<TimeTableItem>>();
            try{
                // If an outer element is not an array, arrayList stays empty but is still added
                // below, which keeps one entry per element of arr.
                JSONArray itemArr=arr.getJSONArray(i);
                for(int j=0;j<itemArr.length();j++){
                    try{
                        // A middle element that is not an array is logged and skipped, so later
                        // rows move to lower indices.
                        JSONArray itemArr2=itemArr.getJSONArray(j);
                        ArrayList<TimeTableItem> arrayList2= new ArrayList<TimeTableItem>();
                        for(int k=0;k<itemArr2.length();k++){
                            TimeTableItem timeTableItem;
                            try{
                                JSONObject object;
                                if(itemArr2.getJSONObject(k)!=null){
                                    object=itemArr2.getJSONObject(k);
                                    timeTableItem=new TimeTableItem(object);
                                    arrayList2.add(timeTableItem);
                                }else{
                                    arrayList2.add(null);
                                }

                            }catch(Exception exept){
                                // Non-object cells such as JSON null, and TimeTableItem failures,
                                // become null entries, keeping k aligned with each cell's
                                // position.
                                arrayList2.add(null);
                            }
                        }
                        arrayList.add(arrayList2);
                    }catch(Exception e){
                        Log.d("error get", e.toString());
                        continue;
                    }
                }
            }catch(Exception e){
                Log.d("error", e.toString());
            }
            returnArray.add(arrayList);
        }
        return returnArray;
    }

}
