package com.talralor.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for user search results; each row shows name, status, age, gender icon and a
 * thumbnail taken from memory cache, local file or a background download.
 */
public class CustomAdapterSearchUser extends BaseAdapter {

	private Activity activity;
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	OnlineUser tempValues = null;
	int i = 0;
	public SearchResultsActivity parent;
	SharedPreferences SP;

	int cachedItems = 0;
	int cacheDistance = 2;
	long cacheSize = 0;

	public HashMap<Integer, String> cachePosToKey = new HashMap<Integer, String>();
	public final LruCache<String, Bitmap> cache;

	/*************
	 * CustomAdapter Constructor
	 *****************/
	public CustomAdapterSearchUser(Activity a, ArrayList d, Resources resLocal,
			SearchResultsActivity parent, SharedPreferences SP) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;
		this.parent = parent;
		this.SP = SP;

		/***********  Layout inflator to call external xml layout () ***********/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Maximum memory available to the app, in kilobytes.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        cache = new LruCache<String, Bitmap>(cacheSize)
        {
            // Counts the kilobytes of the whole bitmap, the unit of the budget computed above.
            protected int sizeOf(String key, Bitmap bitmap)
            {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

	}

	/******** for finding out how many items should this list have */
	public int getCount() {

		/******* If number of rows is 0, no row is added, so no recycled
		 * row shows a previous user *********/
		if (data.size() <= 0)
			return 0;
		return data.size();
	}

	/**
	 * Returns the position itself, not the OnlineUser, so callers must look the item up in their
	 * own list.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list passed to the constructor is the one changed here, so the caller's list grows too.
	 */
	public void addListItemToAdapter(List<OnlineUser> list) {
		// add the items to the list
		data.addAll(list);
		// and tell the adapter that it's dataset has changed
		notifyDataSetChanged();
	}	

	/**
	 * Returns a view to the ListView for populating the data
	 * 
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			/*
			 * The view holder pattern avoids calling findViewById() on each row,
			 * which is expensive when scrolling through long lists
			 */
			holder = new ViewHolder();

			// Inflating with a null root drops the layout params of the row's root element.
			convertView = inflater.inflate(R.layout.search_user_item, null);

			/* Now we can fill the layout with the right values */
			holder.picture = (ImageView) convertView.findViewById(R.id.search_user_image);
			holder.gender = (ImageView) convertView.findViewById(R.id.search_users_gender_icon);
			holder.userName = (TextView) convertView.findViewById(R.id.search_users_label1);
			holder.userStatus = (TextView) convertView.findViewById(R.id.search_users_status);
			holder.userAge= (TextView) convertView.findViewById(R.id.search_users_age);
			// set fonts
			holder.userName.setTypeface(this.parent.robotoCondensedBold);
			holder.userStatus.setTypeface(this.parent.robotoLight);
			holder.userAge.setTypeface(this.parent.robotoLight);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();	
		}

		/******** Set Model values in Holder elements ***********/

		System.out.println("getView position: " + position + " convertView: " + convertView);
		
