/*
 * Robolectric tests that drive the Croods activity through its static entry points and check what
 * it starts, shows, stores, logs and hands to its native side. Before each test, launch writes a
 * screenshot JPEG, registers MediaStoreProvider for the media authority, queues AsyncTask work
 * instead of running it, and clears the active Facebook session, and only then creates the
 * activity. Facebook posts therefore happen only when a test calls upload() after the login
 * answers. Outcomes are read from log lines counted by logs(), the latest alert dialog, the MyPref
 * preferences and the counters on the ShadowCroods shadow.
 */
package com.pridevik.croods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CroodsTest {

	/**
	 * The sharing tests expect this path as the shared image; launch rewrites it before each test,
	 * and the gallery test deletes it to check the case with no screenshot.
	 */
	private static final String SCREENSHOT = "/data/data/com.pridevik.croods/croodsTempSS.jpg";

	private ActivityController<Croods> controller;
	private Croods croods;
	private ShadowCroods game;
	/**
	 * Bodies of AsyncTasks started during a test, held here by the executor set in launch; none of
	 * them runs until upload() is called.
	 */
	private final List<Runnable> uploads = new ArrayList<Runnable>();

	@Before
	public void launch() throws IOException {
		// The native game writes the screenshot that the sharing jobs send.
		new File(SCREENSHOT).getParentFile().mkdirs();
		writeJpeg(SCREENSHOT);
		// Each launch registers a new provider, so ids start again at 1 and the first row that
		// Croods inserts is firstRow().
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Sending execution into uploads lets a test see a request created but not yet sent.
		ShadowPausedAsyncTask.overrideExecutor(uploads::add);
		// The active session is a static field that outlives a test, so it is cleared before
		// Croods creates its own.
		Session.setActiveSession(null);
		// setup() takes the activity through create, start and resume, so the session and the
		// analytics session are already started when a test body runs.
		controller = Robolectric.buildActivity(Croods.class).setup();
		croods = controller.get();
		game = Shadow.extract(croods);
	}

	// Launch

	@Test
	public void launchCreatesSessionThatIsHeardOnlyWhileStarted() {
		assertSame(croods, Croods.me);
		Session session = Session.getActiveSession();
		assertEquals(SessionState.CREATED, session.getState());
		assertEquals(1, logs("FlurryAgent", "onStartSession"));
		// With the pending flag set, any later publish_stream grant would post, so a post shows
		// whether Croods still hears the session.
		prefs().edit().putBoolean("FB_PENDING_ANNOUNCE", true).commit();

		// While the activity is stopped, the grant below moves the session to
		// OPENED_TOKEN_UPDATED, yet no post may follow, so Croods must not be listening.
		controller.pause().stop();
		assertEquals(1, logs("FlurryAgent", "onEndSession"));
		grantPublishStream(session);
		upload();
		assertEquals(0, logs("Request", "posted"));

		controller.start();
		grantPublishStream(session);
		upload();
		assertEquals(1, logs("Request", "posted"));
	}

	@Test
	public void launchRestoresTheSavedSession() {
		Croods.shareOnFb("Hello");
		Bundle saved = new Bundle();
		// Sharing started a login, so the bundle holds the OPENING state, and the new activity
		// must restore that rather than create a fresh session.
		controller.saveInstanceState(saved);
		Session.setActiveSession(null);
		Robolectric.buildActivity(Croods.class).setup(saved);
		assertEquals(SessionState.OPENING, Session.getActiveSession().getState());
	}

	@Test
	public void launchOpensACachedTokenForPublishing() {
		Croods.shareOnFb("Hello");
		// Granting the login caches a token and its permissions in the session's own preferences,
		// which outlive the activity, so the next launch finds the token loaded and opens with no
		// login screen.
		answer(Activity.RESULT_OK, null);
		Session.setActiveSession(null);
		Robolectric.buildActivity(Croods.class).setup();
		Session session = Session.getActiveSession();
		assertEquals(SessionState.OPENED, session.getState());
		assertTrue(session.getPermissions().contains("publish_stream"));
	}

	// Web page, analytics event, video

	@Test
	public void loadURLViewsThePage() {
		Croods.loadURL("http://movie-site.example/");
		Intent intent = shadowOf(croods).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://movie-site.example/"), intent.getData());
	}

	@Test
	public void trackEventReachesFlurry() {
		Croods.trackEvent("photoShared");
		assertEquals(1, logs("FlurryAgent", "logEvent photoShared"));
	}

	@Test
	public void playVideoReachesTheEngine() {
		Croods.playVideo("intro.mp4");
		assertEquals(1, logs("Cocos2dxActivity", "getVideo intro.mp4"));
	}

	// Photos

	@Test
	public void showCameraInsertsARowAndOffersLibraryAndCamera() {
		// Croods inserts a media row titled croodsTempImage.jpg before asking; with a fresh
		// provider, that is row 1.
		Croods.showCamera();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(croods.getString(R.string.txtChooseOption), shadowOf(dialog).getMessage().toString());
		assertEquals(croods.getString(R.string.txtLibrary), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(croods.getString(R.string.txtCamera), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("croodsTempImage.jpg", mediaColumn(firstRow(), MediaStore.Images.Media.TITLE));
	}

	@Test
	public void cameraPhotoReachesTheGameWithItsOrientation() throws IOException {
		Croods.showCamera();
		Intent camera = choose(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's output uri is that inserted row, so the photo goes to the row's file with
		// EXIF orientation 6.
		String path = writePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "6");
		// The result carries no data, so Croods has to find the photo through the uri it gave the
		// camera.
		shadowOf(croods).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(path, game.cameraPath);
		assertEquals(6, game.cameraOrientation);
	}

	@Test
	public void libraryPhotoReachesTheGameUnlessItIsOnPicasa() throws IOException {
		Croods.showCamera();
		Intent picker = choose(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());
		// The picked photo is a second row, id 2, with a file of its own.
		Uri picked = croods.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		String path = writePhoto(picked, "3");
		shadowOf(croods).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(path, game.cameraPath);
		assertEquals(3, game.cameraOrientation);

		// A row without a file doesn't reach the game.
		ContentValues noFile = new ContentValues();
		noFile.putNull(MediaStore.Images.Media.DATA);
		croods.getContentResolver().update(picked, noFile, null, null);
		// Clearing the recorded path lets the next assertion prove that no second call reached the
		// game.
		game.cameraPath = null;
		shadowOf(croods).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
		assertNull(game.cameraPath);

		Croods.showCamera();
		picker = choose(AlertDialog.BUTTON_POSITIVE);
		shadowOf(croods).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.google.android.gallery3d.provider/picasa/item/1")));
		assertEquals(croods.getString(R.string.txtPicasa), alert());
		assertNull(game.cameraPath);
	}

	@Test
	public void updateUserGallerySavesTheScreenshot() {
		// As on a device, a missing file decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// The new media row must be named Croods, and its file must decode back to an image.
		Croods.updateUserGallery();
		assertEquals("Croods", mediaColumn(firstRow(), MediaStore.Images.Media.DISPLAY_NAME));
		assertNotNull(BitmapFactory.decodeFile(mediaColumn(firstRow(), MediaStore.Images.Media.DATA)));
		assertEquals(croods.getString(R.string.txtPhotoSaved), alert());

		// Without a screenshot nothing is saved and no confirmation is shown.
		new File(SCREENSHOT).delete();
		// After the reset, alert() returns null unless this second call shows a new dialog.
		ShadowAlertDialog.reset();
		Croods.updateUserGallery();
		assertNull(alert());
	}

	// Posting to Facebook

	@Test
	public void shareOnFbLogsInThenPostsOnce() {
		Croods.shareOnFb("Look at me");
		assertEquals("Look at me", prefs().getString("FB_PENDING_ANNOUNCE_MSG", null));
		assertTrue(prefs().getBoolean("FB_PENDING_ANNOUNCE", false));
		// 64206 is the request code of the session's login screen, and RESULT_OK grants the login.
		assertEquals(64206, answer(Activity.RESULT_OK, null));
		// The login result comes on the UI thread, which doesn't upload.
		assertEquals(0, logs("Request", "POST"));
		upload();
		// The text must match the whole logged line, with method, path and message, so a post with
		// another message would not count.
		assertEquals(1, logs("Request", "POST me/photos \"Look at me\": posted"));
		assertEquals(croods.getString(R.string.txtFbSuccess), alert());
		// The flag is cleared once the message is posted, so a later session change does not post
		// it again.
		assertFalse(prefs().getBoolean("FB_PENDING_ANNOUNCE", true));
		assertEquals(1, game.unlocks);

		// An open session with publish_stream posts at once.
		Croods.shareOnFb("Again");
		// No login or permission screen is started, because the session is open and already holds
		// publish_stream.
		assertNull(shadowOf(croods).getNextStartedActivityForResult());
		upload();
		assertEquals(1, logs("Request", "POST me/photos \"Again\": posted"));
	}

	@Test
	public void cancelledLoginOnlyUnlocksAndTheClosedSessionIsReopened() {
		Croods.shareOnFb("Look at me");
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		// Matching only POST counts every request attempt, failed or not, because each answer is
		// logged with its method.
		assertEquals(0, logs("Request", "POST"));
		assertNull(alert());
		assertEquals(1, game.unlocks);

		// The closed session is replaced; its login asks for no permission, so publish_stream is
		// asked for next, and the post waits for it.
		Croods.shareOnFb("Look at me");
		assertEquals(64206, answer(Activity.RESULT_OK, null));
		assertEquals(0, logs("Request", "POST"));
		// Request code 100 is the publish permission screen, which is asked for only after the
		// login; until it is answered, nothing is posted.
		assertEquals(100, answer(Activity.RESULT_OK, null));
		assertEquals(SessionState.OPENED_TOKEN_UPDATED, Session.getActiveSession().getState());
		upload();
		assertEquals(1, logs("Request", "POST me/photos \"Look at me\": posted"));
		assertEquals(croods.getString(R.string.txtFbSuccess), alert());
	}

	@Test
	public void shareOnFbWithoutNetworkShowsTheErrorAndClearsThePost() {
		ConnectivityManager connectivity = (ConnectivityManager) croods.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the request fails its network check, so its logged line carries
		// the error instead of posted.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Croods.shareOnFb("Look at me");
		answer(Activity.RESULT_OK, null);
		upload();
		assertEquals(0, logs("Request", "posted"));
		assertEquals(croods.getString(R.string.txtFbError), alert());
		// The failed message is not kept for a later session change.
		assertFalse(prefs().getBoolean("FB_PENDING_ANNOUNCE", true));
		assertEquals(1, game.unlocks);
	}

	// Sharing apps

	@Test
	public void shareOnFbAppSendsTheScreenshotAndTheLink() {
		assertShares(() -> croods.ShareOnFb("Look at me"), "com.facebook.katana", "http://movie-site.example/",
				"You must have the Facebook app installed to share on Facebook.");
		// Only the Facebook share's missing-app alert is checked for the title Error.
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void shareOnTwSendsTheScreenshotAndTheText() {
		assertShares(() -> Croods.shareOnTw("Look at me"), "com.twitter.android", "Look at me",
				croods.getString(R.string.txtNoTwitter));
	}

	@Test
	public void shareOnInstaSendsTheScreenshotAndTheText() {
		assertShares(() -> Croods.shareOnInsta("Look at me"), "com.instagram.android", "Look at me",
				croods.getString(R.string.txtNoInstagram));
	}

	/** Shares once with the app there, then once with it missing. */
	private void assertShares(Runnable share, String app, String text, String missingAlert) {
		share.run();
		Intent sent = shadowOf(croods).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals(Uri.fromFile(new File(SCREENSHOT)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app, sent.getPackage());
		// Each share unlocks the game's screen, whether or not the app is installed.
		assertTrue(game.unlocks > 0);

		// Resetting the counter lets the second check prove that the failed share unlocks too.
		game.unlocks = 0;
		// Robolectric then throws ActivityNotFoundException for an intent that no installed
		// activity handles, as a device without the app would, and that failure must lead to
		// missingAlert.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share.run();
		assertEquals(missingAlert, alert());
		assertTrue(game.unlocks > 0);
	}

	private SharedPreferences prefs() {
		// Croods keeps the pending Facebook flag and its message here, under FB_PENDING_ANNOUNCE
		// and FB_PENDING_ANNOUNCE_MSG.
		return croods.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	/** Plays the host delivering the publish_stream grant to the session. */
	private void grantPublishStream(Session session) {
		// The request must come first, because the session ignores a result whose code differs
		// from the one it last started, here 100.
		session.requestNewPublishPermissions(
				new Session.NewPermissionsRequest(croods, Arrays.asList("publish_stream")).setRequestCode(100));
		// Delivering the result straight to the session bypasses Croods's onActivityResult, so
		// only its session callback can react.
		session.onActivityResult(croods, 100, Activity.RESULT_OK, null);
	}

	/** Plays the background thread that uploads, then the UI thread that hears the answer. */
	private void upload() {
		// Runs each queued doInBackground, which logs the request's answer and posts onPostExecute
		// to the main looper.
		uploads.forEach(Runnable::run);
		// Cleared so that a later upload() does not send the same requests again.
		uploads.clear();
		// Idling runs onPostExecute, where Croods's callback hears the response and shows its
		// alert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the screen that Croods started for result, and returns its request code. */
	private int answer(int resultCode, Intent data) {
		// Fails with a NullPointerException when nothing was started for result, so callers must
		// first trigger a login or permission request.
		IntentForResult started = shadowOf(croods).getNextStartedActivityForResult();
		shadowOf(croods).receiveResult(started.intent, resultCode, data);
		return started.requestCode;
	}

	/** Presses a button of the photo source dialog, and returns the intent that it started. */
	private Intent choose(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// The dialog delivers a button click through a handler on the main looper, so the listener
		// runs only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(croods).getNextStartedActivity();
	}

	private String writePhoto(Uri row, String orientation) throws IOException {
		// The provider gave each row a file under the app's files directory as its data column,
		// and the photo is written there.
		String path = mediaColumn(row, MediaStore.Images.Media.DATA);
		writeJpeg(path);
		// saveAttributes rewrites the JPEG with the orientation tag, and the game must then
		// receive that value as an int.
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		exif.saveAttributes();
		return path;
	}

	private static Uri firstRow() {
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
	}

	private String mediaColumn(Uri row, String column) {
		try (Cursor cursor = croods.getContentResolver().query(row, new String[] {column}, null, null, null)) {
			// A row whose column was set to null, as after the putNull update, gives null here.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	private static void writeJpeg(String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Any JPEG that decodes will do; an 8 by 8 blank bitmap at quality 90 keeps the file
			// small.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown since the last reset, which the tests use to prove
		// that no alert appeared.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** How many lines the tag logged that contain the text. */
	private static int logs(String tag, String text) {
		// Substring matching means that posted also counts longer lines such as POST me/photos
		// "Again": posted, while a failed request logs its error in that place.
		return (int) ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
	}
}
