package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A newer trailing version prompts for the update instead of showing the list. */
public class UpdatePromptTest extends PortalTestBase {

	@Test
	public void newerVersionShowsStoreDialogInsteadOfData() {
		portal.setVersion("2");
		MyListGridActivity activity = MyListGridActivityTest.startTab();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A newer version of this app is in the store. Please update it.",
				String.valueOf(shadowOf(dialog).getMessage()));
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(0, MyListGridActivityTest.grid(activity).getCount());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=jp.ac.lanrodor.spirit", store.getDataString());
	}

	@Test
	public void sameOrUnparseableVersionGivesDataWithoutItButEmptyOnePrompts() {
		for (String version : new String[] {"1", "1.2"}) {
			portal.setVersion(version);
			MyListGridActivity activity = MyListGridActivityTest.startTab();
			waitFor(() -> MyListGridActivityTest.grid(activity).getCount() == MyListGridActivityTest.MY_LIST.size());
			assertEquals(version, MyListGridActivityTest.MY_LIST, MyListGridActivityTest.titles(activity));
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}

		portal.setVersion("");
		MyListGridActivityTest.startTab();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
