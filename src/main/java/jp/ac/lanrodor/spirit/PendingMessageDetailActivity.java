/*
 * Detail screen for a pending membership request in a community. It shows the applicant,
 * application date, message, title and image when each is present, and it offers Approval and
 * Reject menu items. Both read the applicant's UserId property and send to
 * member/<communityId>/<userId>, approval as POST and reject as DELETE. A missing property or
 * value sends nothing. When the inherited request completes, a reload flag is saved and the screen
 * closes with RESULT_OK.
 */
package jp.ac.lanrodor.spirit;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import jp.ac.lanrodor.spirit.model.Property;
import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;

public class PendingMessageDetailActivity extends MessageDetailActivity {
	@Override
	protected void setContents() {
		if (statement.getAuthor() != null) {
			setInformation(R.string.Applicant, statement.getAuthor());
		}
		if (statement.getCreated() != null) {
			setInformation(R.string.ApplicantDate, statement.getCreated());
		}
		if (statement.getMessage() != null) {
			setInformation(statement.getMessage());
		}
		if (statement.getTitle() != null) {
			setInformation(statement.getTitle());
		}
		if (statement.getImage() != null) {
			setImageData(statement.getImage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so the two items never duplicate, and items added
		// earlier, including in onCreateOptionsMenu, are removed.
		menu.clear();
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.Approval);
		menu.add(Menu.FIRST, 2, Menu.NONE, R.string.Reject);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				approval();
				break;
			case 2:
				reject();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void reject() {
		Property prop = statement.getProperties().getProperty("UserId");
		if (prop == null) {
			return;
		}
		String userId = prop.getValue();
		if (userId == null) {
			return;
		}
		sendData("member/" + community.getId() + "/" + userId,
				REQUEST_TYPE.DELETE);
	}

	private void approval() {
		Property prop = statement.getProperties().getProperty("UserId");
		if (prop == null) {
			return;
		}
		String userId = prop.getValue();
		if (userId == null) {
			return;
		}
		sendData("member/" + community.getId() + "/" + userId,
				REQUEST_TYPE.POST);
	}

	@Override
	protected void requestDone() {
		// The flag is committed synchronously before finish(), so it is already stored when this
		// screen closes.
		SharedPreferences pref = getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
		SharedPreferences.Editor e = pref.edit();
		e.putBoolean("RELOAD_FLAG", true);
		e.commit();

		setResult(RESULT_OK);
		finish();
	}
}
