/*
 * Tests PostActivity and CameraPreviewActivity against the stub portal, starting PostActivity with
 * the extras that the community screen's Post item puts. A picture comes either from the picker or
 * from a saved file returned as the camera screen's result. For the picker, the Gallery provider
 * answers the path and the resolver's stream supplier answers the bytes. After a send, the tests
 * read the community back from the portal to see what was posted. They cover the public-community
 * warning, cancel, the send rules and picker failures. A camera shadow whose open always throws
 * checks that the preview copes with a camera held elsewhere.
 */
package jp.ac.lanrodor.spirit;

import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.read;
import static jp.ac.lanrodor.spirit.SelectedUserCommunityActivityTest.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import jp.ac.lanrodor.spirit.model.Community;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Posting a message, started with the extras SelectedUserCommunityActivity puts. */
public class PostActivityTest extends PortalTestBase {

	@Test
	public void postsTextWithALibraryPictureToTheCommunity() throws Exception {
		PostActivity activity = start("canpost");
		type(activity, "Photos from the trip");
		// Item 0 of the photo dialog is the picture library, started for result with request code
		// 999; the started intent wraps the real one in EXTRA_INTENT, which asks for images.
		Intent picker = choosePhoto(activity, 0, 999);
		assertEquals("image/*", ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// The result carries the provider's Uri, from which PostActivity gets both a file path and
		// the picture stream.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gallery()));

		activity.findViewById(R.id.send_btn).performClick();
		// Sending runs asynchronously; the activity finishing marks that the portal has answered.
		waitFor(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// A successful post sets RELOAD_FLAG in NAV_RELOAD, read with false as the default so the
		// flag must really be stored.
		assertTrue(context().getSharedPreferences("NAV_RELOAD", 0).getBoolean("RELOAD_FLAG", false));
		JSONObject top = read("community/canpost").getJSONObject(0);
		assertEquals("Photos from the trip", top.getString("Message"));
		// On a freshly reset portal the first post gets the id post-1, as sendRules shows, and its
		// stored image path ends with that id.
		assertTrue(top.getString("Image").endsWith("/images/post-1.jpg"));
	}

	@Test
	public void cameraPictureIsPosted() throws Exception {
		// Registers one camera so that the camera choice has a device to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		PostActivity activity = start("canpost");
		type(activity, "From the camera");
		// Item 1 of the same dialog is the camera screen, started with request code 888.
		Intent camera = choosePhoto(activity, 1, 888);
		assertEquals(CameraPreviewActivity.class.getName(), camera.getComponent().getClassName());
		File file = picture();
		// The result gives the picture both as a file Uri and as a plain path.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("URI", Uri.fromFile(file).toString()).putExtra("FILE_PATH", file.getPath()));

		activity.findViewById(R.id.send_btn).performClick();
		waitFor(activity::isFinishing);
		assertTrue(read("community/canpost").getJSONObject(0).getString("Image").endsWith(".jpg"));
	}

	@Test
	public void publicCommunityWarnsFirstAndCancelLeaves() throws Exception {
		PostActivity activity = start("public");
		type(activity, "Hello everyone");
		activity.findViewById(R.id.send_btn).performClick();
		// The first send to a public community only opens this warning and posts nothing yet.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Public community", shadowOf(warning).getTitle().toString());
		// The negative button keeps the screen open with its text, so a second send can still
		// confirm.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.send_btn).performClick();
		// This time the positive button confirms, and the post goes out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		assertEquals("Hello everyone", read("community/public").getJSONObject(0).getString("Message"));

		PostActivity cancelled = start("canpost");
		type(cancelled, "Never mind");
		cancelled.findViewById(R.id.send_cancel_btn).performClick();
		assertTrue(cancelled.isFinishing());
		// Because true is the default, this passes only if RELOAD_FLAG is stored and false after
		// the cancel.
		assertFalse(context().getSharedPreferences("NAV_RELOAD", 0).getBoolean("RELOAD_FLAG", true));
		// One POST in all: the declined warning and the cancel button sent nothing, and only the
		// confirmed public post reached the portal.
		assertEquals(1, portal.requests.stream().filter(r -> r.startsWith("POST")).count());
	}

	/** No SEND_URL sends nothing; a removed picture is not sent; an empty text is sent as it is. */
	@Test
	public void sendRules() throws Exception {
		// This intent has the community but no SEND_URL extra.
		Intent intent = new Intent(context(), PostActivity.class).putExtra("SELECTED_COMMUNITY",
				(Community) selected(PostActivity.class, "canpost").getSerializableExtra("SELECTED"));
		PostActivity noUrl = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
		type(noUrl, "Lost");
		noUrl.findViewById(R.id.send_btn).performClick();
		// A condition that is always true idles the main looper once, so any queued send work runs
		// before the checks.
		waitFor(() -> true);
		assertFalse(noUrl.isFinishing());
		assertTrue(portal.requests.stream().noneMatch(r -> r.startsWith("POST")));

		PostActivity activity = start("canpost");
		Intent picker = choosePhoto(activity, 0, 999);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gallery()));
		ImageView preview = activity.findViewById(R.id.review_image);
		// The picked picture is shown in the preview before it is removed.
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
		// Tapping the preview asks whether to remove the picture; the positive button removes it,
		// leaving a drawable with no bitmap.
		preview.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((BitmapDrawable) preview.getDrawable()).getBitmap() == null);
		activity.findViewById(R.id.send_btn).performClick();
		waitFor(activity::isFinishing);

