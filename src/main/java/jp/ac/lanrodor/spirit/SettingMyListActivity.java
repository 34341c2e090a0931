/*
 * Lets the user drag the user-type communities of their list into a new order and save it.
 * onResume and the Reload item call refreshListData. updateList turns the downloaded jsonArray
 * into communities and keeps only those of type "user". The adapter reads the shared items field
 * directly, and the drag listener reorders that same list while the drag goes on. Save posts the
 * ordered ids to "mylistorder". On success, requestDone raises the my-list reload flag, returns
 * RESULT_OK and closes the screen.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

public class SettingMyListActivity extends AsyncDownloadActivity {

	private CommunityAdapter adapter;
	
	private SortableListView listView = null;
	
	
	/**
	 * INVALID_POSITION while no drag is running; set to the dragged row on start and after each
	 * move, and reset on stop.
	 */
	int			mDraggingPosition		= ListView.INVALID_POSITION;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_mylist);
	
		
		listView = (SortableListView) findViewById(R.id.setting_list);
		listView.setDragListener(new DragListener());
		listView.setSortable(true);

		adapter =new CommunityAdapter();
		listView.setAdapter(adapter);
		
		// Sets the endpoint the superclass downloads the list from.
		targetUrl = "mylist";
	}

	class DragListener extends
			SortableListView.SimpleDragListener {

		@Override
		public int onStartDrag(int position) {
			mDraggingPosition = position;
			// Redraws the visible rows so they reflect the new dragging position.
			listView.invalidateViews();
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			// A negative position, such as a point outside any row, leaves the list unchanged and
			// reports the original index.
			if (positionFrom < 0 || positionTo < 0) {
				return positionFrom;

			}
			if (positionFrom == positionTo) {
				return positionFrom;
			}
			// Both branches remove the item, then insert it at the target. Example: for [A,B,C,D]
			// a move from 1 to 3 gives [A,C,D] and then [A,C,D,B], while a move from 3 to 1 gives
			// [A,B,C] and then [A,D,B,C]. Returning positionTo reports where the item now sits.
			if (positionFrom < positionTo) {
				Community cmm = (Community) items.get(positionFrom);
				items.remove(positionFrom);
				items.add(positionTo, cmm);
			} else if (positionFrom > positionTo) {
				Community cmm = (Community) items.get(positionFrom);
				items.remove(positionFrom);
				items.add(positionTo, cmm);
			}
			mDraggingPosition = positionTo;
			listView.invalidateViews();
			return positionTo;
		}

		
		public boolean onStopDrag(int positionFrom, int positionTo) {
			mDraggingPosition = ListView.INVALID_POSITION;
			listView.invalidateViews();
			return super.onStopDrag(positionFrom, positionTo);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		refreshListData();
	}
	
	protected void updateList() {
		// With no downloaded data yet, the list stays as it is.
		if (jsonArray == null)
			return;
		
		items = SpiritUtility.toCommunityArrayList(jsonArray);
		
		ArrayList<Community> comms = new ArrayList<Community>();
		
		int size = items.size();
		for (int i = 0; i < size; i ++) {
			Community c = (Community) items.get(i);
			// Only communities whose type is "user" are kept, so only those can be reordered and
			// saved.
			if (c.getType().equals("user"))
				comms.add(c);
		}
		items = comms;

		// The adapter was built on an earlier items reference, but getCount and getView read the
		// field itself, so the replaced list appears once notified.
		adapter.notifyDataSetChanged();
	}
	

	class CommunityAdapter extends ArrayAdapter<Community> {
		private LayoutInflater inflater;
		
		@Override
		public int getCount() {
			// items can be null before the first download, so the count is then 0.
			if (items == null)
				return 0;
			else
				return items.size();
		}
		
		public CommunityAdapter() {
			super(SettingMyListActivity.this, R.layout.community_row, items);
			inflater =
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused and inflated only when none is given.
			if (v == null) {
				v = inflater.inflate(R.layout.community_row, null);
			}
			
			Community comm = (Community) items.get(position);
			if (comm != null) {
				TextView title = (TextView) v.findViewById(R.id.title_text);
				if (title != null) {
					title.setTypeface(Typeface.DEFAULT_BOLD);
					title.setText(comm.getTitle());
				}
				
				TextView description_text =
					(TextView) v.findViewById(R.id.description_text);
				if (description_text != null) {
					description_text.setTypeface(Typeface.DEFAULT);
					description_text.setText(comm.getDescription());
				}
				
				TextView status_text =
					(TextView) v.findViewById(R.id.status_text);
				if (status_text != null) {
					status_text.setTypeface(Typeface.DEFAULT);
							
					String status = comm.getStatus();
					// The status text is set only when the community has a status.
					if (status != null)
						status_text.setText(status);
					
				}
				
				// The icon is loaded only when the community has an image.
				if (comm.getImage() != null) {
					ImageView icon = (ImageView) v.findViewById(R.id.icon);
					if (icon != null) {
						// 写真を表示
						loadImageFromNetworkOrCache(SettingMyListActivity.this, icon, comm.getImage());
					}
				}
			}
			
			return v;
		}
	}
	
	// オプションメニュー
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.Reload).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.add(1, 2, 0, R.string.MyList).setIcon(
				R.drawable.mylist);
		menu.add(2, 3, 0, R.string.Save).setIcon(
				android.R.drawable.ic_menu_save);

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			refreshListData();
			break;
		case 2:
			// Leaves without saving and reports RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case 3:
			saveOrder();
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	/**
	 * Sends the ids in the order now on screen, first row first. Example: for [A,D,B,C] it posts
	 * the ids of A, D, B and C. An empty list posts an empty array.
	 */
	private void saveOrder() {
	      int size = items.size();
	      
	      ArrayList<String> ary = new ArrayList<String>();
	      for (int i = 0; i < size; i ++) {
	    	  ary.add(((Community) items.get(i)).getId());
	      }
	      
	      sendData("mylistorder", REQUEST_TYPE.POST, ary);
	}
	
	/**
	 * Runs after the order has been saved. The flag makes the my-list screen reload, and RESULT_OK
	 * tells the caller that the order changed.
	 */
	@Override
	protected void requestDone() {
		// 保存に成功した場合
		SharedPreferences preferences = getSharedPreferences(
				"TAB_RELOAD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("MYLIST_RELOAD_FLAG", true);
		editor.commit();

		setResult(RESULT_OK);
		finish();
	}
	
	
}
