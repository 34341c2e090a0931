/*
 * List adapter that draws BusTime rows as plain text that cannot be clicked, with background
 * colours that alternate by position.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class BusDetailListAdapter extends BaseAdapter
{
	private Context context = null;
	private LayoutInflater layoutInflater = null;
	private List<BusTime> list = null;

	//コンストラクタ
	public BusDetailListAdapter(Context context, List<BusTime> list)
	{
		this.context = context;
		this.list = list;
		layoutInflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * @see android.widget.Adapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position)
	{
		//全項目を選択不可に設定する
		return false;
	}

	/* (非 Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// ARGB colour values: even positions get the first and odd positions the second, so rows 0
		// and 2 share a colour.
		int BACKGROUND_COLOR1 = 0xffcccccc;
		int BACKGROUND_COLOR2 = 0xffffffff;
		//TextViewの表示文字サイズ設定
		float SIZE = 12.0f;

		//自作のBusTimeクラスから、そのpositionにあるデータの内容を取り出す
		BusTime item = (BusTime)getItem(position);

		//表示用の行を作成する
		View view = layoutInflater.inflate(R.layout.buslist_item, null);

		//テキストビューに表示内容をセットする
		TextView listText = (TextView)view.findViewById(R.id.buslist_item);
		// The text comes from BusTime.getViewText as it was given to the constructor.
		// setTextSize(float) takes the size in sp.
		listText.setText(item.getViewText());
		listText.setTextSize(SIZE);

		//行ごとに背景色を交互に設定する
		if(position % 2 == 0)
		{
			view.setBackgroundColor(BACKGROUND_COLOR1);
		}
		else
		{
			view.setBackgroundColor(BACKGROUND_COLOR2);
		}
		// A new row is inflated on every call; convertView is not reused.
		return view;
	}
}
