/*
 * Fills a message detail screen from the inherited statement: time, title, body and image, each
 * only when present. checkProperties reads the NewsType property and may hand the display to
 * another view. An rss type opens its NewsUrl in an external viewer, and an html type loads
 * NewsBodyUrl into Detailweb. The yobidashi and rishu_error types add rows of labelled property
 * values. Any of these returns false, which suppresses the plain message body, and any NewsUrl
 * also adds a web button.
 */
package jp.ac.lanrodor.spirit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import jp.ac.lanrodor.spirit.model.Properties;
import jp.ac.lanrodor.spirit.model.Property;

public class StaticMessageDetailActivity extends MessageDetailActivity {

	@Override
	protected void setContents() {
		// setInformation is called once per present field, so missing values add no empty row.
		if (statement.getCreated() != null) {
			setInformation(R.string.time,statement.getCreated());
		}
		if (statement.getTitle() != null) {
			setInformation(R.string.title,statement.getTitle());
		}
		
		if (statement.getMessage() != null) {
			// The message body is shown only when checkProperties() returns true, meaning no news type
			// has taken over the display. When there is no message, checkProperties() still runs for
			// its side effects.
			if (checkProperties() == true) {
				Detailweb(statement.getMessage(),false);
			}
		}
		else checkProperties();
		
		// The image is set last, after the body or news view has been chosen.
		if (statement.getImage() != null) setImageData(statement.getImage());


	}
	
	//Properties属性を調べる
	protected boolean checkProperties() {

		// Starts true, meaning the message body should be shown; each news type that takes over
		// sets it false.
		boolean ret = true;
		
		Properties properties = statement.getProperties();
		
		if (properties != null){
			Property prop = statement.getProperties().getProperty("NewsType");		
			
			if (prop != null) {
				String newsType = prop.getValue();
				// rss only suppresses the body when NewsUrl exists; an rss item without NewsUrl
				// still shows its message.
				if (newsType.equals("rss")) {
					//RSSの場合は外部ページに飛ぶ
					prop = statement.getProperties().getProperty("NewsUrl");
					
					if ( prop != null ) {
						// The context for starting the viewer is taken from the detailBase layout
						// view.
						Context context = ((LinearLayout) findViewById(R.id.detailBase)).getContext();
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(prop.getValue()));
						context.startActivity(intent);
						
						ret = false;
					}
				}
				if (newsType.equals("html")) {
					prop = statement.getProperties().getProperty("NewsBodyUrl");
					if ( prop != null ) {
						// The true flag tells Detailweb the value is a URL to load, unlike the
						// message text passed with false in setContents.
						Detailweb(prop.getValue(),true);
						ret = false;
					}
				}
				//呼び出しの処理
				if (newsType.equals("yobidashi") ) {
					// Each field is read straight from the properties by name and shown under its
					// own label.
					setInformation(R.string.dd_StudentName,statement.getProperties().getProperty("StudentName").getValue());
					setInformation(R.string.dd_Campus,statement.getProperties().getProperty("Campus").getValue());
					setInformation(R.string.dd_Department,statement.getProperties().getProperty("Department").getValue());
					 prop = statement.getProperties().getProperty("Remarks");
					 setInformation(R.string.dd_Remarks,prop.getValue());
					 ret = false;
				}
				//rishu_error情報
				if (newsType.equals("rishu_error")) {
					// Shows the six registration-error fields in a fixed order: student ID, frames
					// code, class, teacher, period, message.
					setInformation(R.string.dd_StudentID,statement.getProperties().getProperty("StudentID").getValue());
					setInformation(R.string.dd_FramesCode,statement.getProperties().getProperty("FramesCode").getValue());
					setInformation(R.string.dd_ClassName,statement.getProperties().getProperty("ClassName").getValue());
					setInformation(R.string.dd_TeacherShortName,statement.getProperties().getProperty("TeacherShortName").getValue());
					setInformation(R.string.dd_LearningPeriod,statement.getProperties().getProperty("LearningPeriod").getValue());
					setInformation(R.string.dd_Message,statement.getProperties().getProperty("Message").getValue());
					 ret = false;
				}
			}
			// Runs for every type, so an rss item with NewsUrl both opens the viewer and gets a
			// button.
			prop = statement.getProperties().getProperty("NewsUrl");
			if (prop != null) {
				GotoWebButton(prop.getValue());
			}
		}
		return ret;
	}
}
