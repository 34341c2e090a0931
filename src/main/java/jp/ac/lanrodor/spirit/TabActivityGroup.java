/*
 * Hosts child activities inside one container view and keeps a stack of their views for back
 * navigation. replaceView pushes each new screen onto history and shows only that one. back pops
 * the top and shows the previous one, or finishes the group when none remain. A spinner switches
 * between the community home, at position 0, which resets the stack, and the category screen. The
 * static group field lets child screens reach this instance to navigate.
 */
package jp.ac.lanrodor.spirit;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

public class TabActivityGroup extends ActivityGroup {

	private LinearLayout container;
	/**
	 * Stack of shown views; the last entry is the one in the container.
	 */
	private ArrayList<View> history;
	private Spinner spinner;
	/**
	 * Set in onCreate and used by onBackPressed and showCatFilter; it points to the most recently
	 * created group.
	 */
	public static TabActivityGroup group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabgroup);

		container = (LinearLayout) findViewById(R.id.child);

		history = new ArrayList<View>();

		group = this;

		//選択　リスト▼　CATEGORY,HOME
		spinner = (Spinner)findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view,int position, long id) {
				// Choosing home clears history first, so the community view becomes the only entry
				// and one back press finishes.
				if ( position == 0 ) {
					// ホーム画面層
					TabActivityGroup.this.container.removeAllViews();
					TabActivityGroup.this.history.clear();
					TabActivityGroup.this.showCommunity();
				}
				else {
					// カテゴリ画面層
					TabActivityGroup.this.showCategory();
				}
			}

			public void onNothingSelected(AdapterView<?> views) {
			}
		});

		//ホーム画面を表示
		Intent intent = new Intent(this, CommunityActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The first screen is the community activity, pushed as the first history entry.
		View view = getLocalActivityManager().startActivity("community", intent).getDecorView();
		replaceView(view);
	}

	/** コンテナ内のViewを入れ替える */
	public void replaceView(View v) {
		// コンテナに入っているViewをすべて削除
		container.removeAllViews();
		// 履歴にViewを追加
		history.add(v);
		// 引数のViewをコンテナに追加
		container.addView(v);
	}

	/**
	 * Example: history [community, category] becomes [community] and shows community; a further
	 * back leaves it empty and finishes.
	 */
	public void back() {
		if (history.size() > 0) {
			container.removeAllViews();
			history.remove(history.size() - 1);
			if (history.size() > 0) {
				container.addView(history.get(history.size() - 1));
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Navigation goes through the static instance rather than calling back on this directly.
		group.back();
	}

	/** 「コミュニティ・ホーム」の画面へ戻る */
	public void showCommunity() {
		Intent intent = new Intent(this, CommunityActivity.class);
		View view = getLocalActivityManager().startActivity("community", intent).getDecorView();
		replaceView(view);
	}

	/**カテゴリ設定へ戻る*/
	public void showCategory() {
		Intent intent = new Intent(this, CategoryActivity.class);
		View view = getLocalActivityManager().startActivity("category", intent).getDecorView();
		replaceView(view);
	}

	/** カテゴリフィルターの画面へ遷移する */
	public void showCatFilter(String targetUrl) {
		Intent intent = new Intent(this, CategoryFilterActivity.class);
		intent.putExtra("targetUrl", targetUrl);
		// The target URL goes to CategoryFilterActivity as the targetUrl extra.
		View view = group.getLocalActivityManager().startActivity("catFilter", intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(view);
	}

	//スピナーの選択位置を設定
	public void setSpinner( int i) {
		// Changing the selection can trigger the spinner listener above and thus a screen change.
		spinner.setSelection(i);
	}
}
