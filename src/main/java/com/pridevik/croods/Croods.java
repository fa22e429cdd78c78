/*
 * Hosts a Cocos2d-x game and links its native code to Android services. Native code calls the
 * static entry points, which reach the running instance through the field me set in onCreate.
 * Photos from the camera or the gallery return through onActivityResult, are resolved to files,
 * and go to cameraFinishedAndroid with their EXIF orientation. Facebook sharing saves the message
 * and a pending flag in shared preferences, then opens the session or requests publish rights as
 * needed before it uploads the screenshot. The share paths end by calling the native unlockScreen.
 */
package com.pridevik.croods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Implements Request.Callback so that onCompleted receives the response to the photo upload
 * started in handleAnnounce.
 */
public class Croods extends Cocos2dxActivity implements Request.Callback {

	/**
	 * Set in onCreate; each static entry point casts it to Croods, so native code may call them
	 * only after the activity has been created.
	 */
	public static Activity me;

	/**
	 * FACEBOOK
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	/**
	 * Request code passed with the publish-permission request in requestPublishPermissions.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Static and assigned only in initFB, so onStart, ShareOnFb2, handleAnnounce and tokenUpdated
	 * depend on onCreate having run first; holds the keys FB_PENDING_ANNOUNCE_MSG and
	 * FB_PENDING_ANNOUNCE.
	 */
	private static SharedPreferences mSharedPreferences;
	private ConnectionDetector cd;

	/**
	 * Added in onStart, removed in onStop and passed to each session open; every session state
	 * change reaches tokenUpdated through it.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			tokenUpdated();
		}
	}

	/**
	 * Holds the file of the most recently captured or picked image, as handed to native code.
	 */
	private File prevImg;

	/**
	 * Receives the absolute image path and the raw EXIF orientation tag value, which is 0 when it
	 * is unknown.
	 */
	private native void cameraFinishedAndroid(String path, int orientation);

	/**
	 * MediaStore row created in doCameraIntent before the dialog is shown; the camera writes into
	 * it, and the capture branch of onActivityResult reads it back.
	 */
	private Uri imageUri;
	/**
	 * The two request codes let onActivityResult tell a camera result from a gallery pick.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1337;
	private static final int LIBRARY_ACTIVITY_REQUEST_CODE = 6901;

	private static final String SOC_SHARE_KEY = "socShareText";

	private String socShareText;
	
	static {
		// Loads the native library when the class is first initialized, before any native method
		// can be called.
		System.loadLibrary("croods");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before initFB and before any native callback that uses the static entry
		// points.
		me = this;
		initFB(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Stores the session in the bundle so that initFB can restore it through restoreSession
		// after the activity is recreated.
		Session.saveSession(session, outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// initFB always leaves an active session in place, so this call does not get null after
		// onCreate.
		Session.getActiveSession().addCallback(statusCallback);
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		Log.d("PREFSSTART", mSharedPreferences.getString("FB_PENDING_ANNOUNCE_MSG", "nill"));
		Log.d("PREFSSTART", " " + mSharedPreferences.getBoolean("FB_PENDING_ANNOUNCE", false));

	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onActivityResult(
			int requestCode, 
			int resultCode, 
			Intent imageReturnedIntent) {
		
		Log.d("CROODS", "onActivityResult" + requestCode);
		// Every result is forwarded to the session first so the SDK can complete its login and
		// permission flows, whatever the request code.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, imageReturnedIntent);
		
		// A camera result carries no data intent because EXTRA_OUTPUT was set; the image is found
		// through imageUri instead.
		if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
			if(resultCode == RESULT_OK){
				prevImg = convertImageUriToFile(imageUri, this);
				if (prevImg == null) {
					return;
				}
				
				int orientation = 0;
				
				try {
					ExifInterface exif = new  ExifInterface(prevImg.getAbsolutePath());
					// Orientation stays 0 when the EXIF data cannot be read or has no orientation
					// tag. Native code receives it together with the path.
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				} catch (IOException e) {
					e.printStackTrace();
				}
				cameraFinishedAndroid(prevImg.getAbsolutePath(), orientation);
			}
		}else if (requestCode == LIBRARY_ACTIVITY_REQUEST_CODE) {
			//Picking a photo
            if(resultCode == RESULT_OK){  
            	// The gallery returns the chosen image as the intent's data Uri.
            	Uri selectedImage = imageReturnedIntent.getData();
            	
            	// Paths whose first seven characters are "/picasa" only show a notice, and no
            	// image goes to native code; for example, "/picasa/123" shows the alert.
            	if(selectedImage.getPath().substring(0, 7).contentEquals("/picasa")){
            		alertBox("", me.getString(R.string.txtPicasa));
            	}else{
            		prevImg = convertImageUriToFile(selectedImage, this);
            		if (prevImg == null) {
            			return;
            		}
            		// Reads orientation as the camera branch does; it stays 0 when EXIF cannot be
            		// read.
            		int orientation = 0;
            	
            		try {
            			ExifInterface exif = new  ExifInterface(prevImg.getAbsolutePath());
            			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            		cameraFinishedAndroid(prevImg.getAbsolutePath(), orientation);
            	}
            }
		}else if (requestCode == 64206) {
			// Facebook login activity result
			Session session = Session.getActiveSession();
			Log.d("facebook", "request return - " + session.getState());
			// A failed login only unlocks the screen. Any other state goes to handleAnnounce,
			// which either uploads or asks for publish permission.
			if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
				//  The auth failed.
				//  We're unlocking the screen without doing anything since nothing really happened
			    unlockScreen();
			}else{
				handleAnnounce();
			}
			
		}
	}
	
	/**
	 * Opens the Uri in whatever app handles ACTION_VIEW for it.
	 */
	public static void loadURL(final String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		me.startActivity(i);
	}
	
