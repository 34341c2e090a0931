package jp.ac.lanrodor.spirit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.PortalStub;

/**
 * Runs a test against the stub portal, started once in-process and reset before each test, with
 * `spirit.server` pointed at it and the FedAuth cookie that sign-in stores.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
	protected static PortalStub portal;
	/** Runs AsyncTask's work on one thread, in order, as its serial executor does, so a test can wait for it. */
	private static final ExecutorService tasks = Executors.newSingleThreadExecutor();

	@Before
	public void startPortal() throws IOException {
		if (portal == null) {
			portal = PortalStub.start(0);
			System.setProperty("spirit.server", portal.url());
		}
		portal.reset();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		context().getSharedPreferences("AUTHORIZE_INFO", Context.MODE_PRIVATE).edit()
				.putString("FedAuth", "signed-in;127.0.0.1").commit();
	}

	/** Lets the tasks started so far answer within this test, so that none reaches the next one. */
	@After
	public void finishTasks() throws Exception {
		tasks.submit(() -> { }).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void addAccount() {
		AccountManager.get(context()).addAccountExplicitly(new Account("user", "jp.ac.lanrodor.spirit"), "pass", null);
	}

	/** Taps the My List cell at position, as the user does, and gives the intent that the tap starts. */
	protected static Intent tapInMyList(int position) {
		ActivityController<MyListGridActivity> grid = Robolectric.buildActivity(MyListGridActivity.class);
		shadowOf(grid.get()).setParent(Robolectric.buildActivity(Activity.class).setup().get());
		GridView gridView = grid.setup().get().findViewById(R.id.mylist_grid);
		waitFor(() -> gridView.getAdapter().getCount() == 10);
		gridView.performItemClick(null, position, 0);
		return shadowOf(grid.get()).getNextStartedActivityForResult().intent;
	}

	/** Idles the main looper until the condition holds, while network threads answer. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
