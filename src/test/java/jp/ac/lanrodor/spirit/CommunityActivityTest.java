/*
 * Tests the Community tab: a TabActivityGroup with a signed-in SpiritActivity as parent hosts
 * CommunityActivity as its community child, and GroupHost lets the group's LocalActivityManager
 * start real children under Robolectric. The static helpers startGroup, child, shown and title are
 * shared with CategoryActivityTest. Tests cover the list with its header row, search, cancel and
 * reload, which screen a tap opens for each community type, switching to categories and backing
 * out through the group, and the TAB_RELOAD preferences that decide whether resuming fetches
 * again.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.ac.lanrodor.spirit.model.Community;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** The Community tab (TabActivityGroup hosting CommunityActivity). */
@Config(shadows = CommunityActivityTest.GroupHost.class)
public class CommunityActivityTest extends PortalTestBase {
	/**
	 * Recorded request line for the plain community list; searches append ?searchTerm=.
	 */
	private static final String COMMUNITY = "GET /_vti_bin/Vc5.Community.WCFService/Service.svc/community";

	/**
	 * The host's part of LocalActivityManager: under Robolectric its own startActivity throws (no
	 * system context in ActivityThread), so this creates the child with the group as its parent and
	 * reuses a child of the same id and intent unless FLAG_ACTIVITY_CLEAR_TOP is set.
	 */
	@Implements(LocalActivityManager.class)
	public static class GroupHost {
		/**
		 * The real manager is needed to read its private mParent field.
		 */
		@RealObject LocalActivityManager real;
		/**
		 * Children by id; each shadow has its own map, read through the child helper.
		 */
		final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> old = children.get(id);
			// filterEquals compares action, data, type, class and categories but not extras, so an
			// intent differing only in extras reuses the old child unless it carries
			// FLAG_ACTIVITY_CLEAR_TOP.
			if (old != null && old.get().getIntent().filterEquals(intent)
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				return old.get().getWindow();
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			// The parent is set before create, so the child's onCreate already sees it through
			// getParent().
			shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
			// The child is driven through create, start, postCreate and resume, and replaces any
			// earlier entry under the same id.
			children.put(id, c.create().start().postCreate(null).resume());
			// The child's window is handed back to the group, whose container then holds its decor
			// view, as shown checks.
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Ids never started give null.
			return children.containsKey(id) ? children.get(id).get() : null;
		}
	}

	/** The Community tab inside a signed-in SpiritActivity, as the tab host starts it. */
	static TabActivityGroup startGroup() {
		addAccount();
		// The host is fully set up first and becomes the group's parent ahead of the group's
		// setup, so getParent().getTitle() reads the host's title.
		SpiritActivity host = Robolectric.buildActivity(SpiritActivity.class).setup().get();
		ActivityController<TabActivityGroup> group = Robolectric.buildActivity(TabActivityGroup.class);
		shadowOf(group.get()).setParent(host);
		return group.setup().get();
	}

	static ActivityController<? extends Activity> child(TabActivityGroup group, String id) {
		// Shadow.extract returns the GroupHost shadow of this group's own manager, whose map holds
		// the controllers.
		return ((GroupHost) Shadow.extract(group.getLocalActivityManager())).children.get(id);
	}

	static View shown(TabActivityGroup group) {
		LinearLayout container = group.findViewById(R.id.child);
		// Exactly one view is shown at a time; more or none fails the assertion.
		assertEquals(1, container.getChildCount());
		return container.getChildAt(0);
	}

