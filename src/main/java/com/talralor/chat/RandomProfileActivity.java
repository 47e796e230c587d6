/*
 * Shows one random user profile at a time, fetched from the server, and lets the user like it or
 * open a private chat with it. onCreate maps the chosen button id to a gender filter and creates
 * GetUserProfile, which onResume runs; its onPostExecute parses the XML reply, fills the views,
 * sets peerUser and heart, and may start a picture download. Each loaded id joins visitedProfiles
 * so later requests skip it. onClickHeart runs LikeUser, which posts the like, mirrors it into the
 * local database and, on success, into the ;id; list in SharedPreferences that decides the heart
 * on later loads.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RandomProfileActivity extends Activity {
	/**
	 * Id of the button picked on the previous screen, read from the "selectedId" extra and mapped
	 * to the gender filter in onCreate.
	 */
	int selectedId;
	/**
	 * Gender filter sent with every random-profile request: "M", "F", or empty for anyone.
	 */
	String gender;
	/**
	 * Replaced with a fresh instance by anotherProfile, because an AsyncTask can be executed only
	 * once.
	 */
	GetUserProfile getUserProfile;
	/**
	 * Profile currently on screen, built in GetUserProfile.onPostExecute; LikeUser and
	 * startPrivateChat read it, so both need a finished load.
	 */
	OnlineUser peerUser;
	/**
	 * Server ids already shown in this activity, sent back on each request; it grows by one per
	 * loaded profile and is not cleared here.
	 */
	List<Integer> visitedProfiles = new ArrayList<Integer>();
	SharedPreferences SP;
	/**
	 * Set true after the first parsed profile and not reset afterwards.
	 */
	boolean profileLoaded = false;
	DatabaseHelper db;
	ImageView randomProfileImage;
	ImageView randomProfileHeart;
	TextView randomProfileUsername;
	TextView randomProfileGender;
	TextView randomProfileStatus;
	RelativeLayout mainContainer;
	ProgressBar likeProgress;
	Button chatNope;
	Button chatStart;
	/**
	 * Like state of the profile on screen; GetUserProfile sets it from the stored liked list,
	 * onClickHeart flips it and LikeUser flips it back on failure.
	 */
	boolean heart = false;
	boolean userHasBeenLiked = false;
	Utils utils;
	// Download images
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	/**
	 * On the first resume this runs the task created in onCreate. On later resumes the current
	 * instance has already run, so execute throws IllegalStateException, which the catch swallows;
	 * returning to the screen does not load a new profile.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    try {
	    	getUserProfile.execute(0);
	    } catch (Exception e) {
	    	// Ya esta ejecutado
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the analytics app view sent in onCreate.
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Google Analytics
		Tracker easyTracker = EasyTracker.getInstance(this);
		// Sets the analytics screen name before the app view hit is sent, so the hit is recorded
		// under that name.
		easyTracker.set("&cd", "Ruleta");
		easyTracker.send(MapBuilder.createAppView().build());
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_random_profile);
		
		utils 							= new Utils(this);
		SP								= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		db 								= DatabaseHelper.getInstance(getApplicationContext());
		// Download images
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_no_picture_no_gender_ed)
			.showImageForEmptyUri(R.drawable.ic_no_picture_no_gender_ed)
			.showImageOnFail(R.drawable.ic_no_picture_no_gender_ed)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
				
		randomProfileImage 				= (ImageView) findViewById(R.id.show_profile_picture);
		randomProfileHeart 				= (ImageView) findViewById(R.id.show_profile_heart);
		randomProfileUsername 			= (TextView) findViewById(R.id.show_profile_username);
		randomProfileGender 			= (TextView) findViewById(R.id.show_profile_gender);
		randomProfileStatus				= (TextView) findViewById(R.id.show_profile_status);
		mainContainer					= (RelativeLayout) findViewById(R.id.show_profile_main_header);
		likeProgress					= (ProgressBar) findViewById(R.id.show_profile_like_loading);
		chatNope						= (Button) findViewById(R.id.show_profile_button_nope);
		chatStart						= (Button) findViewById(R.id.show_profile_button_ok);
		
		// The like spinner stays hidden until a LikeUser request starts.
		likeProgress.setVisibility(View.GONE);
		
		randomProfileUsername.setTypeface(utils.robotoBlack);
		randomProfileGender.setTypeface(utils.robotoLight);
		randomProfileStatus.setTypeface(utils.robotoLight);
		
		// Get the profile data
		selectedId 						= getIntent().getExtras().getInt("selectedId");
		// Created here but executed in onResume, which always follows onCreate.
		getUserProfile					= new GetUserProfile();
		
		// Example: start_chat_woman gives "F", so the request carries gender=F. Any id not listed
		// leaves gender null, which the string concatenation in GetUserProfile sends as the text
		// null.
		switch (selectedId) {
			case R.id.start_chat_man:
				gender					= "M";
			break;
			case R.id.start_chat_woman:
				gender					= "F";
			break;
			case R.id.start_chat_someone:
				gender					= "";
			break;
		}
		
		// Enable back button
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		
		setFonts();
	}
	
	/**
	 * Same ids as chatStart and chatNope, so this gives those two buttons the light face.
	 */
	public void setFonts() {
		// Set fonts
		Button show_profile_button_ok 	= (Button) findViewById(R.id.show_profile_button_ok);
		show_profile_button_ok.setTypeface(utils.robotoLight);
		Button show_profile_button_nope 	= (Button) findViewById(R.id.show_profile_button_nope);
		show_profile_button_nope.setTypeface(utils.robotoLight);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated; returning true keeps the options menu enabled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		} else if (id == android.R.id.home) {
	        onBackPressed();
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	public void onClickHeart(View view) {
		// The flag is flipped before the request starts. LikeUser stores the parameter sent (0 or
		// 1), which matches the new value, and flips the flag back when the request fails.
		if (heart) {
			heart = false;
			new LikeUser().execute(0);
		} else {
			heart = true;
			new LikeUser().execute(1);
		}
	}
	
	/**
	 * visitedProfiles already holds the id on screen, so the new request asks the server to skip
	 * it.
	 */
	public void anotherProfile(View view) {
		// Get another random profile
		getUserProfile = new GetUserProfile();
		getUserProfile.execute(0);
	}
	
	public void startPrivateChat(View view) {
		// Guards against peerUser being null before the first successful load; after that, a
		// failed reload still opens the chat with the previous profile.
		if (profileLoaded) {
			Intent startPrivate = new Intent(getBaseContext(), PrivateActivity.class);
			startPrivate.putExtra("peerUser", peerUser);
			startPrivate.putExtra("fromNotification", false);
			startActivity(startPrivate);
		} else {
			Toast.makeText(getBaseContext(), "Ningún perfil pudo ser cargado", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Downloads a profile's original picture through the server into
	 * chat_original_thumbs_path/<userId>.jpg, checks that it decodes, then shows it in
	 * randomProfileImage. Example: userId 42 gives a target ending in /42.jpg.
	 */
	private void downloadOriginalPictureForProfile(String thumbUrl, int userId) {
		// Carries the inputs and the outcome through the task; result "1" means success and null
		// means any failure.
		class DownloadResultDataType {
			public String result;
			SharedPreferences SP;
			int userId;
			String thumbUrl;
			String targetPath;
		};
		DownloadResultDataType aux 		= new DownloadResultDataType();
		aux.result						= null;
		aux.SP							= SP;
		aux.userId 						= userId;
		aux.thumbUrl 					= thumbUrl;
		aux.targetPath 					= Utils.getData(SP, "chat_original_thumbs_path") + "/" + userId + ".jpg";
		
		class StartUserThumbDownload extends AsyncTask <DownloadResultDataType, DownloadResultDataType, DownloadResultDataType> {
			/**
			 * Created with the activity as context; shown in onPreExecute and dismissed in
			 * onPostExecute.
			 */
			private ProgressDialog dialog = new ProgressDialog(RandomProfileActivity.this);
			@Override
			protected void onPreExecute() {
				this.dialog.setMessage("Cargando imagen de perfil...");
				this.dialog.show();
			}
			@Override
			protected DownloadResultDataType doInBackground(DownloadResultDataType... aux) {
				try {
		            String postParams 		= "uid=" + Utils.getData(SP, "uid") + "&" + "path=" + aux[0].thumbUrl;
		            Log.i("APP", "APP: THUMB DOWNLOAD. path: " + aux[0].thumbUrl);
					InputStream is 				= null;
					OutputStream os 			= null;
					HttpURLConnection conn 		= null;
					try {
			            URL url 				= new URL(MainActivity.server + "users/download_thumb_image");
			            conn 					= (HttpURLConnection) url.openConnection();
			            conn.setRequestMethod("POST");
			            conn.setRequestProperty("User-Agent", MainActivity.userAgent);
			            // Both limits are 5 seconds; a timeout throws, lands in the catch below
			            // and yields a null result.
			            conn.setConnectTimeout(5000);
			            conn.setReadTimeout(5000);
			            conn.setDoOutput(true);
			            
			            // The form body is written before the response code is read;
			            // getResponseCode then completes the request.
			            OutputStream	os2 					= conn.getOutputStream();
			            os2.write(postParams.getBytes());
			            os2.flush();
			            os2.close();
			            
			            conn.connect();
			            // Make sure the connection was OK
			            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			                Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP " + conn.getResponseCode()
				                                                 + " " + conn.getResponseMessage());
			                aux[0].result 	= null;
			                return aux[0];
			            }
			            // Download the file
			            is 						= conn.getInputStream();
			            String filePath 		= aux[0].targetPath;
			            Log.i("APP", "APP: THUMB DOWNLOAD filePath: " + filePath);
			            os 						= new FileOutputStream(filePath);
			            byte data[] 			= new byte[4096];
			            long total 				= 0;
			            int count;
						// Copies in 4096-byte chunks until read returns -1 at end of stream.
						while ((count = is.read(data)) != -1) {
							// Stop if the task was cancelled
			                if (isCancelled()) {
			                    is.close();
			                    return null;
			                }
			                total				+= count;
			                os.write(data, 0, count);
			            }
						// Everything is fine. Mark the file to be decoded
						if (Utils.isImage(new File(filePath))) {
							Log.i("APP", "APP: THUMB DOWNLOAD is an image");
							// Check if BitmapFactory can decode the file
							try {
		                    	// The bitmap is discarded; this only tests whether a full-size
		                    	// decode fits in memory.
		                    	Bitmap bm			= BitmapFactory.decodeFile(filePath);
		                    	// OK
		                    	Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly");
		                    } catch (OutOfMemoryError ex) {
		                    	// Try to decode with a "small" sample
		                    	try {
		                    		// Fallback test with 300x300 sampling; only if this also runs
		                    		// out of memory is the download treated as failed.
		                    		Bitmap bm		= Utils.decodeSampledBitmapFromPath(filePath, 300, 300);
		                    		Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible");
		                    	} catch (OutOfMemoryError ex2) {
		                    		aux[0].result 	= null;
		                    		return aux[0];
		                    	}
		                    }
							// Everything is OK
							aux[0].result 		= "1";
						} else {
							Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
							aux[0].result 		= null;
						}
		        	} catch (Exception e) {
		        		Log.i("APP", "APP: MEDIA DOWNLOAD Exception: " + e.toString());
		        		aux[0].result 			= null;
		        	} finally {
		        		// Runs on every path, including the early returns; errors while closing
		        		// are ignored.
		        		try {
		        			if (os != null) {
		        				os.close();
		        			}
		        			if (is != null) {
		        				is.close();
		        			}
		            	  } catch (IOException ioe) {
		            		  // noop
		            	  }
		        		if (conn != null) {
		        			conn.disconnect();
		        		}
		        	}
					if (aux[0].result != null) {
						Log.i("APP", "APP: THUMB DOWNLOAD OK");
					}
				} catch (Exception e) {
					Log.i("APP", "APP: THUMB DOWNLOAD Excection.: " + e.toString());
					Log.i("doInBackground", "EXCEPTION");
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					Log.e("ERROR", sw.toString());
					aux[0].result = null;
				}
				return aux[0];
			}
			
			@Override
			protected void onPostExecute(DownloadResultDataType result) {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
				// On failure the image view keeps whatever it showed before.
				if (result.result != null) {
		        	// The file is read back through Utils.getChatUserThumbLocalPath with the
		        	// captured userId, not from aux.targetPath.
		        	String filePath 		= Utils.getChatUserThumbLocalPath(SP, userId, true);
		    		Bitmap imageBitmap = null;
		            try {
		            	// Decoded with 300x300 sampling; on OutOfMemoryError the no-picture
		            	// drawable is decoded at the same size instead.
		            	imageBitmap 		= Utils.decodeSampledBitmapFromPath(filePath, 300, 300);
		            } catch (OutOfMemoryError ex) {
		            	imageBitmap 		= Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_no_picture_no_gender_ed, 300, 300);
		            }
		    		randomProfileImage.setImageBitmap(imageBitmap);
				}
			}
		}
		// aux becomes the single vararg element, read as aux[0] in doInBackground.
		new StartUserThumbDownload().execute(aux);
	}
	
	/**
	 * Appends to a comma-separated list in preferences, where the stored text "null" means no list
	 * yet. Example: "null" then 12 gives "12"; adding 34 gives "12,34".
	 */
	private void updateStoredVisitedProfiles(int serverUserId) {
		if (Utils.getData(SP, "visited_profiles").equals("null")) {
			Utils.persistData(SP, "visited_profiles", String.valueOf(serverUserId));
		} else {
			Utils.persistData(SP, "visited_profiles", Utils.getData(SP, "visited_profiles") + "," + String.valueOf(serverUserId));
		}
	}
	
	/**
	 * Reverse of updateStoredVisitedProfiles: "12,34" adds 12 and 34 to visitedProfiles. An entry
	 * that isn't a whole number makes Integer.parseInt throw NumberFormatException.
	 */
	private void restoreVisitedProfiles() {
		if (!Utils.getData(SP, "visited_profiles").equals("null")) {
			String[] aux = Utils.getData(SP, "visited_profiles").split(",");
			for (String id : aux) {
				visitedProfiles.add(Integer.parseInt(id));
			}
		}
	}
	
	/**
	 * This performs a blocking network request when the user is missing, so it must run off the UI
	 * thread. LikeUser calls it from doInBackground. On "INVALID DATA" it shows a toast on the UI
	 * thread and returns null.
	 */
	private UserModel checkUserFromExistsInLocalDb(String serverUserId) {
    	// Check if user is in the local Db
    	UserModel userFrom 						= db.getUser("server_user_id", serverUserId);
    	// The lookup is by server id; a row is created only when none matches.
    	if (userFrom == null) {
    		// The user is not created. Create him, then
    		Log.i("APP", "APP: Private message. User in local db is null. Will create it.");
    		// Describe the user fetching data from the server
    		String postData					= "uid=" + Utils.getData(SP, "uid") + "&" +
    										  "user_id=" + serverUserId;
    		String result 					= Utils.postData(MainActivity.server + "users/get_profile", postData);
			if (result.equals("INVALID DATA")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "ERROR en checkUserFromExistsInLocalDb", Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// Parse the received data
				XMLParser parser			= new XMLParser();
	        	Document doc 				= parser.getDomElement(result);
	        	NodeList nl 				= doc.getElementsByTagName("users");
	        	// Only the first users element of the reply is read.
	        	Element item 				= (Element) nl.item(0);
	        	// Get the data
				Integer id 				= Integer.valueOf(parser.getValue(item, "id"));
				String username 			= parser.getValue(item, "username").toString();
				String status				= parser.getValue(item, "status").toString();
				String gender			 	= parser.getValue(item, "gender").toString();
				String color 				= parser.getValue(item, "color").toString();
				String picture_thumb 		= parser.getValue(item, "picture_thumb").toString();
				String picture_original 	= parser.getValue(item, "picture_original").toString();
				String picture_version 		= parser.getValue(item, "picture_version").toString();
				String user_status 			= parser.getValue(item, "user_status").toString();
				
				// Create the user in the local db
				UserModel user 				= new UserModel();
	        	user.setName(username);
	        	user.setPendingCount(0);
	        	user.setPictureThumb(MainActivity.server + picture_thumb);
	        	user.setPictureOriginal(MainActivity.server + picture_original);
	        	user.setLastMessageAt(Utils.getDateTime());
	        	user.setCreatedAt(Utils.getDateTime());
	        	user.setServerUserId(Integer.parseInt(serverUserId));
	        	user.setPictureVersion(Integer.parseInt(picture_version));
	        	user.setStatus(user_status);
	        	// Insert the user in the local db
	        	long user_id 				= db.createUser(user);
	        	// Get the user again from the local db
	        	userFrom 					= db.getUser("server_user_id", serverUserId);
	        	// Finally, download user's thumb
	    		Utils.downloadThumbForUserViaPost(SP, (int) user_id, user.getPictureThumb(), false);
	        	Log.i("APP", "APP: Private message. New user created.");
			}
    	} else {
    		// Everything ready. Check if the thumb has been downloaded
    		if (!Utils.existsLocalThumbForUser(SP, userFrom.getId())) {
    			// Download thumb
    			Utils.downloadThumbForUserViaPost(SP, userFrom.getId(), userFrom.getPictureThumb(), false);
    		}
    	}
    	return userFrom;
    }
	
	/**
	 * Stores likes as ";id;" tokens. Example: "null" then liking 12 gives ";12;"; liking 34 gives
	 * ";12;;34;"; unliking 12 removes every ";12;" and leaves ";34;".
	 */
	private void updateLikedUsers(int serverUserId, boolean liked) {
		String currentLikedUsers	= Utils.getData(SP, "liked_users");
		if (liked) {
			if (currentLikedUsers.equals("null")) {
				currentLikedUsers	= "";
			}
			currentLikedUsers		= currentLikedUsers + ";" + String.valueOf(serverUserId) +";";
			Utils.persistData(SP, "liked_users", currentLikedUsers);
		} else {
			// Delete
			String newCurrentLikedUsers	= currentLikedUsers.replace(";" + String.valueOf(serverUserId) +";", "");
			Utils.persistData(SP, "liked_users", newCurrentLikedUsers);
		}
	}
	
	private boolean userHasBeenLiked(int serverUserId) {
		String currentLikedUsers	= Utils.getData(SP, "liked_users");
		// The delimiters keep one id from matching inside a longer one: ";1;" is not found in
		// ";12;". A stored "null" matches no id.
		return currentLikedUsers.toLowerCase().contains(";" + String.valueOf(serverUserId) + ";");
	}
	
	/**
	 * Sends a like (1) or unlike (0) for peerUser, makes sure peerUser exists in the local
	 * database and records the same value there; the nope and chat buttons stay disabled until
	 * onPostExecute.
	 */
	private class LikeUser extends AsyncTask <Integer, Void, String> {
		protected void onPreExecute() {
	    	likeProgress.setVisibility(View.VISIBLE);
	    	chatNope.setEnabled(false);
	    	chatStart.setEnabled(false);
	    }
		protected String doInBackground(Integer... params) {
            try
            {
                String postData = "uid=" + Utils.getData(SP, "uid") + "&server_user_id_liked=" + peerUser.getId() + "&like=" + params[0];
                String result = Utils.postData(MainActivity.server + "users/like", postData);
                UserModel aux = checkUserFromExistsInLocalDb(String.valueOf(peerUser.getId()));
                Log.i("APP", "POST response --- : " + result.toString());
                if (aux != null) {
                	aux.setLike(params[0]);
                	db.updateUser(aux);
                }
                return result;
            }
            catch (Exception e)
            {
                // Any exception, including one from checkUserFromExistsInLocalDb after the like
                // was already sent, returns "", which onPostExecute reports as a connection error
                // while flipping heart back.
                Log.e("tag", "error: " + e.toString(), e);
                return "";
            }
        }
		protected void onPostExecute(String result) {
			likeProgress.setVisibility(View.GONE);
			chatNope.setEnabled(true);
	    	chatStart.setEnabled(true);
			// The heart icon and the stored liked list change only on a non-empty, non-error
			// reply. The flag was already flipped in onClickHeart, so an error flips it back.
			if (result.equals("INVALID DATA")) {
				heart = !heart;
		        Toast.makeText(RandomProfileActivity.this, "ERROR al obtener perfil", Toast.LENGTH_SHORT).show();
			} else if (result.equals("")) {
				heart = !heart;
		        Toast.makeText(RandomProfileActivity.this, "Error de conexión al servidor", Toast.LENGTH_SHORT).show();
			} else {
				// Set the heart filled or empty depending on the `heart` value
				if (heart) {
					randomProfileHeart.setImageResource(R.drawable.ic_heart);
				} else {
					randomProfileHeart.setImageResource(R.drawable.ic_heart_black);
				}
				// Update liked users
				updateLikedUsers(peerUser.getId(), heart);
			}
		}
	}
	
	/**
	 * Requests one random profile of the chosen gender, excluding visitedProfiles, then fills the
	 * views and peerUser on the UI thread.
	 */
	private class GetUserProfile extends AsyncTask <Integer, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(RandomProfileActivity.this);
		protected void onPreExecute() {
	        this.dialog.setMessage("Cargando...");
	        this.dialog.show();
	    }
		protected String doInBackground(Integer... params) {
            String result 				= "";
            try
            {
                // Example: visitedProfiles [12, 34] with gender F sends visited_profiles=12,
                // 34&gender=F; an empty list sends an empty value.
                String postData			= "uid=" + Utils.getData(SP, "uid") + "&visited_profiles=" + visitedProfiles.toString().replace("[", "").replace("]","") + "&gender=" + gender;
                result = Utils.postData(MainActivity.server + "users/get_random_profile", postData);
            }
            catch (Exception e)
            {
                Log.e("tag", "error", e);
                // An exception returns "", the same value onPostExecute reads as no more profiles.
                return "";
            }
            // Return the result
            return result;
        }
		protected void onPostExecute(String result) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
	        }
			if (result.equals("INVALID DATA")) {
		        Toast.makeText(RandomProfileActivity.this, "ERROR al obtener perfil", Toast.LENGTH_SHORT).show();
			} else if (result.equals("")) {
		        Toast.makeText(RandomProfileActivity.this, "No hay más perfiles", Toast.LENGTH_SHORT).show();
		        // Set UI with empty values
		        if (randomProfileUsername.getText().equals("Cargando...")) {
		        	randomProfileUsername.setText("No hay más perfiles");
		        	randomProfileGender.setText("");
		        	randomProfileStatus.setText("");
		        }
			} else {
				// Build the received profile
				XMLParser parser		= new XMLParser();
	        	Document doc 			= parser.getDomElement(result);
	        	NodeList nl 			= doc.getElementsByTagName("users");
				Element item 			= (Element) nl.item(0);
	            Integer id 				= Integer.parseInt(parser.getValue(item, "id"));
				String username 		= parser.getValue(item, "username").toString();
				String status			= parser.getValue(item, "status").toString();
				// This local gender shadows the field, so the filter for later requests does not
				// change.
				String gender			= parser.getValue(item, "gender").toString();
				String color 			= parser.getValue(item, "color").toString();
				String picture_thumb 	= parser.getValue(item, "picture_thumb").toString();
				String picture_original = parser.getValue(item, "picture_original").toString();
				String age 				= parser.getValue(item, "age").toString();
				
				// Build the profile
				randomProfileUsername.setText(username);
				mainContainer.invalidate();
				peerUser 				= new OnlineUser();
				peerUser.setId(id);
				peerUser.setUserName(username);
				peerUser.setStatus(status);
				peerUser.setPictureThumb(MainActivity.server + picture_thumb);
				peerUser.setPictureOriginal(MainActivity.server + picture_original);
				peerUser.setGender(gender);
				peerUser.setColor(color);
				
				// Remember this profile
				visitedProfiles.add(id);
				
				// Show the profile in the UI
				randomProfileStatus.setText(status);
				if (gender != null) {
					if (gender.equals("M")) {
						randomProfileGender.setText("Hombre - " + age + " años");
					} else if (gender.equals("F")) {
						randomProfileGender.setText("Mujer - " + age + " años");
					} else {
						randomProfileGender.setText("");
					}
				} else {
					randomProfileGender.setText("");
				}
				
				// Show the profile picture
				if (!picture_original.contains("no_picture")) {
					// Show the real profile picture
					downloadOriginalPictureForProfile(picture_original, id);
				} else {
					if (!gender.equals("")) {
						if (gender.equals("M")) {
							// Male
				            randomProfileImage.setImageResource(R.drawable.ic_no_picture_male_ed);
						} else {
							// Female
				            randomProfileImage.setImageResource(R.drawable.ic_no_picture_female_ed);
						}
					} else {
						// Set no gender
						randomProfileImage.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
					}
				}
				
				// Set status
				randomProfileStatus.setText(status);
				
				// Check if this user has been liked and set the heart as needed
				if (userHasBeenLiked(id)) {
					heart = true;
					randomProfileHeart.setImageResource(R.drawable.ic_heart);
				} else {
					heart = false;
					randomProfileHeart.setImageResource(R.drawable.ic_heart_white);
				}
				
				// Profile fully loaded
				profileLoaded = true;
			}
		}
	}
}
