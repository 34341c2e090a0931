/*
 * Shows the cancellation statements of a community, split into those whose CancelDate is today and
 * those dated after today, with the split chosen from the options menu. Each base-class update of
 * items is followed by setViewItems, which rebuilds viewItems as a filtered copy and hands it to
 * the adapter, so the list shows only that subset. The field index carries the chosen mode between
 * menu selections and later network updates. Item taps resolve against viewItems, the same list
 * the adapter shows.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.ac.lanrodor.spirit.model.Statement;

import org.json.JSONArray;

/**
 * 休講影響あるコミュニティのステートメント一覧を表示するActivity
 */
public class SelectedCancelActivity extends SelectedCommunityActivity {
	/**
	 * Filter mode: 0 keeps statements cancelled today and 1 keeps those dated after today. It is
	 * set only by the menu and reused on every update.
	 */
	private int index = 0;
	/**
	 * Filtered subset of items that the adapter displays, rebuilt as a new list on each
	 * setViewItems call.
	 */
	private ArrayList<Statement> viewItems;

	@Override
	protected StatementAdapter getAdapter(int resource) {
		// The adapter is bound to viewItems rather than items, so it shows the filtered
		// statements.
		return new CanceledAdapter(this, resource, viewItems);
	}

	@Override
	protected void updateSelectedCommunity(JSONArray statements) {
		// The base call replaces items (or appends a page to them) and pushes all of them into the
		// adapter. The lines below re-filter and push again, so the adapter ends up showing only
		// the filtered subset.
		super.updateSelectedCommunity(statements);

		setViewItems(index);
		adapter.updateItems(viewItems);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClickProcess(AdapterView<?> parent, View view, int rows,
			long id) {
		// The row index comes from the filtered list, so an empty list means nothing can be
		// opened.
		if(viewItems.size() <= 0) return;
		// Indexes outside viewItems are caught and the tap is ignored.
		try {
			Statement statement =  viewItems.get(rows);
			Intent intent = new Intent(this, CancelMessageDetailActivity.class);
			intent.putExtra("SELECTED_STATEMENT", statement);
			intent.putExtra("SELECTED_COMMUNITY", community);
			startActivityForResult(intent, 0);

		} catch(IndexOutOfBoundsException e) {

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Item ids 1 and 2 are mapped by onOptionsItemSelected to filter modes 0 and 1.
		menu.add(0, 1, 0, R.string.Today);
		menu.add(1, 2, 0, R.string.Tomorrow);
		menu.findItem(1).setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
		case 1:
			index = 0;
			break;
		case 2:
			index = 1;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		// The list is re-filtered after any selection, including items handled by the base class,
		// using the mode in effect.
		setViewItems(index);
		adapter.updateItems(viewItems);
		adapter.notifyDataSetChanged();
		return result;
	}

	/**
	 * Builds viewItems from items for the given mode; with no items it leaves an empty list.
	 */
	private void setViewItems(final int mode) {
		// ListViewに表示する項目のリスト
		viewItems = new ArrayList<Statement>();
		if (items == null) {
			return;
		}
		// Lazy view that casts each raw element to Statement as it is read.
		List<Statement> allItems = Lists.transform(items,
				new Function<Object, Statement>() {
					@Override
					public Statement apply(Object raw) {
						return (Statement) raw;
					}
				});

		Date date = Calendar.getInstance(TimeZone.getTimeZone("JST"), Locale.JAPAN).getTime();
		// Keeps only year, month and day, so today is midnight at the start of the current day in
		// the default time zone.
		final Date today = new Date(date.getYear(), date.getMonth(), date.getDate());

		// Lazy filtered view. Copying it into viewItems below runs the predicate for every
		// statement at once.
		Collection<Statement> filterItems = Collections2.filter(allItems,
				new Predicate<Statement>() {
					@Override
					public boolean apply(Statement s) {
						Date d = null;
						try {
							// A "yyyy/MM/dd" value also parses to midnight, so it can be compared
							// with today for equality.
							d = new SimpleDateFormat("yyyy/MM/dd",
									Locale.JAPAN).parse(s.getProperties().getProperty("CancelDate").getValue());
						} catch (ParseException e) {
							e.printStackTrace();
							// A CancelDate that cannot be parsed drops the statement from both
							// modes.
							return false;
						}
						switch(mode) {
							case 0:
								return today.getTime() == d.getTime();
							case 1:
								// Mode 1 keeps any day strictly after today, not only the next
								// day.
								return today.getTime() < d.getTime();
							default:
								return false;
						}
					}
				});

		viewItems.addAll(Lists.newArrayList(filterItems));
	}

	class CanceledAdapter extends StatementAdapter {
		public CanceledAdapter(Context context, int resource,
				ArrayList<Statement> items) {
			super(context, resource, items);
		}

		@Override
		protected void setContent(View v, Statement item) {
			// The title goes in bold into author_text, and the message keeps the typeface
			// statement_text already has.
			TextView text = (TextView) v.findViewById(R.id.author_text);
			setText(text, Typeface.DEFAULT_BOLD, item.getTitle());

			text = (TextView) v.findViewById(R.id.statement_text);
			setText(text, text.getTypeface(), item.getMessage());
		}
	}
}
