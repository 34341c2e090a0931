/*
 * Tests the category side of the Community tab, with GroupHost starting the group's children:
 * spinner entry 1 brings up a category child listing categories with counts, a tap starts a
 * catFilter child that fetches that category's path and lists its communities, and a tap there
 * opens the community's screen. Back unwinds from catFilter to categories and then to the
 * community list with the spinner reset. Lists fill from background fetches, so helpers poll with
 * waitFor before reading rows.
 */
package jp.ac.lanrodor.spirit;

import static jp.ac.lanrodor.spirit.CommunityActivityTest.child;
import static jp.ac.lanrodor.spirit.CommunityActivityTest.shown;
import static jp.ac.lanrodor.spirit.CommunityActivityTest.startGroup;
import static jp.ac.lanrodor.spirit.CommunityActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jp.ac.lanrodor.spirit.model.Community;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Categories, reached through the Community tab's spinner, and a category's communities. */
@Config(shadows = CommunityActivityTest.GroupHost.class)
public class CategoryActivityTest extends PortalTestBase {
	private static final String SVC = "GET /_vti_bin/Vc5.Community.WCFService/Service.svc/";

	private static CategoryActivity openCategories(TabActivityGroup group) {
		group.setSpinner(1);
		// The child may be started after setSpinner returns, so its entry is polled for.
		waitFor(() -> child(group, "category") != null);
		CategoryActivity categories = (CategoryActivity) child(group, "category").get();
		ListView list = categories.findViewById(R.id.category_list);
		// The stub serves three categories; reading before they arrive would see an empty list.
		waitFor(() -> list.getAdapter().getCount() == 3);
		return categories;
	}

	private static String count(ListView list, int position) {
		TextView count = list.getAdapter().getView(position, null, list).findViewById(R.id.itemCount_text);
		return count.getText().toString();
	}

	/**
	 * rows is the number of communities expected, waited for before the filter screen is returned.
	 */
	private static CategoryFilterActivity tap(TabActivityGroup group, Activity categories, int position, int rows) {
		ListView list = categories.findViewById(R.id.category_list);
		list.performItemClick(null, position, position);
		// Every category is started under the catFilter id, and the shadow replaces that entry
		// whenever it builds a new child.
		CategoryFilterActivity filter = (CategoryFilterActivity) child(group, "catFilter").get();
		// shown also asserts that the container holds just this one view.
		assertSame(filter.getWindow().getDecorView(), shown(group));
		ListView communities = filter.findViewById(R.id.community_list);
		waitFor(() -> communities.getAdapter().getCount() == rows);
		return filter;
	}

	@Test
	public void categoriesWithCountsAndATapListsItsCommunities() {
		TabActivityGroup group = startGroup();
		CategoryActivity categories = openCategories(group);
		ListView list = categories.findViewById(R.id.category_list);
		assertEquals("Clubs", title(list, 0));
		assertEquals("3", count(list, 0));
		assertEquals("Office", title(list, 2));
		// Office has no ItemCount
		assertEquals("0", count(list, 2));
		// Switching to categories leaves the tab title as Community.
		assertEquals("Community", group.getParent().getTitle().toString());

		CategoryFilterActivity filter = tap(group, categories, 0, 3);
		// targetUrl is the path appended to the service root for the category request.
		assertEquals("category/club", filter.getIntent().getStringExtra("targetUrl"));
		assertTrue(portal.requests.contains(SVC + "category/club"));
		ListView communities = filter.findViewById(R.id.community_list);
		assertEquals("Tennis", title(communities, 0));
		assertEquals("Orchestra", title(communities, 2));

		communities.performItemClick(null, 1, 1);
		Intent started = shadowOf(filter).getNextStartedActivity();
		assertEquals(SelectedUserCommunityActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("RELOAD_FLAG", false));
		((Community) filter.items.get(1)).setType("survey"); // a type with no screen here
		communities.performItemClick(null, 1, 1);
		assertNull(shadowOf(filter).getNextStartedActivity());

		// Menu item 1 reloads, so the categories are asked for a second time.
		shadowOf(categories).clickMenuItem(1);
		waitFor(() -> portal.requests.stream().filter((SVC + "category")::equals).count() == 2);
	}

	@Test
	public void everyOfficeCommunityOpensItsScreen() {
		TabActivityGroup group = startGroup();
		// Office, at position 2, holds five communities; each must start some screen.
		CategoryFilterActivity office = tap(group, openCategories(group), 2, 5);
		ListView communities = office.findViewById(R.id.community_list);
		for (int i = 0; i < 5; i++) {
			communities.performItemClick(null, i, i);
			assertNotNull(shadowOf(office).getNextStartedActivity());
		}
	}

	@Test
	public void backReturnsThroughCategoriesToHome() {
		TabActivityGroup group = startGroup();
		CategoryActivity categories = openCategories(group);
		CategoryFilterActivity clubs = tap(group, categories, 0, 3);

		clubs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from the filter puts the categories view back in the container.
		assertSame(categories.getWindow().getDecorView(), shown(group));
		// another category gets a new list, not the earlier one
		CategoryFilterActivity study = tap(group, categories, 1, 3);
		assertEquals("Seminar", title(study.findViewById(R.id.community_list), 0));

		study.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from categories returns the spinner to entry 0, polled since the switch may land
		// after the key event.
		waitFor(() -> ((Spinner) group.findViewById(R.id.spinner)).getSelectedItemPosition() == 0);
		assertSame(child(group, "community").get().getWindow().getDecorView(), shown(group));
		// Back only switched views; the tab group is still open.
		assertFalse(group.isFinishing());
	}
}
