/*
 * Shows a message posted by a user and lets it be deleted. setContents fills the detail view with
 * sender, send date, message body and image, skipping any that are null. The Delete menu item
 * appears only when the statement is deletable; choosing it asks for confirmation, and only the
 * positive button sends a DELETE request to community/<community id>/<statement id>. The
 * requestDone override then sets flags in the NAV_RELOAD preferences, returns RESULT_OK and closes
 * the screen.
 */
package jp.ac.lanrodor.spirit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import jp.ac.lanrodor.spirit.util.REQUEST_TYPE;

public class UserMessageDetailActivity extends MessageDetailActivity {

	@Override
	protected void setContents() {

	    if (statement.getAuthor() != null) {
	      setInformation(R.string.Sender, statement.getAuthor());
	    }
	    if (statement.getCreated() != null) {
	      setInformation(R.string.SendDate, statement.getCreated());
	    }
	    if (statement.getMessage() != null) {
	      setInformation(statement.getMessage());
	    }
	    if (statement.getImage() != null) {
	      setImageData(statement.getImage());
	    }
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each showing, so Delete vanishes if the statement stops being
		// deletable.
		menu.clear();
		if(statement.isDeletable()){
			menu.add(0,1,0,R.string.Delete);
			menu.findItem(1).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 1:
			deleteProcess();
			break;
		default:
			// Any other item falls through to the parent's handling and its result.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void deleteProcess(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		builder.setTitle(R.string.DeleteTitle);  
		builder.setMessage(R.string.DeleteMessage);  
		builder.setPositiveButton(R.string.Delete,   
		        new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int whichButton) {  
		            	deleteData();
		            }
        });  
		builder.setNegativeButton(R.string.Cancel,   
		        new DialogInterface.OnClickListener() {  
		            // Cancel only closes the dialog, so nothing is sent.
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		});
		builder.create().show();
	}
	
	private void deleteData(){
		sendData("community/"+community.getId()+"/"+statement.getId(),REQUEST_TYPE.DELETE);
	}
	@Override
	protected void requestDone() {
		final SharedPreferences sharedPref = getSharedPreferences("NAV_RELOAD", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("RELOAD_FLAG",true);
		// RELOAD_FLAG is always set, FINISH_FLAG only when the statement has an item count; commit
		// writes synchronously, so the flags are stored before finish runs.
		if(statement.getItemCount() != null)editor.putBoolean("FINISH_FLAG",true);
		editor.commit();
		
		setResult(Activity.RESULT_OK);
		finish();
	}
}
