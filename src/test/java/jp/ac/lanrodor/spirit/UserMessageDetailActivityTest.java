package jp.ac.lanrodor.spirit;

import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.SVC;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.confirm;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.label;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.menu;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.read;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.start;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A message's detail, opened by a tap in its community; Delete for one's own. */
public class UserMessageDetailActivityTest extends PortalTestBase {

	@Test
	public void showsOwnMessageAndDeletesIt() {
		UserMessageDetailActivity activity = open(1); // cp-mine
		ViewGroup base = activity.findViewById(R.id.detailBase);
		assertEquals("Sender Student", line(base, 0));
		assertEquals("Sent 2024/06/03 18:20", line(base, 1));
		assertEquals("Our photo from the camp", line(base, 2));
		ImageView image = (ImageView) base.getChildAt(3);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

		assertEquals("Delete", label(activity, 1));
		shadowOf(activity).clickMenuItem(1);
		assertEquals("Delete message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		waitFor(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(portal.requests.contains("DELETE " + SVC + "community/canpost/cp-mine?lang=en"));
		assertFalse(read("community/canpost").toString().contains("cp-mine"));
	}

	@Test
	public void othersMessageHasNoDeleteAndCancelKeepsOwn() {
		UserMessageDetailActivity others = open(4); // cp-m1
		assertEquals(0, menu(others).size());

		UserMessageDetailActivity own = open(1);
		shadowOf(own).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(own.isFinishing());
		assertTrue(portal.requests.stream().noneMatch(r -> r.startsWith("DELETE")));
	}

	private static UserMessageDetailActivity open(int row) {
		return Robolectric.buildActivity(UserMessageDetailActivity.class, tap(start("canpost").get(), row)).setup()
				.get();
	}

	/** A detail line's text: "label value", or the text alone. */
	static String line(ViewGroup base, int index) {
		View v = base.getChildAt(index);
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		ViewGroup pair = (ViewGroup) v;
		return ((TextView) pair.getChildAt(0)).getText() + " " + ((TextView) pair.getChildAt(1)).getText();
	}
}
