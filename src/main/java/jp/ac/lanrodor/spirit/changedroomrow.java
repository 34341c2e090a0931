/*
 * Adapts an array of Properties to room-change rows: each position inflates changedroom_row and
 * shows the "Room" property in the after-change view and "Remark" in the remarks view, leaving a
 * view untouched when its property is missing.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.ac.lanrodor.spirit.model.Properties;

public class changedroomrow extends ArrayAdapter<Properties> {
	private final Context context;
    private final Properties[] values;
	
	public changedroomrow(Context context, Properties[] properties) {
		super(context, R.layout.changedroom_row, properties);
	    this.context = context;
	    this.values = properties;
		// Logs a fixed info message each time an adapter is built.
		Log.i("", "Si Inside onclick");
	}
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.changedroom_row, parent, false);
		    TextView room = (TextView) rowView.findViewById(R.id.crl_Afterchange);
		    TextView remark = (TextView) rowView.findViewById(R.id.crl_Remarks);
		    
		    Properties item = values[position];
		    if(item.getProperty("Room") != null){
		    	room.setText(item.getProperty("Room").getValue());
		    }
		    if(item.getProperty("Remark") != null){
		    	remark.setText(item.getProperty("Remark").getValue());
		    }
		    
		    return rowView;
		  }
	   
}
