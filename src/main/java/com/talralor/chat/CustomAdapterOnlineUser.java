/*
 * Fills the rows of the online users list, where each row shows a user's name, status, gender with
 * age, and a thumbnail. getView looks for the user's thumb on disk and reuses a decoded bitmap
 * from the memory cache, keyed by its local path. Otherwise it shows a placeholder and starts a
 * StartUserThumbDownload task. Each image view carries a gray DownloadedDrawable that weakly
 * points to its running task. A recycled view therefore cancels a download for another URL, and a
 * late result is shown only if its view still belongs to that task.
 */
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

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomAdapterOnlineUser extends BaseAdapter {
	 
    /**
     * Each instance keeps the inflater of its own activity.
     */
    private LayoutInflater inflater = null;
    /**
     * Source for the placeholder drawable that is decoded when a thumb cannot be used.
     */
    public Resources res;
    /**
     * Host activity. getView reads its two typefaces through this.parent, because getView's own
     * parent parameter shadows this field.
     */
    public OnlineUsersActivity parent;
    /**
     * Memory cache of decoded thumbs keyed by local file path, shared by getView and the download
     * tasks' onPostExecute. It is bounded in kilobytes by the sizeOf override below.
     */
    public final LruCache<String, Bitmap> cache;
    OnlineUser tempValues=null;
    int i=0;
    CustomAdapterOnlineUser adapter;
    /**
     * Count of bitmaps ever added. It is also the next key of cachePosToKey, so keys rise 0, 1, 2
     * and are never reused.
     */
    int cachedItems = 0;
    /**
     * Half the number of recently added bitmaps that addBitmapToMemoryCache keeps before it
     * removes the oldest one.
     */
    int cacheDistance = 2;
    public ImageLoader imageLoader;
    /**
     * Running total, in bytes, of the bitmaps added minus those that addBitmapToMemoryCache
     * removes. The constructor's local cacheSize is a separate value, in kilobytes.
     */
    long cacheSize = 0;
    /**
     * Maps each insertion ordinal to the cache key added at that point, so the oldest tracked key
     * can be found by number.
     */
    public  HashMap<Integer, String> cachePosToKey = new HashMap<Integer, String>();
    List <String> beingDownladed = new ArrayList<String>();
    private Activity activity;
    private ArrayList data;
    SharedPreferences SP;
 
    /**
     * The activity a must be an OnlineUsersActivity, since row clicks cast it to that type. The
     * list d holds OnlineUser objects read by position.
     */
    public CustomAdapterOnlineUser(Activity a, ArrayList d, Resources resLocal, ImageLoader imageLoader, OnlineUsersActivity parent, SharedPreferences SP) {
         
        /***** Take passed values *****/
        activity = a;
        data=d;
        res = resLocal;
        this.imageLoader = imageLoader;
        this.parent = parent;
        this.SP = SP;
         
        /***********  Layout inflator to call external xml layout () **********************/
        inflater = ( LayoutInflater )activity.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Heap limit in kilobytes. With a 64 MB heap this is 65536, so the cache below may hold
        // 8192 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            // A bitmap with 400 row bytes and 100 rows counts as 39 KB. Integer division makes a
            // bitmap under 1 KB count as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }
 
    public static class ViewHolder {
        public TextView userName;
        public ImageView picture;
        public TextView userStatus;
        public TextView userGender;
        
    }
    
    @Override
    public int getCount() {
         
        // An empty list reports no row, so no recycled view shows a previous user.
        if(data.size()<=0)
            return 0;
        return data.size();
    }
 
    /**
     * Returns the boxed position, not the OnlineUser, so callers read the user from the list
     * themselves.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    //allows us to change specific fields in the view corresponding to this position in the list
    //settings this text/bitmap/etc in view holds the changes
    public View getView(int position, View convertView, ViewGroup parent) {
         
        View vi=convertView;
        ViewHolder holder;
         
        // A recycled row already holds its ViewHolder in its tag, so the view lookups and typeface
        // setup run only when a row is first inflated.
        if(convertView==null){
             
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.online_user_item, null);
                         
            holder.picture = (ImageView)vi.findViewById(R.id.online_user_image);
            holder.userName = (TextView)vi.findViewById(R.id.online_users_label1);
            holder.userStatus = (TextView)vi.findViewById(R.id.online_users_status);
            holder.userGender = (TextView)vi.findViewById(R.id.online_users_gender);
            
            holder.userName.setTypeface(this.parent.robotoCondensedBold);
            holder.userStatus.setTypeface(this.parent.robotoLight);
            holder.userGender.setTypeface(this.parent.robotoLight);
            
            vi.setTag( holder );
        }
        else
            holder=(ViewHolder)vi.getTag();
         
        System.out.println("getView position: " + position + " convertView: " +  convertView);
        // Every field below is set on each pass, because a recycled row would otherwise still show
        // the previous user's values.
        if(data.size() > 0) {
            /***** Get each Model object from Arraylist ********/
            tempValues = (OnlineUser) data.get( position );
            
            holder.userName.setText(tempValues.getUserName());
            holder.userStatus.setText(tempValues.getStatus());
            
            System.out.println("getView position: " + position + " username: " + tempValues.getUserName() + " - ID: " + tempValues.getId());
            
            // Only the codes M and F produce a label, with the age appended. Any other value
            // empties the text so a recycled row shows nothing stale.
            if(tempValues.getGender().equals("M"))
                holder.userGender.setText("Hombre - " + tempValues.getAge() + " años");
            else if(tempValues.getGender().equals("F"))
                holder.userGender.setText("Mujer - " + tempValues.getAge() + " años");
            else
                holder.userGender.setText("");  
           
            // The on-disk path is the cache key, the same key onPostExecute uses, so a downloaded
            // thumb is found here on the next pass without decoding again.
            if(Utils.existsLocalThumbForChatUser(SP, tempValues.getId(), false)) {
                String localUserThumb = Utils.getChatUserThumbLocalPath(SP, tempValues.getId(), false);
                System.out.println("getView local picture does exist: " + localUserThumb);
                Bitmap bmp = getBitmapFromMemCache(localUserThumb);
                if(bmp==null) {
                    try {
                        // Decoded with a requested size of 100 by 100. Only a non-null result is
                        // cached, so a failed decode is retried on the next pass.
                        bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 100, 100);
                        if(bmp!=null) {
                            addBitmapToMemoryCache(localUserThumb, bmp);
                        }
                    }
                    catch (OutOfMemoryError e) {
                        // The placeholder shows this time only, not cached under the thumb path.
                        bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                    }
                }
                if(bmp!=null) {
                    System.out.println("getView local picture does exist: " + localUserThumb + " and bpm is NOT null");
                    
                   
                    // Setting the bitmap replaces any DownloadedDrawable on this view. A task
                    // still running for the view then no longer matches in onPostExecute, and its
                    // result is not shown here.
                    holder.picture.setImageBitmap(bmp);
                }
                else {
                    System.out.println("getView local picture does exist: " + localUserThumb + " and bpm IS NULL");
                    
                    // The file exists but did not decode, so the placeholder shows while the thumb
                    // is fetched again and the file is rewritten.
                    bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                    holder.picture.setImageBitmap(bmp);
                    ImageDownloader myImage = new ImageDownloader();
                    // The server prefix is stripped, which leaves the path that doInBackground
                    // posts to the server.
                    myImage.download(tempValues.getPictureThumb().replace(MainActivity.server, ""), holder.picture, SP, tempValues.getId());
                }
            }
            else {
                System.out.println("getView will download: " + tempValues.getPictureThumb()  + " for user Id: " + tempValues.getId() + " holder.picture: " + holder.picture.toString());
                ImageDownloader myImage = new ImageDownloader();
                // No thumb is on disk, so no placeholder bitmap is set first. download puts a gray
                // DownloadedDrawable on the view unless the same URL is already loading into it.
                myImage.download(tempValues.getPictureThumb().replace(MainActivity.server, ""), holder.picture, SP, tempValues.getId());
            }
            
        }
        // A new listener is set on every pass so a recycled row reports its current position, not
        // the one it was inflated for.
        vi.setOnClickListener(new OnItemClickListener( position ));   
         
        return vi;
    }
    
    
    private class OnItemClickListener  implements View.OnClickListener{           
        private int mPosition;
        
        OnItemClickListener(int position){
            mPosition = position;
            
        }
        
        
       
		@Override
		public void onClick(View arg0) {
			
			// The cast throws if the adapter was built with another kind of activity.
			OnlineUsersActivity sct = (OnlineUsersActivity)activity;

            sct.onItemClick(mPosition);
			
		}               
    }
    
    
    public  class ImageDownloader {
        
        /**
         * Starts a task only when cancelPotentialDownload allows it. The target path is read here
         * on the UI thread and carried to the task in DownloadResultDataType.
         */
        public  void download(String url, ImageView imageView, SharedPreferences SP, int serverUserId) {
           if (cancelPotentialDownload(url, imageView)) {
            
               StartUserThumbDownload task = new StartUserThumbDownload(imageView);
               DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
               // The gray drawable binds the view to this task, and later calls find the task
               // through it. url is set before execute so those calls can compare against it.
               imageView.setImageDrawable(downloadedDrawable);
               task.url=url;
               
               DownloadResultDataType downloadData = new DownloadResultDataType();
               downloadData.userId = serverUserId;
               downloadData.thumbUrl = url;
               downloadData.targetPath = Utils.getChatUserThumbLocalPath(SP, serverUserId, false);
               task.execute(downloadData);
           }
        }
    }
   
   
   /**
    * Placeholder drawable that ties an image view to its download task. The task is held weakly,
    * so the drawable alone does not keep it reachable.
    */
   static class DownloadedDrawable extends ColorDrawable {
       private final WeakReference<StartUserThumbDownload> bitmapDownloaderTaskReference;

       public DownloadedDrawable(StartUserThumbDownload bitmapDownloaderTask) {
           super(Color.GRAY);
           bitmapDownloaderTaskReference =
               new WeakReference<StartUserThumbDownload>(bitmapDownloaderTask);
       }

       /**
        * Returns null once the task has been collected.
        */
       public StartUserThumbDownload getBitmapDownloaderTask() {
           return bitmapDownloaderTaskReference.get();
       }
   }
   
   
   // Returns true if the current download has been canceled or if there was no download in
   // progress on this image view.
   // Returns false if the download in progress deals with the same url. The download is not
   // stopped in that case.
   
   private static boolean cancelPotentialDownload(String url, ImageView imageView) {
       boolean result = true;
       StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

       if (bitmapDownloaderTask != null) {
           String bitmapUrl = bitmapDownloaderTask.url;
           if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
               System.out.println("getView will cancel download: " + bitmapDownloaderTask.url);
               // cancel(true) also interrupts the worker thread. The read loop then stops at its
               // isCancelled check, and the AsyncTask skips onPostExecute.
               bitmapDownloaderTask.cancel(true);
           } else {
               // The same URL is already being downloaded.
               result = false;
           }
       }
       return result;
   }
   
   /**
    * Returns null for a null view, for a view showing anything other than a DownloadedDrawable,
    * and for a task already collected.
    */
   private static StartUserThumbDownload getBitmapDownloaderTask(ImageView imageView) {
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
    * Fetches one user's thumb in the background. doInBackground posts to the server and writes the
    * file, then onPostExecute runs on the UI thread to cache and show the bitmap.
    */
   class StartUserThumbDownload extends AsyncTask<DownloadResultDataType, DownloadResultDataType, DownloadResultDataType> {
    
        	
        	
        	/**
        	 * URL compared by cancelPotentialDownload, set by download before execute.
        	 */
        	public String url;
	        private ImageView iv;
	        private WeakReference<ImageView> imageViewReference;
	        
	        public StartUserThumbDownload(ImageView imageView) {
	            // onPostExecute finds the view through this weak reference.
	            imageViewReference = new WeakReference<ImageView>(imageView);
	            iv=imageView;
	        }

            @Override
            protected DownloadResultDataType doInBackground(DownloadResultDataType... params) {
                
	        	DownloadResultDataType downloadData = params[0];
	            try {
                    // Form body carrying the uid stored in SP and the thumb path relative to the
                    // server.
                    String postParams = "uid=" + Utils.getData(SP, "uid") + "&path=" + downloadData.thumbUrl;
                    Log.i("APP", "APP: THUMB DOWNLOAD. postParams: " + postParams);
                    HttpURLConnection connection = null;
                    // MAnage the i/o streams
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        connection = (HttpURLConnection) new URL(MainActivity.server  + "users/download_thumb_image").openConnection();
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("User-Agent", MainActivity.userAgent);
    	                // Connecting and reading each give up after 5 seconds. A timeout lands in
    	                // the catch below and yields a null result.
    	                connection.setConnectTimeout(5000);
    	                connection.setReadTimeout(5000);
    	                connection.setDoOutput(true);
    	                OutputStream os = connection.getOutputStream();
    	                os.write(postParams.getBytes());
    	                os.flush();
    	                os.close();
                        connection.connect();
                        int responseCode = connection.getResponseCode();
                        // Any status other than 200 yields a null result, and no file is written.
                        if(responseCode != HttpURLConnection.HTTP_OK) {
                            Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage()); 
                            downloadData.result =  null;
                            return downloadData;
                        }
                        else {
                            int lenghtOfFile = connection.getContentLength();
                                    
                            input = connection.getInputStream();
                            
                            String filePath = downloadData.targetPath;
                            Log.i("APP", "APP: THUMB DOWNLOAD filePath: " + filePath);
                            
                            // Bytes are copied 4 KB at a time.
                            byte data[] = new byte[4096];
                            long total = 0;
                            
                            // The bytes go to a side file that replaces the thumb only once all
                            // have come, so a cancelled or broken download leaves no partial thumb.
                            output = new FileOutputStream(filePath + ".part");
                            //read the data from the internet
                            int count;
                            while ((count = input.read(data)) != -1) {
                                // A cancelled task returns null, not a result object.
                                if (isCancelled()) {
                                    input.close();
                                    
                                    return null;
                                }
                                total += count;
                                output.write(data, 0, count);
                            }
                            output.close();
                            new File(filePath + ".part").renameTo(new File(filePath));
                            
                            // The finished file is checked before decoding. A non-image leaves the
                            // file on disk but yields a null result.
                            if(Utils.isImage(new File(filePath))) {
                                Log.i("APP", "APP: THUMB DOWNLOAD is an image");
                                try {
                                    // A full-size decode is tried first. On OutOfMemoryError it
                                    // retries with a requested size of 100 by 100, and a second
                                    // failure yields a null result.
                                    downloadData.bmp = BitmapFactory.decodeFile(filePath);
                                    Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly");
                                }
                                catch (OutOfMemoryError e) {
                                    try {
                                        downloadData.bmp = Utils.decodeSampledBitmapFromPath(filePath,100,100);
                                        Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible");
                                    }
                                    catch (OutOfMemoryError e2) {
                                        downloadData.result = null;
                                        return downloadData;
                                    }
                                }
                                // "1" is the success mark that onPostExecute checks. bmp can still
                                // be null, because decodeFile returns null for data it cannot
                                // decode.
                                downloadData.result = "1";
                            }
                            else {
                                Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
                                downloadData.result = null;
                                return downloadData;
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.i("APP", "APP: MEDIA DOWNLOAD Exception: " + e.toString());
                        downloadData.result = null;
                        return downloadData;
                    }
                    finally {
                        // Closes the streams whichever way the block exits. A close error is
                        // ignored so that disconnect still runs.
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException e) {}
                        if (connection != null)
                            connection.disconnect();
                    }
                    Log.i("APP", "APP: THUMB DOWNLOAD OK");
                    return downloadData;
	            }
	            catch (Exception e) {
	                  Log.i("APP", "APP: THUMB DOWNLOAD Excection.: " + e.toString());
	            	  Log.i("doInBackground", "EXCEPTION");
	                  StringWriter sw = new StringWriter();
	                  PrintWriter pw = new PrintWriter(sw);
	                  e.printStackTrace(pw);
	                  Log.e("ERROR", sw.toString());
	                  downloadData.result =  null;
	            } 
            
	            return downloadData;
	        }
	        
            @Override
            protected void onPostExecute(DownloadResultDataType result) {
	        	
	        	// A cancelled task is treated as failed, so nothing is cached or shown.
	        	if (isCancelled()) {
	                result.result = null;
	            }
	        	
	        	if(result.result != null) {
	        	    // Cached under the local path that getView uses, so later rows for this user
	        	    // hit the cache even if this view has moved on.
	        	    String localUserThumb = Utils.getChatUserThumbLocalPath(SP, result.userId, false);
                    if(result.bmp != null)
                        addBitmapToMemoryCache(localUserThumb, result.bmp);
                    
                    if (imageViewReference != null) {
                        ImageView imageView = imageViewReference.get();
                        
                        Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageView getDrawable: " + imageView.getDrawable().toString());
                        
                        // Only the task still bound to the view through its DownloadedDrawable may
                        // set the bitmap. A view recycled for another user keeps that user's
                        // image.
                        StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                        // Change bitmap only if this process is still associated with it
                        if (this == bitmapDownloaderTask) {
                            imageView.setImageBitmap(result.bmp);   
                        }
                    }
	        	}
	        	
            }
            
        }
   
   
   /**
    * Carries one download's inputs (userId, thumbUrl, targetPath) into doInBackground and its
    * outputs (result, bmp) back to onPostExecute. result is "1" on success and null otherwise.
    */
   class DownloadResultDataType {
       int userId;
       public String result;
       Bitmap bmp;
       String thumbUrl;
       String targetPath;
       SharedPreferences SP;
   }
    
    
   /**
    * Returns null when the key was never added or has since been evicted.
    */
   public Bitmap getBitmapFromMemCache(String key) {
        return cache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A key already present keeps its first bitmap and is not counted again, so cacheSize and
        // cachedItems change only on real additions.
        if (getBitmapFromMemCache(key) == null) {
            
            cache.put(key, bitmap);
            
            cacheSize += sizeOf(bitmap);
            cachePosToKey.put(cachedItems, key);
            cachedItems++;
            Log.i("APP", "APP: cache size: " + cacheSize + " bytes");
            // Once more than cacheDistance*2 (4) bitmaps are tracked, the oldest is dropped: with
            // cachedItems 5, pos is 0. A bitmap the LruCache already evicted is not counted off.
            if(cachePosToKey.size() > (cacheDistance * 2)) {
                Log.i("APP", "APP: cache items size: " + cachePosToKey.size()); 
                
                try {
                    int pos = cachedItems - (cacheDistance * 2) - 1;
                    Bitmap old = cache.get(cachePosToKey.get(pos));
                    if (old != null)
                        cacheSize -= sizeOf(old);
                    cache.remove(cachePosToKey.get(pos));
                    cachePosToKey.remove(pos);
                    
                    Log.i("APP", "APP: cache item removed at position: " + pos);   
                }                                
                catch(Exception e) {}
            }
        }
    }
    
    /**
     * Byte size of a bitmap from the most precise call the running API level offers. Before
     * Honeycomb MR1 it is row bytes times rows, up to Jelly Bean getByteCount, and from KitKat
     * getAllocationByteCount, which also counts reused memory beyond the current size.
     */
    public static int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return data.getRowBytes() * data.getHeight();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return data.getByteCount();
        } else {
            return data.getAllocationByteCount();
        }
    }
  
}
