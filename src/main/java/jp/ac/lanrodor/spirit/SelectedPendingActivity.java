/*
 * Shows a pending community's statements with author, message, creation label and item count. The
 * options menu offers a Reload item that re-sends the community request. Tapping a row opens the
 * pending-message detail screen for that statement. Loading, paging and header or footer taps are
 * handled by the base class.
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

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Statement;

/**
 * 未承認コミュニティで選択されたコミュニティを表示するActivity
 */
public class SelectedPendingActivity extends SelectedCommunityActivity {
	@Override
	protected StatementAdapter getAdapter(int resource) {
		return new PendingCommunityAdapter(this, resource, items);
	}

	@Override
	public void onItemClickProcess(AdapterView<?> parent, View view, int rows,
			long id) {
		// rows already has the header row subtracted, so it indexes items directly.
		Statement statement = (Statement) items.get(rows);
		Intent intent = new Intent(this, PendingMessageDetailActivity.class);
		intent.putExtra("SELECTED_STATEMENT", statement);
		intent.putExtra("SELECTED_COMMUNITY", community);
		startActivityForResult(intent, 0);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Menu item id 1 is handled as Reload in onOptionsItemSelected.
		menu.add(0, 1, 0, R.string.Reload).setIcon(
				android.R.drawable.ic_menu_rotate);
		menu.findItem(1).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
			// Re-sends the community request through the base class, which updates the list when
			// the answer arrives.
			reloadSelectedCommunityData();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	class PendingCommunityAdapter extends StatementAdapter {
		public PendingCommunityAdapter(Context context, int resource, ArrayList<Statement> items) {
			super(context, resource, items);
		}
		@Override
		protected void setContent(View view, Statement statement) {
			TextView text = (TextView) view.findViewById(R.id.author_text);
			// The author is shown bold, while the message keeps the typeface statement_text
			// already has.
			setText(text, Typeface.DEFAULT_BOLD, statement.getAuthor());
			text = (TextView) view.findViewById(R.id.statement_text);
			setText(text, text.getTypeface(), statement.getMessage());
			text = (TextView) view.findViewById(R.id.createdLabel);
			setText(text, Typeface.DEFAULT, statement.getCreatedLabel());
			// The item count label is written only when a count is present. Otherwise it is left
			// untouched.
			if(statement.getItemCount() != null) {
				text = (TextView) view.findViewById(R.id.itemCountLabel);
				setText(text, Typeface.DEFAULT, statement.getItemCount());
			}
		}
	}
}