		// Guards against an empty list; get(position) would throw there.
		if (data.size() > 0) {

			tempValues = (OnlineUser) data.get(position);

			holder.userName.setText(tempValues.getUserName());
			holder.userStatus.setText(tempValues.getStatus());
			
			System.out.println("getView position: " + position
					+ " username: " + tempValues.getUserName() + " - ID: "
					+ tempValues.getId());

			// change background according to gender
			if (tempValues.getGender().equals("M"))
			{
				holder.gender.setBackgroundResource(R.drawable.gender_male_background);
				holder.gender.setImageResource(R.drawable.ic_man);
			}
			else if (tempValues.getGender().equals("F"))
			{
				holder.gender.setBackgroundResource(R.drawable.gender_background);
				holder.gender.setImageResource(R.drawable.ic_woman);
			}
			else
			{
				holder.gender.setBackgroundResource(0);
				holder.gender.setImageDrawable(null);
			}

			holder.userAge.setText(tempValues.getAge() + " años");
			
			// display cached or default picture
			if (Utils.existsLocalThumbForChatUser(SP, tempValues.getId(), false)) {
				// if image does exist, get it


				String localUserThumb = Utils.getChatUserThumbLocalPath(SP,
						tempValues.getId(), false);
				System.out
						.println("getView local picture does exist: " + localUserThumb);

				// try to get the image from cache              
	            Bitmap bmp = getBitmapFromMemCache(localUserThumb);
	            
	            if (bmp == null)
	            {
		            // if picture is not in cache, decode it from the file
		            try
		            {
		            	bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 100, 100);
						if (bmp != null) 
						{
			            	addBitmapToMemoryCache(localUserThumb, bmp);	
						}
		            }
		            catch (OutOfMemoryError e)
		            {
		            	// On OutOfMemoryError the default picture is shown this time only; it is not
		            	// cached under the user's thumb path, so a later bind decodes the thumb again.
		            	bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
		            	
		            }
	            }
				
				// check that the picture is not null
				if (bmp != null)
				{
					System.out
							.println("getView local picture does exist: "
									+ localUserThumb + " and bpm is NOT null");

					// then set the image in imageview
					holder.picture.setImageBitmap(bmp);
				}
				// if bitmap is null
				else {
					System.out.println("getView local picture does exist: "
							+ localUserThumb + " and bpm IS NULL");

					// show default picture
					bmp = Utils.decodeSampledBitmapFromResource(
							res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);

					holder.picture.setImageBitmap(bmp);

					// and download corrupted, deleted or new picture
					ImageDownloader imgDownK = new ImageDownloader();
					// The thumb host prefix is stripped so only the relative path is sent as the
					// path parameter of the download request.
					imgDownK.download(tempValues.getPictureThumb().replace(
							MainActivity.server, ""), holder.picture, SP,
							tempValues.getId());

				}
			}
			// local image does NOT exist. will download it
			else {
				// get the url for the thumb and download it
				System.out.println("getView will download: "
						+ tempValues.getPictureThumb() + " for user Id: "
						+ tempValues.getId()
						+ " holder.picture: " + holder.picture);

				ImageDownloader imgDownK = new ImageDownloader();
				imgDownK.download(tempValues.getPictureThumb().replace(
						MainActivity.server, ""), holder.picture, SP,
						tempValues.getId());
			}

		}

		/******** Set onClick listener to the image ********/
		convertView.setOnClickListener(new OnItemClickListener(position));
		return convertView;

	}

	private class OnItemClickListener implements View.OnClickListener 
	{
		private int mPosition;

		OnItemClickListener(int position) 
		{
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) 
		{
			SearchResultsActivity sct = (SearchResultsActivity) activity;

			/****  Call  onItemClick method inside SearchResultsActivity ****/

			sct.onItemClick(mPosition);
		}
	}  

	// to avoid findViewById all the time, will use the Holder pattern
	public static class ViewHolder
	{
		public ImageView picture, gender;
		public TextView userName, userStatus, userAge, userGender;
	}

	/**
	 * Starts one download per ImageView, reusing an in-flight task for the same url.
	 */
	public class ImageDownloader 
	{
		public void download(String url, ImageView imageView, SharedPreferences SP, int serverUserId) 
		{
			// check if same task is running. if there is just reuse it
			// instead of creating a new one
			if (cancelPotentialDownload(url, imageView)) 
			{
				// The placeholder drawable carries a weak link to the task, so a recycled
				// ImageView can later tell which task owns it.
				StartUserThumbDownload task = new StartUserThumbDownload(imageView);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				imageView.setImageDrawable(downloadedDrawable);
				task.url = url;

				DownloadResultDataType download = new DownloadResultDataType();
				download.userId = serverUserId;
				download.thumbUrl = url;
				download.targetPath = Utils.getChatUserThumbLocalPath(SP, serverUserId, false);

				task.execute(download);
			}
		}
	}


	// placeholder drawable that links an ImageView to the task downloading its picture
	static class DownloadedDrawable extends ColorDrawable 
	{
		private final WeakReference<StartUserThumbDownload> bitmapDownloaderTaskReference;

		public DownloadedDrawable(StartUserThumbDownload bitmapDownloaderTask) 
		{
			super(Color.GRAY);
			bitmapDownloaderTaskReference = new WeakReference<StartUserThumbDownload>(bitmapDownloaderTask);
		}

		public StartUserThumbDownload getBitmapDownloaderTask() 
		{
			return bitmapDownloaderTaskReference.get();
		}
	}


	/**
	 * Returns false only when the view already has a live task for the same url; a task for
	 * another url is cancelled and true is returned so a new one starts.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) 
	{
		StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null)
		{
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) 
			{
				System.out.println("getView will cancel download: " + bitmapDownloaderTask.url);

				bitmapDownloaderTask.cancel(true);
			} 
			else
			{
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when the view has no placeholder or the task was already garbage collected.
	 */
	private static StartUserThumbDownload getBitmapDownloaderTask(ImageView imageView) 
	{
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * Carries the request and the result of one thumbnail download between the background thread
	 * and the UI thread; result is "1" on success and null on any failure.
	 */
	class DownloadResultDataType
	{
		String targetPath;
		String thumbUrl;
		int userId;
		SharedPreferences SP;
		public String result;
		Bitmap bmp;
	}

	/**
	 * Posts the user's uid and thumb path to the server, writes the reply to the local thumb file
	 * and decodes it.
	 */
	class StartUserThumbDownload extends AsyncTask<DownloadResultDataType, DownloadResultDataType, DownloadResultDataType> 
	{
		public String url;
		private final WeakReference<ImageView> imageViewReference;
		private ImageView iv;

		public StartUserThumbDownload(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			// This strong reference keeps the ImageView reachable for as long as the task lives,
			// regardless of the weak reference.
			iv = imageView;
		}

		// Download and decode the thumb in background.
		@Override
		protected DownloadResultDataType doInBackground(DownloadResultDataType... params) 
		{
			DownloadResultDataType download = params[0];

			try 
			{
				String postParams = "uid=" + Utils.getData(SP, "uid") + "&path=" + download.thumbUrl;	


				Log.i("APP", "APP: THUMB DOWNLOAD. postParams: " + postParams);

				URL url;
				HttpURLConnection urlConnection = null; 
				InputStream input = null;
				OutputStream output = null;
				try {
					url = new URL(MainActivity.server + "users/download_thumb_image");

					urlConnection = (HttpURLConnection) url.openConnection(); 
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("User-Agent", MainActivity.userAgent);

					urlConnection.setConnectTimeout(5000);
					urlConnection.setReadTimeout(5000);
					urlConnection.setDoOutput(true);
					OutputStream os = urlConnection.getOutputStream();
					os.write(postParams.getBytes());
					os.flush();
					os.close();

					urlConnection.connect();

					// Any status other than 200 ends the download before the local file is opened,
					// so an existing thumb file is left as is.
					if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP " + urlConnection.getResponseCode()
								+ " " + urlConnection.getResponseMessage());
						download.result = null;
						return download;
					}

					urlConnection.getContentLength();

				  	input = urlConnection.getInputStream();                    
			        String filePath = download.targetPath;
			        
			        Log.i("APP", "APP: THUMB DOWNLOAD filePath: " + filePath);
			        
			        // The bytes go to a side file that replaces the thumb only once all have come,
			        // so a failed or cancelled download leaves no partial thumb on disk.
			        output = new FileOutputStream(filePath + ".part");
				    
		            long total = 0;

				    
				    byte data[] = new byte[4096];
	                int count;
	                while ((count = input.read(data)) != -1) 
	                {
	                    // stop if the task was cancelled
	                    if (isCancelled())
	                    {
	                        input.close();
	                        // Returning null on cancel is safe only because onPostExecute is not
	                        // called for cancelled tasks.
	                        return null;
	                    }
	                    total += count;
	                    output.write(data, 0, count);
	                }
	                output.close();
	                new File(filePath + ".part").renameTo(new File(filePath));
	                
	                // The file is checked as an image before decoding so error pages saved to disk
	                // are not shown.
	                if (Utils.isImage(new File(filePath)) == true)
					{
						Log.i("APP", "APP: THUMB DOWNLOAD is an image"); 

						// decode the image so it can be displayed and checked
						
						// try to decode the full image first.
						// if it fails, decode the smallest possible image size.
						// if that one fails it cannot be decoded
						try
						{
							download.bmp = BitmapFactory.decodeFile(filePath);
							
							Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly"); 
						}
						catch (OutOfMemoryError e)
						{
							// try to decode the smallest possible size
							try
							{
								// Falls back to a 100x100 sampled decode when the full-size decode
								// runs out of memory.
								download.bmp = Utils.decodeSampledBitmapFromPath(filePath, 100, 100);
								
								Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible"); 
							}
							// if it fails, the picture could not be decoded
							catch (OutOfMemoryError e2)
							{
								download.result = null;
								
								return download;
							}

						}
						
						download.result = "1";
					}
					else
					{
						Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
						
						download.result = null;

						return download;
					}
				} 
	            catch (Exception e) 
	            {
	            	Log.i("APP", "APP: MEDIA DOWNLOAD Exception: " + e.toString());
	            	
	            	download.result = null;

	            	return download;
				}
	            finally 
    		    {
    		      try 
    		      {
    		    	if (output != null)
    		    	{
						output.close();
    		    	}

    		        if (input != null)
    		        {
    		        	input.close();
    		        }
    		      } 
    		      catch (IOException ignored) 
    		      {
    		    	  
    		      }

    		      if (urlConnection != null) 
    		      {
    		    	  urlConnection.disconnect();
    		      }
    		    }

				Log.i("APP", "APP: THUMB DOWNLOAD OK");
			} catch (Exception ex) {
				Log.i("APP", "APP: THUMB DOWNLOAD Excection.: " + ex.toString());

				Log.i("doInBackground", "EXCEPTION");
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				String s = writer.toString();
				Log.e("ERROR", s);

				download.result = null;
			}

			return download;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(DownloadResultDataType result) 
		{
			// The result is also dropped when the task was cancelled after finishing its
			// background work.
			if (isCancelled()) 
			{
				result.result = null;
			}

			if (result.result != null) 
			{
		    	String localUserThumb = Utils.getChatUserThumbLocalPath(SP, result.userId, false);
		    	if (result.bmp != null)
		    	{
		    	    // put it in cache
	            	addBitmapToMemoryCache(localUserThumb, result.bmp);
		    	}

				if (imageViewReference != null) {
					ImageView imageView = imageViewReference.get();
					
					// imageView may be null once collected, and this log line would then throw
					// before the null-safe lookup below.
					Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageView getDrawable: " + imageView.getDrawable().toString());
					
					StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
					// Change bitmap only if this process is still associated with it
					if (this == bitmapDownloaderTask) {
						imageView.setImageBitmap(result.bmp);
					}
				}
			}
		}
	}	

	public Bitmap getBitmapFromMemCache(String key) 
	{
		return cache.get(key);
	}
	
	/**
	 * Keeps a second, count-based limit on top of the LruCache: once more than cacheDistance * 2
	 * (4) keys are tracked, the oldest one is removed. For example, the 5th insert (cachedItems
	 * becomes 5) removes the key stored at index 0.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
	    if (getBitmapFromMemCache(key) == null) 
	    {
            cache.put(key, bitmap);
            cacheSize += sizeOf(bitmap);
            
            cachePosToKey.put(cachedItems, key);
            
            cachedItems++;
            
            Log.i("APP", "APP: cache size: " + cacheSize + " bytes");
            
            if (cachePosToKey.size() > (cacheDistance * 2))
        	{
            	Log.i("APP", "APP: cache items size: " + cachePosToKey.size());

            	// drop the item added cacheDistance * 2 insertions ago
        		try
        		{
                	int item = cachedItems - (cacheDistance * 2) - 1;
                	
					// If the LruCache already evicted this key, get returns null and only the
					// key is dropped from cachePosToKey.
					Bitmap old = cache.get(cachePosToKey.get(item));
					if (old != null)
						cacheSize -= sizeOf(old);
            		
					cache.remove(cachePosToKey.get(item));
					
					cachePosToKey.remove(item);
					
					Log.i("APP", "APP: cache item removed at position: " + item);
        		}
        		catch (Exception e)
        		{
        			
        		}
            	
        	}
	    }
	}
	
	/**
	 * Byte size of a bitmap using the most exact call the running API level offers.
	 */
	public static int sizeOf(Bitmap data) 
	{
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) 
	    {
	        return data.getRowBytes() * data.getHeight();
	    } 
	    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
	    {
	        return data.getByteCount();
	    } 
	    else 
	    {
	        return data.getAllocationByteCount();
	    }
	}

}
