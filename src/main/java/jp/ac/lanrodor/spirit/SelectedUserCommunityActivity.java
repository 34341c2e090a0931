/*
 * Shows the statements of a user-type community and lets the user join it, ask to join, cancel a
 * pending request or resign, based on a membership state taken from the community object.
 * regStateSet maps the member flag, the status and the permit flag to one of four states. The
 * options menu labels item 2 from that state, and selecting it sends the matching POST or DELETE
 * to "mylist/<id>", after a confirmation dialog when requesting or resigning. When a request
 * completes, requestDone raises reload flags for the other tabs and fetches the community info
 * again; its first entry replaces the community and recomputes the state.
 */
package jp.ac.lanrodor.spirit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.ArrayList;

import jp.ac.lanrodor.spirit.model.Community;
import jp.ac.lanrodor.spirit.model.Statement;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;
import jp.ac.lanrodor.spirit.util.SpiritUtility;

import org.json.JSONArray;

public class SelectedUserCommunityActivity extends SelectedCommunityActivity {
	enum COMMUNITY_STATE {
		COMMUNITY_NOT_REGISTERED, COMMUNITY_REGISTERED, COMMUNITY_NOT_REQUESTED, COMMUNITY_WAITING
	};

	/**
	 * Read by both the menu builder and the item 2 handler, so the label shown and the action sent
	 * come from the same value.
	 */
	private COMMUNITY_STATE regState;

