/*
 * Fills the rows of the private conversations list, where each row shows a name, an unread count
 * badge, and a thumbnail decoded from a local file path. Decoded bitmaps are kept in an LruCache
 * keyed by that path, so scrolling back to a row does not decode the file again. An empty list
 * still yields one row whose views keep the layout's defaults.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CustomAdapterPrivateConversations extends BaseAdapter {
 
    /**
     * Static, so every instance shares it, and each constructor replaces it with its own
     * activity's inflater.
     */
    private static LayoutInflater inflater = null;
    public Resources res;
    DatabaseHelper db;
    ImageLoader imageLoader;
    Private tempValues=null;
    Utils utils;
    private final LruCache<String, Bitmap> cache;
 
    private Activity activity;
    private ArrayList data;
 
    public CustomAdapterPrivateConversations(Activity a, ArrayList d, Resources resLocal, ImageLoader imageLoader, Utils u) {
         
        /***** Take passed values *****/
        activity = a;
        data=d;
        res = resLocal;
        this.imageLoader = imageLoader;
        this.utils=u;
        
        // Heap limit in kilobytes. With a 64 MB heap this is 65536, giving a cache of 8192 KB in
        // which each bitmap counts as row bytes times rows over 1024.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
         
        /***********  Layout inflator to call external xml layout () **********************/
        inflater = ( LayoutInflater )activity.
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
 
    /********* What is the size of Passed Arraylist Size ************/
    public int getCount() {
         
        // An empty list reports one row. getView inflates it but sets nothing, so the layout's own
        // content shows.
        if(data.size()<=0)
            return 1;
        return data.size();
    }
 
    /**
     * Returns null rather than the conversation, so callers must index the list themselves.
     */
    public Object getItem(int position) {
        return null;
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public static class ViewHolder{
         
        public TextView name;
        public ImageView image;
        public TextView count;
         
    }
 
    //allows us to change specific fields in the view corresponding to this position in the list
    //settings this text/bitmap/etc in view holds the changes
    public View getView(int position, View convertView, ViewGroup parent) {
         
        View vi=convertView;
        ViewHolder holder;
         
        if(convertView==null){
             
            vi = inflater.inflate(R.layout.custom_private_conversation_item, null);
             
            holder = new ViewHolder();
            
             
            holder.image = (ImageView)vi.findViewById(R.id.private_conversation_image);
            holder.name = (TextView)vi.findViewById(R.id.private_conversation_name);
            holder.count = (TextView)vi.findViewById(R.id.private_conversation_count);
            
            
            holder.name.setTypeface(utils.robotoLight);
            vi.setTag( holder );
        }
        else
            holder=(ViewHolder)vi.getTag();
         
        if(data.size() > 0) {
            /***** Get each Model object from Arraylist ********/
            tempValues = (Private) data.get(position);
             
            /************  Set Model values in Holder elements ***********/
             
            holder.name.setText(tempValues.getName());
            
            int count = tempValues.getNewMessagesCount();
            // The badge is hidden at zero or below, which also clears a count left over in a
            // recycled row.
            if(count > 0) {
                holder.count.setText(String.valueOf(tempValues.getNewMessagesCount()));
                holder.count.setVisibility(TextView.VISIBLE);
            }
            else {
                holder.count.setVisibility(TextView.GONE);
            }
            
            
            
            // The literal string "null" marks a conversation with no local thumb. The path itself
            // must not be null for this check.
            if(tempValues.getPictureThumbLocalPath().equals("null")){
                Log.i("info", "APP: will GET Profile picture from localURL ");
                holder.image.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
                
                
            }
            else {
                Log.i("info", "APP: will GET Profile picture from local path and cached ");
                    // A failed decode is not cached, so it is retried each time the row is drawn.
                    Bitmap bmp = getBitmapFromMemCache(tempValues.getPictureThumbLocalPath());
                    if(bmp==null) {
                        bmp = Utils.decodeBitmap(tempValues.getPictureThumbLocalPath());
                        if(bmp!=null) {
                            addBitmapToMemoryCache(tempValues.getPictureThumbLocalPath(), bmp);
                        }
                    }
                    
                    if(bmp==null){
                        try {
                            holder.image.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
                        }
                        catch (OutOfMemoryError e) {
                            Log.e("info", "APP: error decoding drawable ");
                        }
                    }
                    else
                      holder.image.setImageBitmap(bmp);
                     
            }
            
        }
        return vi;
    }
    
    
    
    public Bitmap getBitmapFromMemCache(String key) {
        return cache.get(key);
    }

    /**
     * Keeps the first bitmap stored for a key. Unlike the online users adapter, nothing is counted
     * or trimmed here beyond the LruCache's own eviction.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            cache.put(key, bitmap);
        }
    }

}
