/*
 * Lists a community's messages straight from items, using the changed_row layout. Rows whose
 * statement has no id are drawn as section headers. A tap opens the cancellation detail screen for
 * the chosen statement.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Statement;

/**
 * 休講影響のあるコミュニティの休講中メッセージの一覧を表示するActivity
 */
public class SelectedChangeActivity extends SelectedCommunityActivity {
	@Override
	protected StatementAdapter getAdapter(int resource) {
		// The resource argument is ignored, and every row uses changed_row.
		return new ChangeAdapter(this, R.layout.changed_row, items);
	}

	@Override
	public void onItemClickProcess(AdapterView<?> parent, View view, int rows,
			long id) {
		// The base class has already subtracted the header row, so rows indexes items directly.
		Statement statement = (Statement) items.get(rows);

		Intent intent = new Intent(this, CancelMessageDetailActivity.class);
		intent.putExtra("SELECTED_STATEMENT", statement);
		intent.putExtra("SELECTED_COMMUNITY", community);
		startActivityForResult(intent, 0);
	}

	class ChangeAdapter extends StatementAdapter{

		public ChangeAdapter(Context context, int resource,
				ArrayList<Statement> items) {
			super(context, resource, items);
		}
		@Override
		public View getView(int position, View convert, ViewGroup parent) {
			View v = convert;

			// Reads from the activity's items rather than from the adapter's list, so it relies on
			// both being the same list.
			Statement statement = (Statement) SelectedChangeActivity.this.items.get(position);
			// A statement with no id is a header, which gets the header layout and no content. A
			// null statement returns the recycled view unchanged.
			if(statement != null && statement.getId() == null) {
				if(v == null || v.getId() != R.layout.statement_header) {
					v = inflater.inflate(R.layout.statement_header, null);
				}
			} else if(statement != null) {
				if(v == null || v.getId() != R.layout.changed_row) {
					v = inflater.inflate(R.layout.changed_row, null);
				}
				setContent(v, statement);
			}
			return v;
		}


		@Override
		protected void setContent(View view, Statement statement) {
			TextView text = (TextView) view.findViewById(R.id.title_text);
			// The title is shown bold and the message in the default typeface.
			setText(text, Typeface.DEFAULT_BOLD, statement.getTitle());

			text = (TextView) view.findViewById(R.id.message_text);
			setText(text, Typeface.DEFAULT, statement.getMessage());
		}
	}
}