	static String title(ListView list, int position) {
		TextView title = list.getAdapter().getView(position, null, list).findViewById(R.id.title_text);
		// Rows without a title_text view, such as the header at position 0, give null.
		return title == null ? null : title.getText().toString();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.community_list);
	}

	@Test
	public void listUnderHeaderSearchCancelAndReload() {
		TabActivityGroup group = startGroup();
		CommunityActivity community = (CommunityActivity) child(group, "community").get();
		assertSame(community.getWindow().getDecorView(), shown(group));
		assertEquals("Community", group.getParent().getTitle().toString());
		ListView list = list(community);
		// Twelve rows: the header plus eleven communities.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertNull(title(list, 0));
		assertEquals("Tennis", title(list, 1));
		assertEquals("Timetable", title(list, 11));

		EditText box = community.findViewById(R.id.searchBox);
		box.setText("Chess");
		community.findViewById(R.id.search_btn).performClick();
		// Two rows: the header and the one match.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(portal.requests.contains(COMMUNITY + "?searchTerm=Chess"));
		assertEquals("Chess", title(list, 1));

		community.findViewById(R.id.searchCancel_btn).performClick();
		assertEquals("", box.getText().toString());
		// an empty box still searches, with an empty term
		community.findViewById(R.id.search_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertTrue(portal.requests.contains(COMMUNITY + "?searchTerm="));

		// Reload asks again without the earlier search
		box.setText("Forum");
		community.findViewById(R.id.search_btn).performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		shadowOf(community).clickMenuItem(1);
		waitFor(() -> list.getAdapter().getCount() == 12);
		// The last request is the bare list, with no searchTerm left over from Forum.
		assertEquals(COMMUNITY, portal.requests.get(portal.requests.size() - 1));
	}

	@Test
	public void tapOpensTheScreenOfItsType() {
		TabActivityGroup group = startGroup();
		CommunityActivity community = (CommunityActivity) child(group, "community").get();
		ListView list = list(community);
		waitFor(() -> list.getAdapter().getCount() == 12);

		list.performItemClick(null, 0, 0);
		// The header row starts nothing.
		assertNull(shadowOf(community).getNextStartedActivity());
		// Positions 1 and 7 to 10 each start the screen for their type, carrying that community as
		// SELECTED.
		assertOpens(community, 1, SelectedUserCommunityActivity.class, "open");
		assertOpens(community, 7, SelectedStaticCommunityActivity.class, "news");
		assertOpens(community, 8, SelectedCancelActivity.class, "canceled");
		assertOpens(community, 9, SelectedChangeActivity.class, "changed");
		assertOpens(community, 10, SelectedPendingActivity.class, "pending");

		((Community) community.items.get(1)).setType("survey"); // a type with no screen here
		list.performItemClick(null, 1, 1);
		assertNull(shadowOf(community).getNextStartedActivity());
	}

	private static void assertOpens(Activity a, int position, Class<?> screen, String id) {
		list(a).performItemClick(null, position, position);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// SELECTED carries the Community itself as a Serializable, so its id can be checked.
		assertEquals(id, ((Community) started.getSerializableExtra("SELECTED")).getId());
		assertTrue(started.getBooleanExtra("RELOAD_FLAG", false));
	}

	@Test
	public void spinnerSwitchesToCategoriesAndBackGoesThroughTheGroup() {
		TabActivityGroup group = startGroup();
		CommunityActivity community = (CommunityActivity) child(group, "community").get();

		group.setSpinner(1);
		waitFor(() -> child(group, "category") != null);
		// The categories child now fills the container and fetches its list.
		assertSame(child(group, "category").get().getWindow().getDecorView(), shown(group));
		waitFor(() -> portal.requests.contains("GET /_vti_bin/Vc5.Community.WCFService/Service.svc/category"));

		// Back on the group swaps back to the community view without finishing.
		group.onBackPressed();
		assertSame(community.getWindow().getDecorView(), shown(group));
		assertFalse(group.isFinishing());

		community.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back inside the community child, with nothing to go back to, finishes the whole group.
		assertTrue(group.isFinishing());
	}

	@Test
	public void resumeReloadsOnlyWhenTabReloadAsks() {
		TabActivityGroup group = startGroup();
		ActivityController<? extends Activity> community = child(group, "community");
		waitFor(() -> list(community.get()).getAdapter().getCount() == 12);
		community.pause().resume();
		// A plain pause and resume makes no second request.
		assertEquals(1, portal.requests.stream().filter(COMMUNITY::equals).count());

		// COMMUNITY_RELOAD_FLAG is read after RELOAD_FLAG, so it decides; both are used up
		context().getSharedPreferences("TAB_RELOAD", Context.MODE_PRIVATE).edit()
				.putBoolean("RELOAD_FLAG", false).putBoolean("COMMUNITY_RELOAD_FLAG", true).commit();
		community.pause().resume();
		waitFor(() -> portal.requests.stream().filter(COMMUNITY::equals).count() == 2);
		// Both flags are removed once read, leaving the preferences empty.
		assertTrue(context().getSharedPreferences("TAB_RELOAD", Context.MODE_PRIVATE).getAll().isEmpty());
		community.pause().resume();
		waitFor(() -> true);
		// With the flags used up, the third resume fetches nothing more.
		assertEquals(2, portal.requests.stream().filter(COMMUNITY::equals).count());
	}
}
