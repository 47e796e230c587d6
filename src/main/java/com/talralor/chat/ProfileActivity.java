/*
 * Shows and edits the signed-in user's profile: name, status, a gender-and-age line and a picture,
 * all read from default SharedPreferences through getData. getData returns the text "null" for
 * missing keys. Changing the picture runs two activities in turn: first the system image picker
 * (SELECT_PHOTO), then CropActivity (PHOTO_CROP_RETURNED). After the crop, the file under app_path
 * is stored in preferences, shown, and passed to UpdatePictureService. Deleting the picture and
 * saving the status run as AsyncTasks that post to MainActivity.server and act only on an "OK"
 * reply. Back and Up both return to TabsActivity with clear-top and single-top flags.
 */
package com.talralor.chat;

import HttpFileUpload.HttpFileUpload_2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ProfileActivity extends Activity {

    ImageView profilePicture;
    EmojiconEditText status;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the picker result from the
     * crop result by these two values.
     */
    private final static int SELECT_PHOTO = 100;
	private final static int PHOTO_CROP_RETURNED = 101;
	private final static int CUSTOM_RESULT_ERROR = 150;
    RelativeLayout mainHeader;
    TextView username, gender;
    DatabaseHelper db;
    UserModel meUser;
    public Typeface robotoCondensedBold, robotoCondensedRegular, robotoCondensedLight, robotoLight, robotoBlack;

    /**
     * Set in onActivityResult after a successful crop and read by startPictureUpdateService and
     * StartUpload.onPostExecute; both stay null until a crop has returned.
     */
    public String imageFullPath, imageSmallFullPath;
	SharedPreferences SP;
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this); 
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		// Sends one screen-view hit, with the "&cd" screen-name parameter set first so the hit
		// carries it.
		Tracker easyTracker = EasyTracker.getInstance(this);
		  easyTracker.set("&cd", "Perfil");
		  easyTracker.send(MapBuilder.createAppView().build());
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        // SP and db must be set before getMeUser, which reads the stored username through getData
        // and looks it up in db.
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        meUser = getMeUser();
        
        profilePicture = (ImageView) findViewById(R.id.profile_picture);
        status = (EmojiconEditText) findViewById(R.id.profile_status);
        username = (TextView) findViewById(R.id.profile_username);
        gender = (TextView) findViewById(R.id.profile_gender);
        mainHeader = (RelativeLayout) findViewById(R.id.profile_main_header);
               
    	// Runs after the findViewById calls because it sets typefaces on the status, username and
    	// gender fields.
    	setFonts();
    	
    	// Set header
        setTitle("Editar perfil");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
         
		// Fills the views from preferences, so it must come after the views are bound.
		loadProfile();  	        
    }
	
	/**
	 * Finds the local user row whose "name" column matches the stored username; its id is later
	 * sent to UpdatePictureService.
	 */
	public UserModel getMeUser() {
    	UserModel user = db.getUser("name", getData("username"));

    	return user;
    }
	
	/**
	 * Applies a placeholder only when no picture path is stored; a gender other than "M" or "F",
	 * including a missing one, leaves the current image as it is.
	 */
	public void setGenderPicture() {
		String gender = getData("gender");
		
		if (getData("profile_picture_path").equals("null")) {
	    	if (gender.equals("M") == true) {
	    		profilePicture.setImageResource(R.drawable.ic_no_picture_male_ed);
	    	}
	    	else if (gender.equals("F") == true) {
	    		profilePicture.setImageResource(R.drawable.ic_no_picture_female_ed);
	    	}
		}
    }
    
    public void setFonts() {
		// Set fonts
			robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
			robotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
			robotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
			robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
			robotoBlack = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
		
			status.setTypeface(robotoLight);
			TextView profile_username = (TextView) findViewById(R.id.profile_username);
			profile_username.setTypeface(robotoBlack);
			Button profile_close = (Button) findViewById(R.id.profile_close);
			profile_close.setTypeface(robotoLight);
			username.setTypeface(robotoBlack);
			gender.setTypeface(robotoLight);
	  }
    
    /**
     * For example, gender "F" and an age of 30 from Utils.getAge give "Mujer - 30 años". Any
     * stored gender other than "F" shows "Hombre". With no gender stored, the age suffix is
     * appended to whatever text the view already holds.
     */
    public void loadProfile() {
    	username.setText(getData("username"));
    	
    	if (getData("status") != "null") {
    		status.setText(getData("status"));
    	}
    	
    	String gender = getData("gender");
    	String mainColor = getData("color");
    	if (gender.equals("null") != true) {
	    	if (gender.equals("F") == true) {
	    		this.gender.setText("Mujer");
	    	}
	    	else this.gender.setText("Hombre");
    	}
    	this.gender.setText(this.gender.getText() + " - " + Utils.getAge(getData("birth_date")) + " años");
    	
    	setProfilePicture();
    }
    
    
    
    /**
     * Missing keys come back as the literal text "null" rather than Java null, so callers compare
     * against "null"; every read is logged with its value.
     */
    public String getData(String varName) {
    	String varData;
    	   	
	    varData = SP.getString(varName, "null");
        Log.i("APP", "APP - Getting value for variable " + varName + ". Value is: " + varData);   
    	
    	return varData;
    }
    
    /**
     * Writes both paths in one synchronous commit; DeletePicture passes "null" for both so later
     * reads look like missing keys.
     */
    public void saveProfilePicture(String path, String smallPath) {
    	SharedPreferences.Editor editor = SP.edit();
	    editor.putString("profile_picture_path", path);
	    editor.putString("small_profile_picture_path", smallPath);
	    editor.commit();
    }
    
    public void onClickChangeImage(View view) {
    	changeImage();
    }
    
    public void onClickPicture(View view) {
    	changeImage();
    }
    
    /**
     * Focuses the status field and asks the window to keep the soft keyboard shown.
     */
    public void onClickProfileEditStatus(View view) {
    	status.requestFocus();
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Brings the existing TabsActivity to the front instead of finishing; returning true
        // consumes the key so the default back handling does not run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	Intent mainIntent = new Intent(this, TabsActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void changeImage() {    
    	// Start PhotoPicker
    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // The chosen image's URI comes back in onActivityResult under SELECT_PHOTO.
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);  
    }
    
    public void onClickDeleteImage(View view) {
    	// The argument is ignored; doInBackground reads only the stored uid.
    	new DeletePicture().execute("");
    }
    
    public void onClickProfileClose(View view) {
    	// A status longer than 63 characters is refused locally with a toast. Otherwise it is sent
    	// with empty gender and color, so on success only the status is persisted.
    	if (status.getText().length() > 63) {
    		Toast.makeText(this, "Tu estado es muy largo, debe ser menor a 65 caracteres", Toast.LENGTH_SHORT).show();
    	}
    	else {;
    		String gender = "";
			String color = "";
    		new SaveStatus().execute(status.getText().toString(), gender, color);
    	}
    }
    
    /**
     * Commits one string preference synchronously; SaveStatus calls it from its background thread.
     */
    public void persistData(String varName, String varValue) {
    	Log.i("APP", "APP: Persisting data. " + varName + " = " + varValue);

        SharedPreferences.Editor editor = SP.edit();
        editor.putString(varName, varValue);
        editor.commit();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	   super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	   
	   Log.i("APP", "APP: requestCode: " + requestCode);
	   
	   // A non-OK result, such as a cancel, is ignored at both stages. At the picker stage the
	   // returned URI goes to CropActivity as the string extra "imageUri". At the crop stage the
	   // code reads cropped_small.png from the app_path directory.
	   switch(requestCode) { 
	    case SELECT_PHOTO:
	        if (resultCode == RESULT_OK){
	        	Intent cropIntent = new Intent(getApplicationContext(), CropActivity.class);
	        	Log.i("APP", "APP: imageReturnedIntent imageUriStr: " + imageReturnedIntent.getData());
	        	cropIntent.putExtra("imageUri", imageReturnedIntent.getData().toString());
	            startActivityForResult(cropIntent, PHOTO_CROP_RETURNED);
	        }
	        break;
	    case PHOTO_CROP_RETURNED:
	        if (resultCode == RESULT_OK){
	        	String path = "";
	        	
	        	imageFullPath = getData("app_path") + "/cropped_small.png";
	        	imageSmallFullPath = getData("app_path") + "/cropped_small.png";
	        	path = imageFullPath;
	        	
	        	File imgFile = new  File(path);
			
				// When the file exists, its paths are saved and the decoded bitmap is shown;
				// otherwise the path is only logged.
				if(imgFile.exists()){
				    saveProfilePicture(path, imageSmallFullPath);

				    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

				    profilePicture.setImageBitmap(myBitmap);

				}
				else {
					Log.i("APP", "APP: opening file: " + path);
				}
	        	
	        	// Starts whether or not the cropped file was found.
	        	startPictureUpdateService();
	        }
	        break;
	   }
	}
    
    /**
     * Passes the local user id, server uid and both image paths as extras; meUser must be non-null
     * here because getId is called on it.
     */
    public void startPictureUpdateService() {
		Log.i("APP", "APP: calling startPictureUpdateService...");
		
		Intent mServiceIntent = new Intent(this, UpdatePictureService.class);
		mServiceIntent.putExtra("localUserId", meUser.getId());
		mServiceIntent.putExtra("uid", Utils.getData(SP, "uid"));
		mServiceIntent.putExtra("imageFullPath", imageFullPath);
		mServiceIntent.putExtra("imageSmallFullPath", imageSmallFullPath);
		startService(mServiceIntent);
    }
    
    /**
     * Streams the file at imgPath to the upload_picture endpoint along with the stored uid. It
     * returns false when the file cannot be opened, and otherwise returns Send_Now's result.
     */
    public boolean UploadFile(String imgPath) {
		  boolean sent = false;
		  try {
		   FileInputStream fstrm = new FileInputStream(imgPath);
		   HttpFileUpload_2 hfu = new HttpFileUpload_2(MainActivity.server + "users/upload_picture", "my file title", "my file description", getData("uid"));
		   sent = hfu.Send_Now(fstrm);
		  }
		  catch (FileNotFoundException e) {
		  }
		  return sent;
	}
    
    /**
     * A stored path is parsed as a URI and shown. Otherwise the placeholder depends on gender: "F"
     * gives female, any other stored value gives male, and a missing gender gives the generic
     * image.
     */
    public void setProfilePicture() {
	    if(!getData("profile_picture_path").equals("null")) {
    		profilePicture.setImageURI(Uri.parse(getData("profile_picture_path")));
    	}
    	else {
    		Log.i("info", "APP: GET profile_picture_path is null ");
    		String gender = getData("gender");
    		Log.i("info", "APP: gender is "+gender);
    		if (gender.equals("null") != true) {
    			if (gender.equals("F") == true) {
    				profilePicture.setImageResource(R.drawable.ic_no_picture_female_ed);
    			}
    			else profilePicture.setImageResource(R.drawable.ic_no_picture_male_ed);
    		}
    		else profilePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);  		
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        
        // The action-bar Up arrow behaves like the back key.
        if (id == android.R.id.home) {
        	Intent mainIntent = new Intent(this, TabsActivity.class);
	        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(mainIntent);
	        return true;
        }

        return super.onOptionsItemSelected(item);
        
    }
    
    /**
     * Uploads the file at args[0] behind a progress dialog. On success it repeats the crop-result
     * steps, saving the paths and showing the bitmap from imageFullPath. Any exception is logged
     * with its stack trace and reported as a failed send.
     */
    class StartUpload extends AsyncTask<String, Void, Boolean> {
        private Exception exception;
        private ProgressDialog dialog;
        
        public StartUpload() {
        	dialog = new ProgressDialog(ProfileActivity.this);
        }
        
        @Override
        protected void onPreExecute() {
             this.dialog.setMessage("Guardando imagen...");
             this.dialog.show();
        }

        protected Boolean doInBackground(String... args) {
        	boolean sent;
        	
            try {
        			Log.i("APP", "APP: uploading file");
				 	sent = UploadFile(args[0]);
            } catch (Exception e) {
                Log.i("doInBackground", "EXCEPTION");
                this.exception = e;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e("ERROR", sw.toString());
                sent = false;
            }

            return sent;
        }
        
        @Override
        protected void onPostExecute(Boolean args) {
        	if(dialog.isShowing()){
	            dialog.dismiss();
	        }
        	
        	if (args == false) {
        		Toast.makeText(ProfileActivity.this, "No se pudo enviar la imagen al servidor", Toast.LENGTH_SHORT).show();
        	}
        	else {
        		String path = imageFullPath;
	        	
	        	File imgFile = new  File(path);
			
				if(imgFile.exists()){
				    saveProfilePicture(path, imageSmallFullPath);

				    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

				    profilePicture.setImageBitmap(myBitmap);

				}
				else {
					Log.i("APP", "APP: opening file: " + path);
				}
        	}
        }
    }
    
    /**
     * Posts the stored uid to the delete_picture endpoint. Only an "OK" reply clears both stored
     * paths and resets the image; an exception leaves the result empty, so nothing changes and no
     * message is shown.
     */
    class DeletePicture extends AsyncTask<String, Void, String> {
        private Exception exception;
        private ProgressDialog dialog;
        
        public DeletePicture() {
        	dialog = new ProgressDialog(ProfileActivity.this);
        }
        
        @Override
        protected void onPreExecute() {
             this.dialog.setMessage("Espera un momento");
             this.dialog.show();
        }

        protected String doInBackground(String... args) {
        	String result = "";
        	
            try {
            	result = Utils.postData(MainActivity.server + "users/delete_picture", "uid=" + getData("uid"));

            } catch (Exception e) {
                Log.i("doInBackground", "EXCEPTION");
                this.exception = e;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                Log.e("ERROR", sw.toString());
            }

            return result;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            
            Log.i("onPostExecute", result);
            
            String response = result;
            
            if (response.equals("OK") == true) {
            	saveProfilePicture("null", "null");
            	// Once the paths are "null", setProfilePicture shows a gender placeholder, and
            	// setGenderPicture then applies the male or female one again for "M" or "F".
            	setProfilePicture();
            	setGenderPicture();
	        }
        }
    }  
    
    /**
     * Posts status, gender, color and uid, all as args in that order; the status is URL-encoded
     * into the body.
     */
    private class SaveStatus extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(ProfileActivity.this);
        
        @Override
        protected void onPreExecute() {
             this.dialog.setMessage("Guardando perfil...");
             this.dialog.show();
        }

        protected String doInBackground(String... args) {
        	String result = "";
        	
            try {
	                String status = args[0];
	                String gender = args[1];
	                String color = args[2];
	                
	                // For example, status "hola mundo", empty gender and color, and uid "42" give
	                // the body "gender=&color=&status=hola%20mundo&uid=42".
	                result = Utils.postData(MainActivity.server + "users/set_status", "gender=" + gender + "&color=" + color + "&status=" + Uri.encode(status) + "&uid=" + getData("uid"));
	                
	                // Preferences change only after the server confirms with "OK", and this
	                // happens on the background thread before onPostExecute runs.
	                if (result.equals("OK")) {
	                	// Update data stored in preferences
	                	persistData("status", status);
	                	if (gender != "") persistData("gender", gender);
	                	if (color != "") persistData("color", color);
	                }
            }
            catch (Exception e) {
            	// Any failure leaves result as "", which onPostExecute turns into the error toast.
            	try {
					Log.e("tag", "error", e);
					result = "";
				} catch (Exception e1) {
					Log.e("tag", "error", e1);
					result = "";
				}
	        }

            return result;
        }
        
        @Override
        protected void onPostExecute(String response) {
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            
            // A network failure (empty result) and "INVALID DATA" keep the user here with a
            // message; other replies do nothing.
            if (response.equals("") == true) {
            	Toast.makeText(ProfileActivity.this, "Error al enviar datos", Toast.LENGTH_SHORT).show();
	        }
	        else if (response.equals("OK") == true) {	      
	        	// On success, returns to TabsActivity and finishes this activity so it is not left
	        	// on the back stack.
	        	Intent tabsActivity = new Intent(ProfileActivity.this, TabsActivity.class);
	            tabsActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(tabsActivity);
	            finish();
	        }
	        else if (response.equals("INVALID DATA") == true) {
	        	Toast.makeText(ProfileActivity.this, "Datos invalidos", Toast.LENGTH_SHORT).show();	
	        }
        }
    }
}
