/*
 * Tests the news community list, opened as My List's tap at position 2 opens it, and the detail
 * screen for each NewsType. An RSS item opens its link in another app and posts a read mark. An
 * HTML body loads its URL in a WebView, shows a page button and offers Mark as unread. Field types
 * show label and value rows, while the last type shows its message in a WebView. openNewsList sets
 * the list and listView fields that title and openDetail use, so each test calls it first.
 * openDetail pauses the list, and resuming it later makes the list show the changed read state.
 */
package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The news community and its message detail by NewsType. */
public class SelectedStaticCommunityActivityTest extends PortalTestBase {
	/**
	 * The controller is kept so tests can pause and resume the list around a detail; the resume is
	 * what brings the new read marks into the rows.
	 */
	private ActivityController<SelectedStaticCommunityActivity> list;
	/**
	 * Null until openNewsList runs.
	 */
	private ListView listView;

	@Test
	public void rssItemOpensOutsideAndIsMarkedRead() {
		openNewsList();
		TextView rss = title(1);
		assertEquals("Library hours changed", rss.getText().toString());
		// A bold title marks an unread statement.
		assertSame(Typeface.DEFAULT_BOLD, rss.getTypeface());
		assertEquals("Campus festival", title(2).getText().toString());

		StaticMessageDetailActivity detail = openDetail(1).get();
		Intent outside = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://news.example.com/rss/1", outside.getDataString());
		// The item path arrives URL-encoded, with "/" as %2F. The requests are copied to a
		// snapshot before streaming them.
		waitFor(() -> List.copyOf(portal.requests).stream().anyMatch(r -> r.startsWith("POST ") && r.contains("read%2Flistitem%2Fn-rss")));

		// Leaves the detail with Back, then resumes the list as the system would.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.resume();
		// The row stays bold until the list has reloaded the read mark.
		waitFor(() -> title(1).getTypeface() != Typeface.DEFAULT_BOLD);
		assertEquals("Library hours changed", title(1).getText().toString());
	}

	@Test
	public void htmlBodyLoadsItsUrlWithAPageButtonAndUnreadMarksItUnread() {
		openNewsList();
		ActivityController<StaticMessageDetailActivity> c = openDetail(2);
		StaticMessageDetailActivity detail = c.get();
		// The WebView is the third child (index 2) of detailBase.
		WebView web = (WebView) ((ViewGroup) detail.findViewById(R.id.detailBase)).getChildAt(2);
		assertEquals("https://news.example.com/body/2.html", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView never finishes a load by itself, so the client's callback is called
		// directly; the page button is checked only after it.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example.com/body/2.html");
		Button button = detail.findViewById(R.id.gotopage_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals("https://news.example.com/page/2", shadowOf(detail).getNextStartedActivity().getDataString());
		// Pause and resume stand in for the user returning from the external page before the menu
		// is built.
		c.pause().resume();

		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		assertEquals(2, menu.size());
		assertEquals("Open page", menu.getItem(0).getTitle().toString());
		assertEquals("Mark as unread", menu.getItem(1).getTitle().toString());
		// Marking as unread both sets RESULT_OK and finishes the detail.
		detail.onOptionsItemSelected(menu.getItem(1));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(detail.isFinishing());
		waitFor(() -> List.copyOf(portal.requests).stream().anyMatch(r -> r.startsWith("POST ") && r.contains("unread%2Flistitem%2Fn-html")));
		list.resume();
		// The unread mark shows as bold again after the list resumes.
		waitFor(() -> title(2).getTypeface() == Typeface.DEFAULT_BOLD);
	}

	@Test
	public void fieldTypesShowTheirFieldsAndOtherTypesTheMessage() {
		openNewsList();
		assertEquals(List.of("Time=2024/06/01 09:00", "Title=Call from the office", "Student name=Taro Yamada",
				"Campus=Main", "Department=Student Affairs", "Remarks=Bring your ID card"), shown(openDetail(3).get()));
		list.resume();
		// openDetail left the list paused, so it is resumed before the next row is tapped.
		StaticMessageDetailActivity rishu = openDetail(4).get();
		assertEquals(List.of("Time=2024/05/31 09:00", "Title=Registration error", "Student ID=A1234567",
				"Class code=MON1", "Class=Mathematics I", "Teacher=Ono", "Period=Spring",
				"Message=Overlapping classes"), shown(rishu));
		Menu menu = new RoboMenu(rishu);
		rishu.onCreateOptionsMenu(menu);
		// The registration-error type offers no menu items at all.
		assertEquals(0, menu.size());
		list.resume();
		StaticMessageDetailActivity info = openDetail(5).get();
		WebView web = (WebView) ((ViewGroup) info.findViewById(R.id.detailBase)).getChildAt(2);
		// This type loads its message as data, not as a URL.
		assertEquals("Apply by June 30.", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void webBodyLayoutSettlesOnceThePageButtonMarginIsSet() {
		openNewsList();
		StaticMessageDetailActivity detail = openDetail(2).get();
		View root = ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
		View button = detail.findViewById(R.id.gotopage_button);
		View scroll = detail.findViewById(R.id.message_detail_scroll);
		// The first pass lays out the button and lets the global layout listener set the scroll
		// view's bottom margin. The second pass must then find nothing left to lay out.
		for (int pass = 0; pass < 2; pass++) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			button.getViewTreeObserver().dispatchOnGlobalLayout();
		}
		assertEquals(button.getHeight(), ((ViewGroup.MarginLayoutParams) scroll.getLayoutParams()).bottomMargin);
		assertFalse(scroll.isLayoutRequested());
	}

	/** "label=value" of each field row of the detail. */
	private static List<String> shown(Activity detail) {
		// Each child of detailBase is a row holding a label TextView at index 0 and a value
		// TextView at index 1.
		ViewGroup base = detail.findViewById(R.id.detailBase);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < base.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) base.getChildAt(i);
			rows.add(((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText());
		}
		return rows;
	}

	/** Opens News from My List, as its tap does, and waits for the five statements. */
	private void openNewsList() {
		// Position 2 of My List is the news community.
		Intent intent = tapInMyList(2);
		assertEquals(SelectedStaticCommunityActivity.class.getName(), intent.getComponent().getClassName());
		list = Robolectric.buildActivity(SelectedStaticCommunityActivity.class, intent).setup();
		listView = list.get().findViewById(R.id.statement_list);
		// 7 rows are expected: the header, five statements and the footer.
		waitFor(() -> listView.getAdapter().getCount() == 7);
	}

	private TextView title(int row) {
		// Populating the items creates the child views without a real layout, so getChildAt(row)
		// works.
		shadowOf(listView).populateItems();
		return listView.getChildAt(row).findViewById(R.id.statement_text);
	}

	/** Taps a row and starts the detail it asks for, with the list paused behind it. */
	private ActivityController<StaticMessageDetailActivity> openDetail(int row) {
		shadowOf(listView).populateItems();
		listView.performItemClick(listView.getChildAt(row), row, 0);
		// The detail is started for result, and its intent is reused to build the detail activity.
		Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		// Paused as when a detail covers the list; each caller resumes it afterwards.
		list.pause();
		return Robolectric.buildActivity(StaticMessageDetailActivity.class, intent).create().start().resume();
	}
}
