package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.ac.lanrodor.spirit.model.Properties;

//-----------------------------------------------------
//リストビューのRowのクラス
//-----------------------------------------------------
public class TodoRow extends ArrayAdapter<Properties> {
	private final Context context;
    /**
     * The same array passed to the superclass; getView reads it by position, and the adapter's
     * count comes from it, so positions stay in range.
     */
    private final Properties[] values;
	
	public TodoRow(Context context, Properties[] properties) {
		//-----------------------------------------------------
		//コンストラクター
		//-----------------------------------------------------
		super(context, R.layout.todorow, properties);
	    this.context = context;
	    this.values = properties;
		
	}
	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   //-----------------------------------------------------
		   //リストビューのRowの設定
		   //-----------------------------------------------------
		   LayoutInflater inflater = (LayoutInflater) context
		      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Each call inflates a fresh row, using the inflater from the context kept by the
		    // constructor.
		    View rowView = inflater.inflate(R.layout.todorow, parent, false);
		    TextView titleview = (TextView) rowView.findViewById(R.id.todo_titlevalue);
		    TextView bodyview = (TextView) rowView.findViewById(R.id.todo_bodyvalue);
		    TextView linkview = (TextView) rowView.findViewById(R.id.todo_linkvalue);

		    Properties item = values[position];
		    // Each present property is looked up twice, once for the null check and once for its
		    // value.
		    if(item.getProperty("Title") != null){
		    	titleview.setText(item.getProperty("Title").getValue());
		    }
		    if(item.getProperty("Body") != null){
		    	bodyview.setText(item.getProperty("Body").getValue());
		    }
		    if(item.getProperty("Url") != null){
		    	linkview.setText(item.getProperty("Url").getValue());
		    }
		    return rowView;
		  }
	   
}
