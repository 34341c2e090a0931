/*
 * Tests the launcher. With an account and a stored registration token, it builds three tabs with
 * fixed tags, labels and content activities, starts no other screen and sends the token to the
 * stub's device list. Without an account, it starts AccountActivity for result.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTabHost;

/** The launcher. */
public class SpiritActivityTest extends PortalTestBase {

	@Test
	public void startShowsThreeTabsAndRegistersStoredTokenWhenSignedIn() {
		addAccount();
		// The token is stored in the launcher's preferences before launch, so the start-up
		// registration finds it.
		context().getSharedPreferences("SpiritActivity", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "token-1").commit();

		SpiritActivity activity = Robolectric.setupActivity(SpiritActivity.class);

		ShadowTabHost tabs = shadowOf(activity.getTabHost());
		assertTab(tabs, "mylist", "My List", MyListGridActivity.class);
		assertTab(tabs, "community", "Community", TabActivityGroup.class);
		assertTab(tabs, "link", "Link", LinkActivity.class);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Registration completes asynchronously, so the test waits for the stub to record the
		// token.
		waitFor(() -> portal.devices().contains("token-1"));
	}

	private static void assertTab(ShadowTabHost tabs, String tag, String label, Class<?> activity) {
		// Each tab's content is an intent, and the test compares its target class.
		ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tag));
		assertEquals(label, spec.getIndicatorLabel());
		assertEquals(activity.getName(), spec.getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void startWithoutAccountOpensSignIn() {
		SpiritActivity activity = Robolectric.setupActivity(SpiritActivity.class);

		// Sign-in is started for a result, not with a plain start.
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
	}
}
