/*
 * Adapts an array of Properties to cancelled-class rows, inflating canceled_row for each position
 * and filling the date, campus and remark views from the "CanceledDate", "Campus" and "Remark"
 * properties. A missing property leaves its view with the layout's own text.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.ac.lanrodor.spirit.model.Properties;

public class canceledrow extends ArrayAdapter<Properties> {
	private final Context context;
    private final Properties[] values;
	
	public canceledrow(Context context, Properties[] properties) {
		super(context, R.layout.canceled_row, properties);
	    this.context = context;
	    this.values = properties;
		
	}
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.canceled_row, parent, false);
		    TextView canceledview = (TextView) rowView.findViewById(R.id.cl_Canceledday);
		    TextView campusview = (TextView) rowView.findViewById(R.id.cl_Campus);
		    TextView remarkview = (TextView) rowView.findViewById(R.id.cl_Remarks);
		    
		    // position indexes the constructor's array directly; the adapter's count comes from
		    // that same array, so it stays in range.
		    Properties item = values[position];
		    if(item.getProperty("CanceledDate") != null){
		    	canceledview.setText(item.getProperty("CanceledDate").getValue());
		    }
		    if(item.getProperty("Campus") != null){
		    	campusview.setText(item.getProperty("Campus").getValue());
		    }
		    if(item.getProperty("Remark") != null){
		    	remarkview.setText(item.getProperty("Remark").getValue());
		    }
		    
		    return rowView;
		  }
	   
}
