/*
 * List adapter that shows each Bus by its title on a white row; the id, sort key and link are not
 * displayed.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class BusListAdapter extends BaseAdapter
{
	private Context context = null;
	private LayoutInflater layoutInflater = null;
	private List<Bus> list = null;

	//コンストラクタ
	public BusListAdapter(Context context, List<Bus> list)
	{
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount()
	{
		return list.size();
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position)
	{
		return list.get(position);
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position)
	{
		// The position doubles as the id, so an id matches the same row only while the list is
		// unchanged.
		return position;
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//自作のBusクラスから、そのpositionにあるデータの内容を取り出す
		Bus item = (Bus)getItem(position);

		//表示用の行を作成する
		View view = layoutInflater.inflate(R.layout.buslist_item, null);
		// A fresh row is inflated on every call without reusing convertView, and white is set on
		// each one.
		view.setBackgroundColor(android.graphics.Color.WHITE);

		//テキストビューに時間割のタイトルをセットする
		TextView listText = (TextView)view.findViewById(R.id.buslist_item);
		listText.setText(item.getTitle());

		return view;
	}
}
