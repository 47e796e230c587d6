/*
 * Runs a paged user search and shows each result's profile on demand. onCreate reads an age range
 * and a gender choice from the launching intent, then starts SearchUsers. SearchUsers posts the
 * filters and the current page number to the server and parses the XML reply into OnlineUser
 * entries, which it appends to the list backing the adapter. The first page that adds anyone binds
 * the adapter. After that, onScroll requests further pages when the last row is reached, guarded
 * by the isLoading, firstCall and lastSearchWasSuccessful flags. onItemClick records a profile
 * visit and opens a dialog whose picture comes from a local file or from a background download.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as its own scroll listener (registered in onCreate), so paging is driven from onScroll
 * below.
 */
public class SearchResultsActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Default shared preferences; supplies uid, username and the thumbnail folder for requests and
	 * file paths.
	 */
	SharedPreferences SP;
	CustomAdapterSearchUser adapter;
	ListView usersList;
	/**
	 * Backing list handed to the adapter; rows are only ever appended, and onItemClick indexes it
	 * directly by list position.
	 */
	ArrayList<OnlineUser> CustomListViewValuesArr = new ArrayList<OnlineUser>();
	/**
	 * True only while a scroll-triggered page is in flight; it stops repeated onScroll callbacks
	 * from starting overlapping requests. The initial request never sets it.
	 */
	public boolean isLoading = false;
	/**
	 * Stays true until a page adds at least one user; while true, onScroll never pages and
	 * onPostExecute still has to bind the adapter.
	 */
	public boolean firstCall = true;
	/**
	 * Set false after any parsed page adds nobody and never set back to true here, so paging stops
	 * for good after the first empty page.
	 */
	public boolean lastSearchWasSuccessful = true;
	public Typeface robotoCondensedBold;
	public Typeface robotoCondensedLight;
	public Typeface robotoCondensedRegular;
	public Typeface robotoLight;
	public Typeface robotoBlack;
	/**
	 * Both this and selectedProfilePicture are reassigned for every dialog opened, so the download
	 * task updates whichever dialog was opened most recently.
	 */
	public ProgressBar profilePictureDownloadProgress;
	public ImageView selectedProfilePicture;
	/**
	 * Local picture path of the last selected user; the picture click listener reads this field
	 * when clicked, not when attached.
	 */
	public String userThumbPath = null;
	public TextView subtitle;
	/**
	 * Footer row with a loading indicator, attached in bindAdapter and shown only while a later
	 * page is being fetched.
	 */
	public View ftView;

	// parameters
	public Integer currentPage = 0;
	/**
	 * Number of users added by the first page; onScroll requires the list count to be at least
	 * this before paging.
	 */
	public Integer initItemCount = 0;
	/**
	 * Running sum of users added across all pages (the searcher excluded), shown in the subtitle.
	 */
	public Integer totalResults = 0;

	public String ageFrom;
	public String ageTo;
	/**
	 * Holds a radio button resource id, not a code; it is mapped to genderStr in onCreate.
	 */
	public Integer gender;
	public String genderStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reports the screen view to the analytics tracker before the activity is set up.
		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "Resultados de búsqueda");
		easyTracker.send(MapBuilder.createAppView().build());
		super.onCreate(savedInstanceState);
		
		// Inflated with no parent so it can be added later as a list footer in bindAdapter.
		ftView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_footer, null);
		
		setContentView(R.layout.activity_search_results);
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		usersList = (ListView) findViewById(R.id.search_results_users);
		// The loading indicator is shown while the list has no items.
		usersList.setEmptyView(findViewById(R.id.search_results_loading));
		
		subtitle = (TextView) findViewById(R.id.search_results_label1);
		
		SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// get parameters from intent
		ageFrom = getIntent().getStringExtra("ageFrom");
		ageTo = getIntent().getStringExtra("ageTo");
		// A missing extra yields 0, which matches neither radio id below.
		gender = getIntent().getIntExtra("gender", 0);
		
		// Example: the male radio id gives "MALE", the female id gives "FEMALE", and 0 or any
		// other id gives "BOTH".
		if(gender == R.id.search_gender_radio_male){
			genderStr = "MALE";
		}else if(gender == R.id.search_gender_radio_female){
			genderStr = "FEMALE";
		}else{
			genderStr = "BOTH";
		}
		
		// Typefaces must exist before the labels below and any profile dialog use them.
		setFonts();
		((TextView) findViewById(R.id.search_results_label1)).setTypeface(robotoLight);
		((TextView) findViewById(R.id.search_results_empty)).setTypeface(robotoLight);
		
		usersList.setOnScrollListener(this);
		
		// first call, dont bind the adapter
		SearchUsers mTask1 = new SearchUsers();
		// firstCall is still true, so onScroll cannot start a second request while this one runs.
		mTask1.execute();
	}
	
	private void setFonts()
	{
		robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		robotoCondensedLight = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Light.ttf");
		robotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		robotoBlack = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
	}
	
	/**
	 * Called once, from SearchUsers.onPostExecute on the first page that adds users. The footer is
	 * added before setAdapter, which older Android versions require, and is hidden straight away.
	 */
	public void bindAdapter()
    {
		Resources res =getResources();
		
		adapter=new CustomAdapterSearchUser(this, CustomListViewValuesArr,res, this, SP);
		 
		usersList.addFooterView(ftView);
		ftView.setVisibility(View.GONE);
		usersList.setAdapter( adapter );
    }
	
	public String getData(String varName)
	{
		// An absent key yields the text "null", not a Java null, so request parameters then carry
		// that text.
		String varData = SP.getString(varName, "null");

		return varData;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		Log.i("APP", "APP: listview. lw.getLastVisiblePosition() = " + lw.getLastVisiblePosition() + ". totalItemCount = " + totalItemCount + ". lw.getCount() = " + lw.getCount() + ". initItemCount = " + initItemCount + ". isLoading = "+isLoading + ". visibleItemCount = " + visibleItemCount + ". totalItemCount = " + totalItemCount);

		// load the next page once the last item is visible
		if(lw.getLastVisiblePosition() == totalItemCount -1 && lw.getCount() > initItemCount - 1 && isLoading == false && firstCall == false && totalItemCount > visibleItemCount){
			if(this.lastSearchWasSuccessful)
			{
				// Set before execute so scroll events that arrive during the request do not
				// trigger duplicates.
				isLoading = true;
				SearchUsers mTask1 = new SearchUsers();
				mTask1.execute();
			}
		}
	}
	
	/**
	 * Background POST that records the profile view; its outcome is not reported back.
	 */
	public void visitProfile(int serverUserId)
	{
		VisitProfileThead mTask1 = new VisitProfileThead();
		mTask1.execute(serverUserId);
	}
	
	/**
	 * mPosition must be a valid index into CustomListViewValuesArr; the visit is logged before the
	 * dialog is built.
	 */
	public void onItemClick(int mPosition){
		
		final OnlineUser mUser = CustomListViewValuesArr.get(mPosition);
		
		visitProfile(mUser.getId());
		
		Log.i("APP", "APP db test. selected user id is: " + mUser.getId());
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.profile_dialog);
		TextView userName = (TextView) dialog.findViewById(R.id.profile_dialog_username);
		TextView status = (TextView) dialog.findViewById(R.id.profile_dialog_status);
		TextView gender = (TextView) dialog.findViewById(R.id.profile_dialog_gender);
		// Kept in fields so the download task can reach the progress bar and image after this
		// method has returned.
		profilePictureDownloadProgress = (ProgressBar) dialog.findViewById(R.id.profile_dialog_picture_loading);
		profilePictureDownloadProgress.setVisibility(View.GONE);
		dialog.findViewById(R.id.profile_report_user).setVisibility(View.GONE);
		userName.setTypeface(robotoCondensedBold);
		status.setTypeface(robotoLight);
		gender.setTypeface(robotoLight);
		selectedProfilePicture = (ImageView) dialog.findViewById(R.id.profile_dialog_image);
		Button pmButton = (Button) dialog.findViewById(R.id.profile_private_message);
		userName.setText(mUser.getUserName());
		status.setText(mUser.getStatus());
		// Only "F" and "M" fill the gender line; any other value leaves the layout's default text.
		if(mUser.getGender().equals("F")){
			gender.setText("Mujer - " + mUser.getAge() + " años");
		}else if(mUser.getGender().equals("M")){
			gender.setText("Hombre - " + mUser.getAge() + " años");
		}
		
		// Set before the picture branch, but the click-to-enlarge listener is attached only once a
		// picture is actually shown.
		userThumbPath = Utils.getChatUserThumbLocalPath(SP, mUser.getId(), true);
    	
		// An original picture path containing "no_picture" means the user has no upload, so a
		// placeholder drawable is used instead.
		if(!mUser.getPictureOriginal().contains("no_picture")){
			// A cached file is decoded at 300x300; if memory runs out, the neutral placeholder is
			// shown instead, but the click listener is still attached.
			if(Utils.existsLocalThumbForChatUser(SP, mUser.getId(), true)){
				// File has been downloaded in the past, it will be used
            	String localUserThumb = Utils.getChatUserThumbLocalPath(SP, mUser.getId(), true);
            	Log.i("APP", "APP: THUMB local: " + localUserThumb);
            	Bitmap bmp;
            	try{
            		bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 300, 300);
            	}catch(OutOfMemoryError e){
            		bmp = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_no_picture_no_gender_ed, 300, 300);
            	}
		    	selectedProfilePicture.setImageBitmap(bmp);
		    	hookProfilePictureClick();
			}else{
				Log.i("APP", "APP: there is no THUMB local, will download it now. ");
				// downloads the thumb
				downloadOriginalPictureForProfile(mUser.getPictureOriginal().replace(MainActivity.server, ""), mUser.getId());
			}
		}else{
			// A null gender gives the neutral image; "M" gives the male image; any other value,
			// including "F" and "", gives the female image.
			if(mUser.getGender() != null){
				if(mUser.getGender().equals("M")){
					selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_male_ed);
				}else{
					selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_female_ed);
				}
			}else{
				selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
			}
			
		}
		
		pmButton.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	        	// Opens a private chat with the selected user; the extra marks the launch as
	        	// coming from a notification.
	        	Intent onlineUsersIntent = new Intent(getApplicationContext(), PrivateActivity.class);
				onlineUsersIntent.putExtra("peerUser", mUser);
				onlineUsersIntent.putExtra("fromNotification", true);
				startActivity(onlineUsersIntent);
	        }
	    });
		
		dialog.show();
		
		RelativeLayout myRelativeLayout = (RelativeLayout) dialog.findViewById(R.id.profile_dialog_container);
	}
	
	/**
	 * Attaches the click only when both the image view and a path exist; ImageActivity receives
	 * the path held when the click happens.
	 */
	private void hookProfilePictureClick()
	{
		if(selectedProfilePicture != null && userThumbPath != null )
		{
			selectedProfilePicture.setOnClickListener(new View.OnClickListener()
			{
	            @Override
	            public void onClick(View v)
	            {
	            	Intent mIntent = new Intent(getApplicationContext(), ImageActivity.class);
		    		mIntent.putExtra("imagePath", userThumbPath);
		    		startActivityForResult(mIntent, 0);
	            }
	        });
		}
	}
	
	/**
	 * Downloads a user's picture to the local thumbnail folder and, on success, shows it in the
	 * open dialog. A modal progress dialog and the dialog's inline bar both cover the wait.
	 */
	private void downloadOriginalPictureForProfile(String url, final int serverUserId)
	{
		final SharedPreferences finalPreferences = SP;
		
		// Carries inputs and the outcome between doInBackground and onPostExecute; result is "1"
		// on success and null on any failure.
		class DownloadResultDataType {
		    public String result;
		    SharedPreferences SP;
		    int userId;
		    String thumbUrl;
		    String targetPath;
		}
		DownloadResultDataType vars = new DownloadResultDataType();	
		
		vars.result = null;
		vars.SP = SP;
		vars.userId = serverUserId;
		vars.thumbUrl = url;
		// Example: a user id of 42 gives <thumbs folder>/42.jpg; without that preference the
		// folder part is the text "null".
		vars.targetPath = getData("chat_original_thumbs_path") + "/" + serverUserId + ".jpg";
		
		class StartUserThumbDownload extends AsyncTask<DownloadResultDataType, DownloadResultDataType, DownloadResultDataType>{
			/**
			 * Created when the task object is built on the UI thread, so it can be shown in
			 * onPreExecute.
			 */
			private ProgressDialog dialog2 = new ProgressDialog(SearchResultsActivity.this);

			@Override
			protected void onPreExecute() {
				dialog2.setMessage("Descargando imagen...");
				dialog2.show();
				Log.i("APP", "APP: online users activity. Show message ");
				
				profilePictureDownloadProgress.setVisibility(View.VISIBLE);
			}

			@Override
			protected DownloadResultDataType doInBackground(DownloadResultDataType... vars) {

				DownloadResultDataType results = vars[0];
				
		    	try {
	    			String postParams = "uid=" + getData("uid") + "&path=" + results.thumbUrl;

			    	Log.i("APP", "APP: THUMB DOWNLOAD. postParams: " + postParams);
			    	
			    	InputStream is = null;
		            OutputStream os = null;
		            HttpURLConnection connection = null;
		            try{
		            	
		            	URL url = new URL(MainActivity.server + "users/download_thumb_image");
				        connection = (HttpURLConnection) url.openConnection();
				        connection.setRequestMethod("POST");
			        	connection.setRequestProperty("User-Agent", MainActivity.userAgent);
				        // A connect or read timeout of five seconds throws, and the catch below
				        // turns this into a null result.
				        connection.setConnectTimeout(5000);
		            	connection.setReadTimeout(5000);
		            	connection.setDoOutput(true); 
			        	
		            	// The body is written before connect(); getOutputStream already opens the
		            	// connection, so the later connect() has no further effect.
		            	OutputStream requestStream = connection.getOutputStream();
		            	requestStream.write(postParams.getBytes());
		            	requestStream.flush();
		            	requestStream.close();
		
				        connection.connect();
			        	int serverResponseCode = connection.getResponseCode();
			        	
						// Any non-200 status fails the download; the finally block still closes
						// and disconnects.
						if (serverResponseCode != HttpURLConnection.HTTP_OK) {
							Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP " + serverResponseCode + " "
									+ connection.getResponseMessage());
							results.result = null;
							return results;
						}

						int fileLength = connection.getContentLength();
						
						// download the file
		                is = connection.getInputStream();
		                String filePath = results.targetPath;
		                Log.i("APP", "APP: THUMB DOWNLOAD filePath: " + filePath);
		                // Any existing file at the target path is overwritten.
		                os = new FileOutputStream(filePath);
		                byte data[] = new byte[4096];
		                long total = 0;
		                int count;
		                while ((count = is.read(data)) != -1) {
		                    // stop if the task was cancelled
		                    if (isCancelled()) {
		                        is.close();
		                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute,
		                        // so this null never reaches the result handling.
		                        return null;
		                    }
		                    total += count;
		                    os.write(data, 0, count);
		                }
		                
		                // verify the file is an image
				    	if(Utils.isImage(new File(filePath))){
				    		Log.i("APP", "APP: THUMB DOWNLOAD is an image");
				    		try{
				    			// The decoded bitmaps are discarded; decoding only checks that the
				    			// file is readable, falling back to a 300x300 sampled decode and
				    			// failing only if that also runs out of memory.
				    			Bitmap bMap = BitmapFactory.decodeFile(filePath);
				    			Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly");
				    		}catch(OutOfMemoryError e){
				    			try{
					    			Bitmap bMap = Utils.decodeSampledBitmapFromPath(filePath, 300, 300);
					    			Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible");
				    			}catch(OutOfMemoryError e2){
					    			results.result = null;
					    			return results;
				    			}
				    		}
				    		// Marks success for onPostExecute.
				    		results.result = "1";
				    	}else{
				    		Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
				    		results.result = null;
				    		return results;
				    	}
		            }catch (final Exception e) {
			    		Log.i("APP", "APP: MEDIA DOWNLOAD Exception: " + e.toString());
			    		results.result = null;
			    		return results;
			    	}finally {
		                try {
		                    if (os != null) {
		                        os.close();
		                    }
		                    if (is != null) {
		                        is.close();
		                    }
		                } catch (IOException ignored) {
		                }
		
		                if (connection != null) {
		                    connection.disconnect();
		                }
		            }
		            
		            // Everything is alright
			    	Log.i("APP", "APP: THUMB DOWNLOAD OK");

				} catch (Exception e) {
					Log.i("APP", "APP: THUMB DOWNLOAD Excection.: " + e.toString());
		            
					Log.i("doInBackground", "EXCEPTION");
	            	StringWriter sw = new StringWriter();
	            	PrintWriter pw = new PrintWriter(sw);
	            	e.printStackTrace(pw);
	            	Log.e("ERROR", sw.toString());
	            	results.result = null;
				}
		    	
		    	return results;
			}

			/**
			 * Runs on the UI thread; it hides both progress indicators whatever the outcome and
			 * updates the picture only on success.
			 */
			@Override
			protected void onPostExecute(DownloadResultDataType results) {
				profilePictureDownloadProgress.setVisibility(View.GONE);
				if (dialog2.isShowing()) {
					Log.i("APP", "APP: online users activity. Hiding message ");
					dialog2.dismiss();
				}else{
					Log.i("APP", "APP: online users activity. message is not showing ");
				}
				
				// Displays the bitmap in the profile dialog
				if (results.result != null) {
					// Reads the picture back through the shared path helper and the captured user
					// id, then decodes it like a cached file, with the same placeholder fallback.
					String localPath = Utils.getChatUserThumbLocalPath(SP, serverUserId, true);
					Bitmap bmp;
                	try{
                		bmp = Utils.decodeSampledBitmapFromPath(localPath, 300, 300);
                	}catch(OutOfMemoryError e){
                		bmp = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_no_picture_no_gender_ed, 300, 300);
                	}
                	selectedProfilePicture.setImageBitmap(bmp);
			    	hookProfilePictureClick();
					
				}
			}
	    }
		
		// A new task per call, since an AsyncTask instance can only be executed once.
		StartUserThumbDownload mTask1 = new StartUserThumbDownload();
		mTask1.execute(vars);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Consumed without any action.
            case R.id.action_settings:
                return true;
            // The action bar's Up button behaves like Back.
            case android.R.id.home:
            	onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Posts the visited user id with the caller's uid; every exception is swallowed and nothing is
	 * returned.
	 */
	private class VisitProfileThead extends AsyncTask<Integer, Void, Void> {
	    @Override
	    protected Void doInBackground(Integer... vars) {
	        try {
	        	
	        	String postParams = "visited_id=" + vars[0] + "&uid=" + getData("uid");
	        	Utils.postData(MainActivity.server + "users/view_profile", postParams);
	        } catch (Exception e) {
	        }
	        return null;
	    }
	}
	
	/**
	 * Fetches one page for the current filters and appends its users; it is started with no
	 * arguments, and vars is unused.
	 */
	private class SearchUsers extends AsyncTask<Integer, Void, String> {
	    @Override
	    protected void onPreExecute(){
	    	// The footer appears only for later pages; on the first page the list's empty view
	    	// already shows a loader.
	    	if(currentPage > 0){
	    		ftView.setVisibility(View.VISIBLE);
	    	}
	    }
	    @Override
	    protected String doInBackground(Integer... vars) {
	        try {
	        	
	        	// Filters and currentPage are read when the task runs, so currentPage is the page
	        	// about to be fetched.
	        	String postParams = "ageFrom=" + ageFrom + "&ageTo=" + ageTo + "&gender=" + genderStr + "&currentPage=" + currentPage + "&uid=" + getData("uid");
                
                return Utils.postData(MainActivity.server + "users/search", postParams);
                
	        } catch (Exception e) {
	        	try{
		            Log.e("tag", "error", e);
		            // Returns "" rather than null so onPostExecute's string checks have a value to
		            // work on.
		            return "";
	        	}catch (Exception e2) {
		            Log.e("tag", "error", e2);
		            return "";
	        	}
	        }
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	if(isLoading){
	    		// Cleared whatever the outcome, so scrolling can trigger the next attempt.
	    		isLoading = false;
	    		ftView.setVisibility(View.GONE);
	    	}
	    	
	    	// A literal "ERROR" body leaves currentPage and lastSearchWasSuccessful unchanged, so
	    	// a later scroll asks for the same page again.
	    	if(result.equals("ERROR")){
	    		// Hide the loading indicator and show the error message.
	    		ProgressBar pb = (ProgressBar) findViewById(R.id.search_results_loading);
	    		pb.setVisibility(View.GONE);
	    		
	    		subtitle.setText("");
	    		findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
		    	((TextView) findViewById(R.id.search_results_empty)).setText(getString(R.string.search_results_data_error));
		    	
		    	Toast.makeText(SearchResultsActivity.this,"Ocurrió un error de transmisión de datos (1000)", Toast.LENGTH_SHORT).show();
	    	}else{
		    	XMLParser parser = new XMLParser();
		        Document doc = parser.getDomElement(result); // getting DOM element
		
		        // if the file is empty, doc will be null
		        if(doc == null)
		        {
		        	// Hide the loading indicator and show the error message.
		    		ProgressBar pb = (ProgressBar) findViewById(R.id.search_results_loading);
		    		pb.setVisibility(View.GONE);
		    		
		    		subtitle.setText("");
		    		findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
			    	((TextView) findViewById(R.id.search_results_empty)).setText(getString(R.string.search_results_data_error));
			    	
					// Code 1001 marks an unparsable reply, as opposed to 1000 for a
					// server-reported error.
					Toast.makeText(SearchResultsActivity.this,"Ocurrió un error de transmisión de datos (1001)", Toast.LENGTH_SHORT).show();
		        }
		        else // the file is not empty. It has data, let's parse it
		        {
		        	// The page counter advances on every parsed response, empty pages included, so
		        	// a failed page is asked for again; the first request sends page 0.
		        	currentPage++;
			        // Each online_user element becomes at most one list row.
			        NodeList nl = doc.getElementsByTagName("online_user");
			        // looping through all online_user nodes
			        
			        int i;
			        Integer id;
					String username;
					String status;
					String pictureThumb;
					String pictureOriginal;
					String gender;
					String color;
					String birthDate;
					
			        Integer addedUsers = 0;
			        for (i = 0; i < nl.getLength(); i++) {
			            Element e = (Element) nl.item(i);
			
			            // Each child value is read by tag name through the parser; id must be
			            // numeric text.
			            id = Integer.parseInt(parser.getValue(e, "id").toString());
			            username = parser.getValue(e, "username").toString();
			            status = parser.getValue(e, "status").toString();
			            pictureThumb = parser.getValue(e, "picture_real_thumb").toString();
			            pictureOriginal = parser.getValue(e, "picture_original").toString();
			            gender = parser.getValue(e, "gender").toString();
			            color = parser.getValue(e, "color").toString();
			            birthDate = parser.getValue(e, "birth_date").toString();
			            
			            if(gender.equals("")){
			            	Log.i("APP", "APP: gender VACIO: " + gender);
			            }
			            
			            // The searcher's own account is skipped and is not counted in addedUsers.
			            if(!username.equals(Utils.getData(SP, "username")))
			            {
				            OnlineUser sched = new OnlineUser();
				            sched.setId(id);
				            sched.setUserName(username);
				            sched.setStatus(status);
				            // Picture paths arrive server-relative and are stored with the server
				            // prefix; onItemClick later tests the original path for "no_picture"
				            // and strips the prefix again.
				            sched.setPictureThumb(MainActivity.server + pictureThumb);
				            Log.i("APP", "APP: pictureThumb: " + MainActivity.server + pictureThumb);
				            Log.i("APP", "APP: pictureOriginal: " + MainActivity.server + pictureOriginal);
				            sched.setPictureOriginal(MainActivity.server + pictureOriginal);
				            sched.setGender(gender);
				            sched.setColor(color);
				            sched.setShowPicture(false);
				            
				            // Age is set only when a birth date is present; otherwise the entry
				            // keeps its default age.
				            if(!birthDate.equals("")){
				            	Log.i("APP", "APP: birth_date: " + birthDate);
				            	sched.setAge(Utils.getAge(birthDate));
				            	Log.i("APP", "APP: birth_date: " + birthDate + " " + Utils.getAge(birthDate) + " from variable: " + sched.getAge());
				            }
				            
				            // Add results to CustomListViewValuesArr
				            
				            CustomListViewValuesArr.add(sched);
				            
				            addedUsers++;
			            }
			
			        }
			        
			        // Example: a first page with 12 nodes including the searcher adds 11 users, so
			        // totalResults becomes 11, the adapter is bound and initItemCount is 11; a
			        // second page adding 5 raises the total to 16.
			        if(addedUsers > 0){
			        	totalResults += addedUsers;
				    	if(firstCall){
				    		bindAdapter();
				    		firstCall = false;
				    		initItemCount = addedUsers;
				    	}
			    		findViewById(R.id.search_results_empty).setVisibility(View.GONE);
				    	// The adapter shares the appended list, so it only needs notifying for the
				    	// new rows to appear.
				    	adapter.notifyDataSetChanged();
				    	subtitle.setText(totalResults + " usuario(s) encontrado(s)");
			        }else{
			        	// A page with no other users, including one holding only the searcher,
			        	// ends paging; the first page then shows the no-results text, while later
			        	// pages show a toast.
			        	lastSearchWasSuccessful = false;
			            if(firstCall){
			        		// Hide the loading indicator and show the empty message.
				    		ProgressBar pb = (ProgressBar) findViewById(R.id.search_results_loading);
				    		pb.setVisibility(View.GONE);
				    		
				    		subtitle.setText("");
				    		findViewById(R.id.search_results_empty).setVisibility(View.VISIBLE);
					    	((TextView) findViewById(R.id.search_results_empty)).setText(getString(R.string.search_results_no_results));
			            }else{
			            	Toast.makeText(SearchResultsActivity.this,"No hay más perfiles", Toast.LENGTH_SHORT).show();
			            }
			        }
		        }
	    	}
	    }
	}
}
