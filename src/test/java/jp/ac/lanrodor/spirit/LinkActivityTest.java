/*
 * Tests the Link tab: LinkActivity, with a signed-in SpiritActivity as parent, lists three links
 * with icons, and a tap either starts BrowserActivity with a URL extra or opens the address
 * outside with ACTION_VIEW. Menu item Menu.FIRST + 1 enters add mode, showing checkmarks and OK
 * and Cancel buttons; OK posts the checked links to My List, which myList reads back from the
 * stub. A second start of the tab still lists the links.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The Link tab. */
public class LinkActivityTest extends PortalTestBase {

	private static LinkActivity startLinkTab() {
		addAccount();
		SpiritActivity host = Robolectric.buildActivity(SpiritActivity.class).setup().get();
		ActivityController<LinkActivity> links = Robolectric.buildActivity(LinkActivity.class);
		shadowOf(links.get()).setParent(host);
		LinkActivity activity = links.setup().get();
		// The list fills from a background fetch, so the start waits for all three rows.
		waitFor(() -> list(activity).getAdapter().getCount() == 3);
		return activity;
	}

	private static ListView list(LinkActivity activity) {
		return activity.findViewById(R.id.link_list);
	}

	private static View row(LinkActivity activity, int position) {
		ListView list = list(activity);
		// A null convertView makes the adapter build a fresh row rather than return one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The row that the list shows on a laid-out screen. */
	private static View shown(LinkActivity activity, int position) {
		ListView list = list(activity);
		// Only a measured and laid-out list creates child views; getChildAt counts visible
		// children, which match positions while the list is at its top.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position);
	}

	private static CheckedTextView check(View row) {
		return row.findViewById(android.R.id.text1);
	}

	@Test
	public void linksWithIconsOpenInTheBrowserOrOutside() {
		LinkActivity activity = startLinkTab();
		assertEquals("Link", activity.getParent().getTitle().toString());
		assertEquals("Library", check(row(activity, 0)).getText().toString());
		View syllabus = row(activity, 1);
		assertEquals("Syllabus", check(syllabus).getText().toString());
		ImageView icon = syllabus.findViewById(R.id.link_icon);
		// Icons load asynchronously; the wait ends once a 48-pixel-wide bitmap is set.
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 48);

		// Syllabus opens in the in-app browser, while Library, below, opens in another app.
		syllabus.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("https://syllabus.example.com/", browser.getStringExtra("URL"));

		row(activity, 0).performClick();
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://library.lanrodor.ac.jp/", outside.getDataString());
	}

	@Test
	public void addModeChecksLinksAndPostsThemToMyList() {
		LinkActivity activity = startLinkTab();
		View buttons = activity.findViewById(R.id.add_mylist_buttons);
		// Outside add mode a row has no checkmark drawable.
		assertNull(check(shown(activity, 1)).getCheckMarkDrawable());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		// Add mode gives rows a checkmark; Cancel takes it away and hides the buttons.
		assertNotNull(check(shown(activity, 1)).getCheckMarkDrawable());
		activity.findViewById(R.id.add_mylist_cancel).performClick();
		assertEquals(View.GONE, buttons.getVisibility());
		assertNull(check(shown(activity, 1)).getCheckMarkDrawable());

		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		// Library is shown to everyone: checked, fixed; Cafeteria is already in My List
		View library = row(activity, 0);
		assertTrue(check(library).isChecked());
		assertFalse(check(library).isEnabled());
		// Tapping a fixed link leaves it checked.
		library.performClick();
		assertTrue(check(row(activity, 0)).isChecked());
		assertFalse(check(row(activity, 1)).isChecked());
		assertTrue(check(row(activity, 2)).isChecked());
		row(activity, 1).performClick();
		assertTrue(check(row(activity, 1)).isChecked());
		// In add mode a tap toggles the check and starts no screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// link-2 is not in My List until OK is pressed.
		assertFalse(myList().contains("\"link-2\""));

		activity.findViewById(R.id.add_mylist_ok).performClick();
		assertEquals(View.GONE, buttons.getVisibility());
		// The post runs in the background, so My List is polled until it holds link-2.
		waitFor(() -> myList().contains("\"link-2\""));
		assertTrue(portal.requests.stream().anyMatch(r -> r.startsWith("POST ") && r.contains("/mylist/add_links")));
	}

	@Test
	public void secondVisitStartsFromTheCachedLinks() {
		startLinkTab();
		LinkActivity again = startLinkTab();
		// The second start lists the same links, Cafeteria third.
		assertEquals("Cafeteria", check(row(again, 2)).getText().toString());
	}

	/** The stub's My List, as the app would read it. */
	private static String myList() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(
					portal.url() + "/_vti_bin/Vc5.Community.WCFService/Service.svc/mylist").openConnection();
			// Sends the FedAuth cookie seen in the signed-in app.
			c.setRequestProperty("Cookie", "FedAuth=signed-in");
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// Rethrown unchecked so myList can be called inside the waitFor lambda.
			throw new UncheckedIOException(e);
		}
	}
}