	/**
	 * Membership wins over status, and a "waiting" status wins over the permit flag. Example: a
	 * non-member whose status is "waiting" and who needs a permit becomes COMMUNITY_WAITING, not
	 * COMMUNITY_NOT_REQUESTED. The null check keeps equals from being called on a missing status.
	 */
	private void regStateSet() {
		if (community.isMember()) {
			regState = COMMUNITY_STATE.COMMUNITY_REGISTERED;
		} else {
			if ((community.getStatus() != null)
					&& community.getStatus().equals("waiting")) {
				regState = COMMUNITY_STATE.COMMUNITY_WAITING;
			} else if (community.isNeedPermit()) {
				regState = COMMUNITY_STATE.COMMUNITY_NOT_REQUESTED;
			} else {
				regState = COMMUNITY_STATE.COMMUNITY_NOT_REGISTERED;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Computed once here from the community the superclass holds; later changes arrive through
		// updateCommunityInfo.
		regStateSet();
	}

	@Override
	protected StatementAdapter getAdapter(int rowID) {
		return new UserCommunityAdapter(this, rowID, items);
	}

	class UserCommunityAdapter extends StatementAdapter {

		public UserCommunityAdapter(Context context, int textViewResourceId,
				ArrayList<Statement> objects) {
			super(context, textViewResourceId, objects);
		}

		protected void setContent(View v, Statement statement) {
			TextView author = (TextView) v.findViewById(R.id.author_text);
			setText(author, Typeface.DEFAULT_BOLD, statement.getAuthor());

			TextView statement_text = (TextView) v
					.findViewById(R.id.statement_text);
			setText(statement_text, statement_text.getTypeface(),
					statement.getMessage());

			TextView createdLabel = (TextView) v
					.findViewById(R.id.createdLabel);
			setText(createdLabel, Typeface.DEFAULT, statement.getCreatedLabel());

			// The item count label is written only when a count exists; with a null count it is
			// left as the view already had it.
			if (statement.getItemCount() != null) {
				TextView itemCountLabel = (TextView) v
						.findViewById(R.id.itemCountLabel);
				setText(itemCountLabel, Typeface.DEFAULT,
						statement.getItemCount());
			}

		}
	}

	@Override
	public void onItemClickProcess(AdapterView<?> parent, View view,
			int position, long id) {
		Statement statement = (Statement) items.get(position);

		Intent intent;
		// A statement with an item count opens BoardResponseActivity; one without opens
		// UserMessageDetailActivity.
		if (statement.getItemCount() != null) {
			intent = new Intent(this, BoardResponseActivity.class);
		} else {
			intent = new Intent(this, UserMessageDetailActivity.class);
		}
		intent.putExtra("SELECTED_STATEMENT",
				statement);
		intent.putExtra("SELECTED_COMMUNITY",
				community);
		intent.putExtra("RELOAD_FLAG", true);
		startActivityForResult(intent, 0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so item 2's label follows regState
		// after a membership change.
		menu.clear();
		menu.add(0, 1, 0, R.string.Reload).setIcon(
				android.R.drawable.ic_menu_rotate);

		if (regState == COMMUNITY_STATE.COMMUNITY_REGISTERED) {
			menu.add(1, 2, 0, R.string.resign);
		} else if (regState == COMMUNITY_STATE.COMMUNITY_WAITING) {
			menu.add(1, 2, 0, R.string.cancelRequest);
		} else if (regState == COMMUNITY_STATE.COMMUNITY_NOT_REQUESTED) {
			menu.add(1, 2, 0, R.string.request);
		} else {
			menu.add(1, 2, 0, R.string.register);
		}

		// The post entry is added only when the community allows posting.
		if (community.isCanPost()) {
			menu.add(2, 3, 0, R.string.post);
		}

		menu.findItem(1).setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Reload refreshes both the membership info and the statement list.
			fetchCommunityInfo();
			reloadSelectedCommunityData();
			break;
		case 2:
			if (regState == COMMUNITY_STATE.COMMUNITY_REGISTERED) {
				resignProcess();
			} else if (regState == COMMUNITY_STATE.COMMUNITY_WAITING) {
				// Cancelling a pending request sends the same DELETE as resigning, but with no
				// dialog. Joining an open community sends its POST with no dialog either.
				sendData("mylist/" + community.getId(), REQUEST_TYPE.DELETE);
			} else if (regState == COMMUNITY_STATE.COMMUNITY_NOT_REQUESTED) {
				requestProcess();
			} else {
				sendData("mylist/" + community.getId(), REQUEST_TYPE.POST);
			}
			break;
		case 3:
			Intent intent = new Intent(this, PostActivity.class);
			// The superclass's targetUrl is handed on as the address the new post is sent to.
			intent.putExtra("SEND_URL", targetUrl);
			intent.putExtra("SELECTED_COMMUNITY",
					community);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void requestDone() {
		// Flags in the shared "TAB_RELOAD" preferences tell the my-list and community screens to
		// reload. commit writes them before the fetch below starts.
		SharedPreferences preferences = getSharedPreferences(
				"TAB_RELOAD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("MYLIST_RELOAD_FLAG", true);
		editor.putBoolean("COMMUNITY_RELOAD_FLAG", true);
		editor.commit();

		// 再読み込み
		// Statusの更新のため
		fetchCommunityInfo();
	}

	@Override
	protected void jsonDone() {
		updateCommunityInfo(jsonArray);
	}

	private void updateCommunityInfo(JSONArray jsonArray) {
		ArrayList<Community> communities;
		communities = SpiritUtility.toCommunityArrayList(jsonArray);
		// A null or empty result leaves the current community and regState as they are. Only the
		// first entry is used.
		if (communities != null && communities.size() > 0) {
			// Membership状態を更新
			community = communities.get(0);
			regStateSet();
		}
	}

	private void fetchCommunityInfo() {
		// Queues a request for "communityinfo/<id>", and its listener hands the response to
		// updateCommunityInfo.
		enqueueRequest(getDefaultSpiritRequestBuilder(
				"communityinfo/" + community.getId(),
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray jsonArray) {
						updateCommunityInfo(jsonArray);
					}
				}).build());
	}

	private void requestProcess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.request);
		builder.setMessage(R.string.RequestMessage);
		builder.setPositiveButton(R.string.request,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendData("mylist/" + community.getId(),
								REQUEST_TYPE.POST);
					}
				});
		// The cancel button does nothing but close the dialog, so nothing is sent.
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

	/**
	 * Resigning needs confirmation; only the positive button sends the DELETE.
	 */
	private void resignProcess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.resign);
		builder.setMessage(R.string.ResignMessage);
		builder.setPositiveButton(R.string.resign,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendData("mylist/" + community.getId(),
								REQUEST_TYPE.DELETE);
					}
				});
		builder.setNegativeButton(R.string.Cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}

}
