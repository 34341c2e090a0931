/*
 * Shows one Statement, passed as a Serializable extra, as a two-column white grid. Each property's
 * title fills the left cell and its value the right cell, in the order given by getOrder.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.model.Statement;

public class CancelMessageDetailActivity extends Activity {
	
	protected Community community;
	protected Statement statement;
	
	/**
	 * FP stands for MATCH_PARENT and WC for WRAP_CONTENT.
	 */
	private final int FP = LinearLayout.LayoutParams.MATCH_PARENT;
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancel_detail);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			community = (Community) bundle.getSerializable("SELECTED_COMMUNITY");
			statement = (Statement) bundle.getSerializable("SELECTED_STATEMENT");
		}
		LinearLayout baseLayout = (LinearLayout) findViewById(R.id.cancel_layout);
		// グリッドビューの生成
		GridView gridView =  new GridView(this);
		// カラムの数を設定
		gridView.setNumColumns(2);
		// 背景色の設定
		gridView.setBackgroundColor(getResources().getColor(android.R.color.white));
		// createParam takes width first, so the grid wraps its content in width and fills the
		// parent in height.
		baseLayout.addView(gridView, createParam(WC, FP));
		// セルの生成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.cancel_detail_cell, createArrayList());
		// グリッドビューに設定
		gridView.setAdapter(adapter);
	}
	
	private LinearLayout.LayoutParams createParam(int w, int h){
		// LayoutParams の生成
		return new LinearLayout.LayoutParams(w, h);
	}
	
	// 配列の生成
	private ArrayList<String> createArrayList(){
		ArrayList<String> arrayList = new ArrayList<String>();
		// Properties [A=1, B=2] give ["A","1","B","2"], which shows as the rows A|1 and B|2.
		ArrayList<Property> properties = statement.getProperties().getOrder();
		for (int i = 0; i < properties.size(); i ++) {
			Property property = properties.get(i);
			arrayList.add(property.getTitle());
			arrayList.add(property.getValue());
		}
		return arrayList;
	}
	
}