	/**
	 * Posts the dialog to the UI thread so that callers on other threads, such as native code, can
	 * use it. The OK button's empty listener only closes the dialog.
	 */
	public void alertBox(final String title, final String message) {
	    me.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	            new AlertDialog.Builder(me)
	            .setMessage(message)
	            .setTitle(title)
	            .setCancelable(true)
	            .setNeutralButton(android.R.string.ok,
	                new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton){}
	                })
	            .show();
	        }
	    });
	}
	
	
	/**
	 * Logs the event locally and sends it to Flurry under the given name.
	 */
	public static void trackEvent(String eventName){
		Log.d("FLURRY", "Track Event: " + eventName);
		FlurryAgent.logEvent(eventName);
	}
	
	public static void showCamera(){
		Croods croods = (Croods) me;
		croods.doCameraIntent();
	}
	
	/**
	 * Runs on the UI thread. An empty media row is inserted before the choice is made, so the
	 * camera has an output Uri; the row is created even when the user picks the library.
	 */
	private void doCameraIntent(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String fileName = "croodsTempImage.jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by Crood-ify");
							
				imageUri = me.getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				AlertDialog ad = new AlertDialog.Builder(me).create();
				ad.setMessage(me.getString(R.string.txtChooseOption));
				ad.setTitle("");
				
				//Library button
				ad.setButton(me.getString(R.string.txtLibrary), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Intent pickPhoto = new Intent(Intent.ACTION_PICK);
						pickPhoto.setType("image/*");
						// The result comes back to onActivityResult under
						// LIBRARY_ACTIVITY_REQUEST_CODE.
						startActivityForResult(pickPhoto, LIBRARY_ACTIVITY_REQUEST_CODE);
					}
				});
				
				//Camera
				ad.setButton2(me.getString(R.string.txtCamera), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Makes the camera write the full image to imageUri rather than return a
						// thumbnail in the result intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
						intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
					}
				});
				ad.show();
			}
		});
	}
	
	/*
	 * Resolves a content Uri to the file behind it through the MediaStore data column.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity)  {
	    Cursor cursor = null;
	    try {
	        // Only the DATA column is read from the result; the other projected columns are not
	        // used.
	        String [] proj={MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,MediaStore.Images.ImageColumns.ORIENTATION};
	        CursorLoader cursorLoader = new CursorLoader(
	                me,  
	                imageUri, proj, null, null, null);        
	      
	        
	        // Runs synchronously on the calling thread. The cursor is closed in finally on every
	        // path, and the method returns null when the query yields no row or no file path.
	        cursor = cursorLoader.loadInBackground();
	        // Throws IllegalArgumentException if the provider has no DATA column.
	        int file_ColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if(cursor.moveToFirst() && !cursor.isNull(file_ColumnIndex)) {
	            return new File(cursor.getString(file_ColumnIndex));
	        } else {
	            return null;
	        }
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Decodes the screenshot from the app's private directory and inserts it into the gallery.
	 * insertImage returns null when the insert fails, and then no confirmation is shown.
	 */
	public static void updateUserGallery(){
		
		Bitmap imageBitmap = BitmapFactory.decodeFile("/data/data/com.pridevik.croods/croodsTempSS.jpg");

		// Saves the screenshot into the gallery under the title "Croods", then shows a
		// confirmation if it was saved.
		if (MediaStore.Images.Media.insertImage(me.getContentResolver(), imageBitmap, "Croods", "Croods") == null) {
			return;
		}
		
		Croods croods = (Croods) me;
		croods.imageSaved();
	}
	
	public void imageSaved(){
		alertBox("", me.getString(R.string.txtPhotoSaved));
	}
	
	
	/**
	 * Static bridge for native code that passes the file name on to Cocos2dxActivity.getVideo.
	 */
	public static void playVideo(String fileName){
		Croods croods = (Croods) me;
		croods.PlayVideo(fileName);
	}
	
	public void PlayVideo(String fileName){
		super.getVideo(fileName);
	}
	
	/**
	 * Reuses an existing active session. Otherwise it restores one from the saved bundle or
	 * creates a new one. A session in CREATED_TOKEN_LOADED, a cached token, is opened for
	 * publishing at once with publish_stream.
	 */
	private void initFB(Bundle savedInstanceState) {
		cd = new ConnectionDetector(getApplicationContext());
		cd.isConnectingToInternet();
		
		mSharedPreferences = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
		Log.d("PREFS", mSharedPreferences.getString("FB_PENDING_ANNOUNCE_MSG", "nill"));
		Log.d("PREFS", " " + mSharedPreferences.getBoolean("FB_PENDING_ANNOUNCE", false));
		
	        Session session = Session.getActiveSession();
	        if(session == null){
	        	if (savedInstanceState != null) {
	        		Log.d("facebook", "top savedinstancestate");
	        		session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
	        	}
	        	if (session == null) {
	        		Log.d("facebook", "top making new session");
	        		session = new Session(this);
	        	}
	        	Session.setActiveSession(session);
	        	if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	        		Log.d("facebook", "top token");
	        		Session.OpenRequest openReq = new Session.OpenRequest(this);
	        		openReq.setPermissions(PERMISSIONS);
	        		openReq.setCallback(statusCallback);
	        		session.openForPublish(openReq);
	        	} 
	        }
	}
	
	/**
	 * Routes to ShareOnFb2, the upload flow, not to the intent-based ShareOnFb.
	 */
	public static void shareOnFb(String shareText) {
		Croods croods = (Croods) me;
		croods.ShareOnFb2(shareText);
	}
	
	public void ShareOnFb(String shareText) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("image/jpeg");
			File imageFileToShare = new File("/data/data/com.pridevik.croods/croodsTempSS.jpg");

			imageFileToShare.setReadable(true, false);
			Log.d("CROODS", imageFileToShare.exists() + " : " + imageFileToShare.getAbsolutePath());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
			shareIntent.putExtra(Intent.EXTRA_TEXT, "http://movie-site.example/");
			shareIntent.setPackage("com.facebook.katana");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			startActivity(shareIntent);
			unlockScreen();
		} catch (android.content.ActivityNotFoundException anfe) {
		    //show error in alert dialog
			alertBox("Error", "You must have the Facebook app installed to share on Facebook.");
		    unlockScreen();
		}
	}

	/**
	 * The pending message and flag are committed before any session work, so that handleAnnounce
	 * can still find them after a login or permission round trip. An open session posts at once, a
	 * session that is neither open nor closed is opened for publishing, and a closed one is
	 * reopened through openActiveSession with UI allowed.
	 */
	public void ShareOnFb2(String shareText) {
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString("FB_PENDING_ANNOUNCE_MSG", shareText);
		e.putBoolean("FB_PENDING_ANNOUNCE", true);
		e.commit();
		
		
		Session session = Session.getActiveSession();
		if(session == null){
			Log.d("facebook", "session null");
		}
		
		if (session.isOpened()) {
			Log.d("facebook", "shareonfb2 - isopened");
			handleAnnounce();
		} else if (!session.isOpened() && !session.isClosed()) {
        	Log.d("facebook", "shareonfb2 - open session");
			Session.OpenRequest openReq = new Session.OpenRequest(this);
			openReq.setPermissions(PERMISSIONS);
			openReq.setCallback(statusCallback);
			session.openForPublish(openReq);
		} else {
			Log.d("facebook", "session other - " + session.getState());
			Session.openActiveSession(this, true, statusCallback);
		}
	}
	
    /**
     * Without publish_stream, this asks for it and returns; the grant later comes back through
     * tokenUpdated with the flag still set. Otherwise it posts the screenshot, recompressed as
     * JPEG at quality 70, with the stored message to me/photos.
     */
    private void handleAnnounce() {
    	Log.d("facebook", "handleAnnounce");
		SharedPreferences.Editor e = mSharedPreferences.edit();
        Session session = Session.getActiveSession();
        List<String> permissions = session.getPermissions();
        if (!permissions.containsAll(PERMISSIONS)) {
        	Log.d("facebook", "anounce no permissions ");
            requestPublishPermissions(session);
        } else {
        	
            Bitmap bi = BitmapFactory.decodeFile("/data/data/com.pridevik.croods/croodsTempSS.jpg");
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bi.compress(Bitmap.CompressFormat.JPEG, 70, baos); 
	        byte[] data = baos.toByteArray();
	        
        	Bundle postParams = new Bundle();
        	postParams.putByteArray("source", data);
        	postParams.putString("message", mSharedPreferences.getString("FB_PENDING_ANNOUNCE_MSG", ""));
        	        	
        	final Request request = new Request(session, "me/photos", postParams, 
        	                      HttpMethod.POST, this);
        	// Uploads on a background thread. It is started on the UI thread, as AsyncTask asks, and
        	// onCompleted runs there once the response arrives.
        	me.runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			request.executeAsync();
        		}
        	});
        	
    		// Cleared once the request is started, whether it then succeeds or fails.
    		e.putBoolean("FB_PENDING_ANNOUNCE", false);
    		e.commit();
        }
	}

	/**
	 * Runs on the UI thread once the upload finishes, shows success or failure, and always unlocks
	 * the screen.
	 */
	@Override
	public void onCompleted(Response response) {
		FacebookRequestError error = response.getError();
		if (error != null) {
			alertBox("", me.getString(R.string.txtFbError));
		} else {
			alertBox("", me.getString(R.string.txtFbSuccess));
		}
		unlockScreen();
	}
	
	
	/**
	 * Asks for publish_stream under REAUTH_ACTIVITY_CODE; a null session is ignored.
	 */
	private void requestPublishPermissions(Session session) {
	    if (session != null) {
	    	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS).setRequestCode(Croods.REAUTH_ACTIVITY_CODE);
	        session.requestNewPublishPermissions(newPermissionsRequest);
	    }
	}
	
	/**
	 * Called on every session state change. Only OPENED_TOKEN_UPDATED with the pending flag set
	 * restarts the upload, and handleAnnounce clears the flag so the same post is not sent again.
	 */
	private void tokenUpdated() {
	    // do what we now need to according to new state
        Session session = Session.getActiveSession();
		Log.d("facebook", "session token updated- " + session.getState());
        if (session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
        	if(mSharedPreferences.getBoolean("FB_PENDING_ANNOUNCE", false)){
        		handleAnnounce();
        	}
        }
	}
		

	/**
	 * Implemented in the native library; each share and login result path calls it.
	 */
	private native void unlockScreen();
	
	public static void shareOnTw(String shareText) {
		Croods croods = (Croods) me;
		croods.ShareOnTw(shareText);
	}
	
	/**
	 * Follows the same steps as ShareOnFb, but passes shareText as the text and targets another
	 * package; a missing app shows txtNoTwitter.
	 */
	public void ShareOnTw(String shareText) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("image/jpeg");
			File imageFileToShare = new File("/data/data/com.pridevik.croods/croodsTempSS.jpg");

			imageFileToShare.setReadable(true, false);
			Log.d("CROODS", imageFileToShare.exists() + " : " + imageFileToShare.getAbsolutePath());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			shareIntent.setPackage("com.twitter.android");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			startActivity(shareIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
		    //show error in alert dialog
			alertBox("", me.getString(R.string.txtNoTwitter));
		    unlockScreen();
		}
		
		unlockScreen();
	}
	
	
	public static void shareOnInsta(String shareText) {
		Croods croods = (Croods) me;
		croods.ShareOnInsta(shareText);
	}
	
	/**
	 * Follows the same steps as ShareOnTw, but targets the Instagram package; a missing app shows
	 * txtNoInstagram.
	 */
	public void ShareOnInsta(String shareText) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("image/jpeg");
			File imageFileToShare = new File("/data/data/com.pridevik.croods/croodsTempSS.jpg");

			imageFileToShare.setReadable(true, false);
			Log.d("CROODS", imageFileToShare.exists() + " : " + imageFileToShare.getAbsolutePath());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFileToShare));
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			shareIntent.setPackage("com.instagram.android");
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			
			startActivity(shareIntent);
		} catch (android.content.ActivityNotFoundException anfe) {
		    //show error in alert dialog
			alertBox("", me.getString(R.string.txtNoInstagram));
		    unlockScreen();
		}
		
		unlockScreen();
	}
}
