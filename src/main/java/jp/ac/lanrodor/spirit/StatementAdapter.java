/*
 * Binds Statement objects to list rows for a ListView and leaves the type-specific fields to a
 * subclass's setContent. getView first shapes each row from the statement's properties: it loads
 * news icons, shows the news table, and bolds unread items. It then calls setContent on the same
 * view. Items without an ID are drawn as header rows instead. The list that getCount and getView
 * read is kept in a field that updateItems can swap. ArrayAdapter's own list stays the one given
 * to the constructor.
 */
package jp.ac.lanrodor.spirit;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.model.Statement;

public abstract class StatementAdapter extends ArrayAdapter {
	/**
	 * Source of rows for getCount and getView; may be null, which counts as an empty list.
	 */
	private ArrayList items;
	protected LayoutInflater inflater;
	Context context;

	ProgressDialog progressDialog;
	
	private int Loadedrow=0;
	
	/**
	 * The inflater and context are kept for getView and for image loading in loadIconImage.
	 */
	public StatementAdapter(Context context,int textViewResourceId, ArrayList objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		
		// Logs the adapter's creation time to the millisecond, as in 2024/01/02 03:04:05.678 for
		// that pattern.
		Log.d("JSON List View Start", sdf.format(date));
	}
	
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	/**
	 * Only replaces the list this class reads; ArrayAdapter's internal list is not changed here.
	 */
	public void updateItems(ArrayList items) {
		this.items = items;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Rows are recycled, so each branch below sets every typeface, visibility and image it
		// touches. Otherwise a row would keep what an earlier item left on it. A header row handed
		// back for reuse has none of the row's views, so a new row is inflated instead.
		if (view == null || view.findViewById(R.id.statement_text) == null) {
			view = inflater.inflate(R.layout.statement_row, null);
		}
		
		// The row is chosen by position from the items field, not from ArrayAdapter's getItem.
		Statement item = (Statement)items.get(position);
		
		// Only statements with an ID get row content; items whose ID is null fall through to the
		// header branch below.
		if (item != null && item.getId() != null) {
			//Properties属性の読込
			if (item.getProperties() != null) {
				//NewsType属性読み込み
				Property newsType = item.getProperties().getProperty("NewsType");
				
				// Both icons are handled only for news items, so rows without NewsType keep
				// whatever images the layout or a recycled row had.
				if (newsType != null) {
					loadIconImage(view, R.id.imageinfo, item, "NewsLabelImage");
					loadIconImage(view, R.id.icon, item, "NewsNoticeImage");
					// Each lookup is null-checked because subclasses may inflate rows whose views
					// differ.
					LinearLayout linear = (LinearLayout)view.findViewById(R.id.NewsLinearLayout);
					if (linear != null)
					linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					
					TableLayout tablelayout = (TableLayout)view.findViewById(R.id.NewsTable);
					if (tablelayout != null)
					tablelayout.setVisibility(View.VISIBLE);
					
					TextView linktext = (TextView)view.findViewById(R.id.author_text);
					if (linktext != null)
					linktext.setVisibility(View.GONE);

					//作成日時、タイトルのTextViewの宣言
					TextView createtime = (TextView)view.findViewById(R.id.created);
					TextView title = (TextView)view.findViewById(R.id.statement_text);
					
					if (createtime != null) {
						createtime.setTypeface(Typeface.DEFAULT);
						createtime.setText(item.getCreated());
					}
					if (title != null) {
						title.setTypeface(Typeface.DEFAULT);
					}
					
					// Bold is applied only when both flags read "true". For example
					// NewsManageUnread=true and NewsIsUnread=true makes the date and title bold,
					// while NewsIsUnread=false resets them to normal.
					Property manageUnread = item.getProperties().getProperty("NewsManageUnread");
					if (manageUnread != null && manageUnread.getValue().equals("true")) {
						//未読管理属性あり
						Property isUnread = item.getProperties().getProperty("NewsIsUnread");
						if (isUnread != null && isUnread.getValue() != "" && isUnread.getValue() != null) {
							if (isUnread.getValue().equals("true") ) {
								//未読の場合
								if (createtime != null) createtime.setTypeface(Typeface.DEFAULT_BOLD);
								if (title != null) title.setTypeface(Typeface.DEFAULT_BOLD);
							} else {
								if (createtime != null) createtime.setTypeface(Typeface.DEFAULT);
								if (title != null) title.setTypeface(Typeface.DEFAULT);
							}
						}
					}
				}
			} else {
				// With no properties at all, the news table is hidden.
				TableLayout tablelayout = (TableLayout)view.findViewById(R.id.NewsTable);
				if (tablelayout != null) tablelayout.setVisibility(View.GONE);
			}
			// setContent runs after the shared styling, so a subclass can override any field set
			// above.
			setContent(view, item);
		}
		
		//ヘッダーを区別
		if (item != null && item.getId() == null && (view == null || view.getId() != R.layout.statement_header)) {
			view = inflater.inflate(R.layout.statement_header, null);
		}
		return view;
	}
	
	/**
	 * Sets typeface and text together; a null target is ignored, so callers may pass a view that
	 * the layout lacks.
	 */
	protected void setText(TextView target, Typeface style, String text) {
			if (target != null) {
			target.setTypeface(style);
			target.setText(text);
		}
	}
	
	/**
	 * Shows the image named by a property. The value is a path appended to the server domain. When
	 * the property is missing or empty, the image is cleared so a recycled row shows no old icon.
	 */
	void loadIconImage(View view, int imageViewID, Statement stm, String propName) {
		//ICONイメージを読込、表示
		Property imgIcon = stm.getProperties().getProperty(propName);
		ImageView imageView = (ImageView)view.findViewById(imageViewID);
		
		if (imageView != null && imgIcon != null && imgIcon.getValue() != null && !imgIcon.getValue().isEmpty()) {
			String iconUrl = AsyncDownloadActivity.getServerDomain() + imgIcon.getValue();
			AsyncDownloadActivity.loadImageFromNetworkOrCache(context, imageView, iconUrl);
		} else if (imageView != null) {
			imageView.setImageBitmap(null);
		}
	}
	
	/**
	 * Subclasses fill the row's remaining fields; called only for items with a non-null ID.
	 */
	protected abstract void setContent(View view, Statement item);
}