		JSONObject top = read("community/canpost").getJSONObject(0);
		// The id post-1 shows that this is the first post of the test, so the send without
		// SEND_URL never posted.
		assertEquals("post-1", top.getString("Id"));
		// Nothing was typed, so the message is the empty string, and the removed picture is sent
		// as a JSON null.
		assertEquals("", top.getString("Message"));
		assertTrue(top.isNull("Image"));
	}

	/** A picker answering with no picture, then one whose provider gives no path, keeps the screen and posts it. */
	@Test
	public void pickerWithoutPictureOrPathKeepsTheScreen() throws Exception {
		PostActivity activity = start("canpost");
		Intent picker = choosePhoto(activity, 0, 999);
		// A result with no data is passed over and the screen stays, so the next result can still
		// set the picture.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(picked(Uri.parse("content://nowhere/1"))));
		ImageView preview = activity.findViewById(R.id.review_image);
		// The picture still shows from the stream, so the missing path does not stop the post.
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
		activity.findViewById(R.id.send_btn).performClick();
		waitFor(activity::isFinishing);
		assertTrue(read("community/canpost").getJSONObject(0).getString("Image").endsWith(".jpg"));
	}

	/** With the camera held by another app every open fails; the preview still comes and goes. */
	@Test
	@Config(shadows = HeldCamera.class)
	public void heldCameraLeavesThePreviewBlank() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
		SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.surface_view)).getHolder();
		// The surface callbacks are called by hand in their usual order; because every open
		// throws, the test passes as long as each callback returns without throwing.
		camera.surfaceCreated(holder);
		camera.surfaceChanged(holder, 0, 640, 480);
		camera.surfaceDestroyed(holder);
	}

	@Test
	public void pictureThatCannotBeSavedReturnsNothing() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// PATH is the folder where CameraPreviewActivity saves pictures; a plain file at that path
		// makes saving there fail.
		File folder = new File((String) ReflectionHelpers.getStaticField(CameraPreviewActivity.class, "PATH"));
		folder.getParentFile().mkdirs();
		Files.write(folder.toPath(), new byte[0]); // a file where the pictures' folder goes
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
		// Empty picture bytes and no camera: the save fails, and the activity finishes with
		// RESULT_CANCELED.
		camera.onPictureTaken(new byte[0], null);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		// Removes the blocking file so later tests can save pictures.
		folder.delete();
	}

	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Every call to Camera.open throws, as it does when the camera is held by another app.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** PostActivity with the extras SelectedUserCommunityActivity's Post item puts. */
	private static PostActivity start(String community) {
		// The same community id names both the URL the post goes to and the community that
		// selected() gives.
		Intent intent = new Intent(context(), PostActivity.class).putExtra("SEND_URL", "community/" + community)
				.putExtra("SELECTED_COMMUNITY",
						(Community) selected(PostActivity.class, community).getSerializableExtra("SELECTED"));
		return Robolectric.buildActivity(PostActivity.class, intent).setup().get();
	}

	private static void type(PostActivity activity, String text) {
		((EditText) activity.findViewById(R.id.content_text)).setText(text);
	}

	/** Taps the photo button and the dialog's item; returns the intent started for requestCode. */
	private static Intent choosePhoto(PostActivity activity, int item, int requestCode) {
		activity.findViewById(R.id.photo_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// This reads and removes the next intent started for a result; checking its request code
		// confirms which dialog item was chosen.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	/** A PNG picture from the stub, saved as a file. */
	private static File picture() throws Exception {
		File file = new File(context().getCacheDir(), "picture.png");
		// Downloads the picture from the stub into the cache as picture.png, the same path that
		// Gallery's query returns.
		try (InputStream in = new URL(portal.url() + "/images/picture.png").openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	/** The library's Uri of the stub's picture: a provider answers the DATA column, the resolver the picture. */
	private static Uri gallery() throws Exception {
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		return picked(Uri.parse("content://gallery/1"));
	}

	/** The uri, whose stream the resolver answers with the stub's picture. */
	private static Uri picked(Uri uri) throws Exception {
		File file = picture();
		// Each request for the stream opens a new FileInputStream on the saved file, so the Uri
		// can be read more than once.
		shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		return uri;
	}

	/** Stand-in for the gallery's content provider: the MediaStore DATA column PostActivity reads. */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the requested columns but each row holds one value, so it serves a
			// projection of exactly one column, such as the DATA column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { new File(getContext().getCacheDir(), "picture.png").getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
