/*
 * Turns a list of messages into ListView rows of six kinds: text and image messages by the user or
 * by others, system messages, and an unread marker. Each position's kind comes from position sets
 * the owner fills before the list draws. Text and image rows read a Message from data at that
 * position, and system rows go through listPosToSysMessage to reach systemMessages. Pictures are
 * decoded from local files into one shared LruCache, keyed by file path or by resource id as text,
 * and an insertion-numbered key map evicts older keys. Missing chat thumbs are fetched by a POST
 * task tied to its ImageView through a gray placeholder drawable, so only the task still tied to a
 * view sets its bitmap. Taps and long presses go to the chat or the private activity, whichever is
 * set.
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
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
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
import java.util.TreeSet;

/**
 * getItemViewType reads only the position sets below, so callers must fill them before the list
 * draws; a position in none of them is drawn as a text message by others.
 */
public class CustomAdapterMessage extends BaseAdapter {
    /**
     * The sets hold list positions as raw Integers. getItemViewType tests them in a fixed order
     * (system, unread, me, image-me, image-others), so a position placed in two sets gets the
     * earlier type.
     */
    public TreeSet mePositions = new TreeSet();          // used to set the ME type message position
    public TreeSet systemMessagesPositions = new TreeSet(); // used to set the system type message position
    public TreeSet unreadPositions = new TreeSet();         // used to set the unread type message position
    public TreeSet imageMePositions = new TreeSet();        // used to set the image_me type message position
    public TreeSet imagePositions = new TreeSet();        // used to set the image_others type message position
    /**
     * getView looks up this map for every system row, so each position in systemMessagesPositions
     * needs an entry giving its index in systemMessages.
     */
    public HashMap<Integer, Integer> listPosToSysMessage = new HashMap<Integer, Integer>(); // used to relate listview position to SystemMessages Array position

    /**
     * Row type ids returned by getItemViewType. They run from 0 with no gaps because ListView
     * needs view types in the range 0 to getViewTypeCount() - 1.
     */
    public static final int TYPE_OTHERS = 0;
    public static final int TYPE_ME = 1;
    public static final int TYPE_SYSTEM_MESSAGE = 2;
    public static final int TYPE_UNREAD = 3;
    public static final int TYPE_MEDIA_IMAGE_ME = 4; // image urls to render in the listview for this user
    public static final int TYPE_MEDIA_IMAGE_OTHERS = 5; // image urls to render in the listview for others
    /**
     * One past the highest id, which makes 6 types; getViewTypeCount returns it.
     */
    public static final int TYPE_MAX_COUNT = TYPE_MEDIA_IMAGE_OTHERS + 1;

    private Activity activity;
    /**
     * Message objects indexed by list position. getCount reports this list's size, so every row,
     * system and unread rows included, must have a position below data.size().
     */
    private ArrayList data;
    /**
     * SystemMessage objects, reached only through listPosToSysMessage and not by list position.
     */
    private ArrayList systemMessages;
    private LayoutInflater inflater=null;
    public Resources res;
    /**
     * Scratch fields overwritten on each bind of a text, image or system row; getView reads them
     * only within the same call.
     */
    Message tempValues=null;
    SystemMessage tempValuesSM=null;
    int i=0;
    /**
     * Set through setUnreadPos; getView compares it with the position only to log, so it does not
     * change what is drawn.
     */
    private int unreadPos;

    // thumbs support
    public ImageLoader imageLoader;
    /**
     * Whether chatActivity is null picks chat or private behaviour for thumbs, new-user badges and
     * the report button, while the click listeners test privateActivity instead.
     */
    private ChatActivity chatActivity;
    private PrivateActivity privateActivity;
    /**
     * picturePath and gender use the text "null" for no value; setMyPicture compares them with
     * that text, not with a null reference, and gender "F" picks the female placeholder.
     */
    String gender;
    String picturePath;
    /**
     * Preferences handed to Utils for thumb paths and downloads, and read directly by getData.
     */
    SharedPreferences SP;
    Utils utils;
    BitmapLoader bitmapLoader;
    /**
     * Universal Image Loader options for system-message pictures: the launcher icon while loading,
     * for an empty URI and on failure, with results cached in memory and on disk and EXIF
     * orientation applied.
     */
    private DisplayImageOptions options;
    /**
     * Shared by every picture decode in this adapter and by the download tasks; keys are file
     * paths, or resource ids turned into text for bundled placeholders.
     */
    public final LruCache<String, Bitmap> cache;
    /**
     * Number given to the next key in cachePosToKey; it is only incremented here, so keys are
     * numbered in insertion order.
     */
    int cachedItems = 0;
    int cacheDistance = 2;  // once more than twice this many keys are tracked, the oldest one is evicted
    /**
     * Bytes this adapter believes it holds, raised on insert and lowered on eviction in
     * addBitmapToMemoryCache and only logged; the constructor's local cacheSize is a different
     * value, in kilobytes.
     */
    long cacheSize = 0;

    List<String> beingDownladedChat = new ArrayList<String>();
    /**
     * Thumb URLs added when a private row asks Utils to download a thumb; the adapter adds to the
     * list and does not remove entries.
     */
    List<String> beingDownladedPrivate = new ArrayList<String>();
    /**
     * User ids that checkForDownloadedThumbForChat has started polling for; while an id stays
     * listed, later calls for it start no new poll.
     */
    List<Integer> beingCheckedDownladedChatThumb = new ArrayList<Integer>();   // active thumbs check

    /*************  CustomAdapter Constructor *****************/
    public CustomAdapterMessage(Activity a,  ArrayList d, ArrayList sm, Resources resLocal, ImageLoader imageLoader, ChatActivity chatActivity, String picturePath, String gender, Utils utils, PrivateActivity privateActivity, SharedPreferences SP) {
        /********** Take passed values **********/
        activity = a;
        // The lists are held by reference, not copied, so changes the caller makes to them show on
        // the next getView.
        data=d;
        systemMessages=sm;
        res = resLocal;
        this.imageLoader=imageLoader;
        this.chatActivity=chatActivity;
        this.picturePath=picturePath;
        this.gender=gender;
        this.utils=utils;
        this.privateActivity=privateActivity;
        this.SP=SP;

        bitmapLoader=new BitmapLoader();

        /****** Initialize the modified DisplayImageOptions ********/
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        /********** memory cache for user thumbs **********/
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache
        final int cacheSize = maxMemory / 8;
        // The limit is one eighth of the heap in kilobytes. Example: a 64 MB heap gives maxMemory
        // 65536 and a limit of 8192 KB; a 50x50 bitmap at 4 bytes a pixel is 10000 bytes, counted
        // as 9 KB by the integer division in sizeOf.
        cache =  new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;

            }
        };


        /***********  Layout inflator to call external xml layout () **********************/
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * ListView calls this to choose which recycled view to pass to getView, so the type must match
     * the layout getView inflates for it; the sets are tested in order and the first match wins.
     */
    @Override
    public int getItemViewType(int position) {
        if (systemMessagesPositions.size() > 0) {
        }
        if (systemMessagesPositions.contains(position))  // system message
            return TYPE_SYSTEM_MESSAGE;
        else if (unreadPositions.contains(position)) // unread line
            return TYPE_UNREAD;
        else if (mePositions.contains(position))  //  message by user
            return TYPE_ME;
        else if (imageMePositions.contains(position))  // image "me" view at listview position X
            return TYPE_MEDIA_IMAGE_ME;
        else if (imagePositions.contains(position))   // image "others" view at listview position X
            return TYPE_MEDIA_IMAGE_OTHERS;
        else
            return TYPE_OTHERS;
    }

    /**
     * Must cover every id getItemViewType can return, or the recycler cannot file the view; here
     * that is 6.
     */
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        // With no messages the list reports no row, so no blank or recycled message shows.
        return data.size()<=0? 0:data.size();
    }

    /**
     * Returns the boxed position, not the Message at it.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Ids equal positions, so a row's id changes when rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }



    /******** Holder **********
     * Holder pattern with both subclasses inside main CustomAdapterMessage class
     * **/
    public static class ViewHolder{

        /**
         * Views of a text row, looked up once at inflate. messageStatus is filled only in the
         * user's layout and messageNewUser only in the layout for others, and getView touches each
         * only for the matching type.
         */
        public TextView messageSender;
        public TextView messageBody;
        public TextView messageTime;
        public ImageView messagePicture;
        public TextView messageNewUser;
        public ImageView messageYellowCard1;
        public ImageView messageYellowCard2;
        public ImageView messageRedCard;
        public ImageView messageStatus;
    }

    /**
     * Views of a system-message row; smBody keeps the typeface from its layout.
     */
    public static class ViewHolderSystemMessage{
        public TextView smTitle;
        public TextView smBody;
        public TextView smTime;
        public ImageView smPicture;
    }

    /**
     * Holds the unread row's label view.
     */
    public static class ViewHolderUnread{
        public TextView label;
    }

    /**
     * Views of an image row. The layout for others fills messageNewUser and messageReport, the
     * user's layout fills messageStatus, and getView touches those fields only for the type whose
     * layout fills them.
     */
    public static class ViewHolderImage{
        public TextView messageSender;
        public TextView messageTime;
        public ImageView messagePicture;
        public ImageView messageMediaImage;
        public TextView messageNewUser;
        public ImageView messageNetworkAction;
        public ImageView messageReport;
        public ProgressBar messageProgress;
        public ImageView messageYellowCard1;
        public ImageView messageYellowCard2;
        public ImageView messageRedCard;
        public ImageView messageStatus;
    }


    /*********  Gets and shows the view for each item int the listview ****/
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // Only logs; unreadPos has no effect on the row drawn.
        if (position > unreadPos) {
            System.out.println("getView UNREAD TEST position: "+position+" is greater than unreadPos: "+unreadPos);
        }

        // Starts as the recycled row view and is replaced by a fresh inflate only when ListView
        // passes none.
        View vi=convertView;
        // Only the holder that matches the row type is filled on each call; the other three stay
        // null.
        ViewHolder holder = null;
        ViewHolderSystemMessage smHolder = null;
        ViewHolderUnread unreadHolder = null;
        ViewHolderImage holderImage = null;

        // Worked out first so the right layout and holder are chosen; ListView passes a
        // convertView only of this same type.
        int type = getItemViewType(position) ;
        System.out.println("getView "+position+" "+convertView+" type = "+type);

        // First use of a row view: inflate the layout for this type, look up its child views once
        // and keep them in the tag, so a recycled row skips findViewById.
        if(convertView==null){
            switch(type) {
                case TYPE_OTHERS:
                    holder = new ViewHolder();
                    vi = inflater.inflate(R.layout.message_item, null);
                    holder.messageSender=(TextView)vi.findViewById(R.id.message_item_sender);
                    holder.messageBody=(TextView)vi.findViewById(R.id.message_item_body);
                    holder.messageTime=(TextView)vi.findViewById(R.id.message_item_time);
                    holder.messagePicture=(ImageView)vi.findViewById(R.id.message_item_picture);
                    holder.messageYellowCard1=(ImageView)vi.findViewById(R.id.message_item_yellow_card_1);
                    holder.messageYellowCard2=(ImageView)vi.findViewById(R.id.message_item_yellow_card_2);
                    holder.messageRedCard=(ImageView)vi.findViewById(R.id.message_item_red_card);
                    holder.messageNewUser=(TextView)vi.findViewById(R.id.message_item_picture_new);
                    // Typefaces come from the shared Utils instance and are set only at inflate,
                    // so a recycled row keeps them.
                    holder.messageSender.setTypeface(utils.robotoBlack);
                    holder.messageTime.setTypeface(utils.robotoLight);
                    holder.messageBody.setTypeface(utils.robotoLight);
                    vi.setTag( holder );

                    break;

                case TYPE_ME:
                    holder = new ViewHolder();
                    vi = inflater.inflate(R.layout.message_item_me, null);
                    holder.messageSender=(TextView)vi.findViewById(R.id.message_item_sender_me);
                    holder.messageBody=(TextView)vi.findViewById(R.id.message_item_body_me);
                    holder.messageTime=(TextView)vi.findViewById(R.id.message_item_time_me);
                    holder.messagePicture=(ImageView)vi.findViewById(R.id.message_item_picture_me);
                    holder.messageYellowCard1=(ImageView)vi.findViewById(R.id.message_item_status_me_yellow_card_1);
                    holder.messageYellowCard2=(ImageView)vi.findViewById(R.id.message_item_status_me_yellow_card_2);
                    holder.messageRedCard=(ImageView)vi.findViewById(R.id.message_item_status_me_red_card);
                    holder.messageStatus=(ImageView)vi.findViewById(R.id.message_item_status_me);
                    holder.messageSender.setTypeface(utils.robotoBlack);
                    holder.messageTime.setTypeface(utils.robotoLight);
                    holder.messageBody.setTypeface(utils.robotoLight);
                    vi.setTag( holder );

                    break;

                case TYPE_SYSTEM_MESSAGE:
                    smHolder = new ViewHolderSystemMessage();
                    vi = inflater.inflate(R.layout.message_online, null);
                    smHolder.smTitle=(TextView)vi.findViewById(R.id.message_online_username);
                    smHolder.smBody=(TextView)vi.findViewById(R.id.message_online_body);
                    smHolder.smTime=(TextView)vi.findViewById(R.id.message_online_time);
                    smHolder.smPicture=(ImageView)vi.findViewById(R.id.message_online_picture);
                    smHolder.smTitle.setTypeface(utils.robotoBlack);
                    smHolder.smTime.setTypeface(utils.robotoLight);
                    vi.setTag(smHolder);
                    break;

                // image (url) to view
                case TYPE_MEDIA_IMAGE_OTHERS:
                    // holder image
                    holderImage = new ViewHolderImage();
                    vi = inflater.inflate(R.layout.message_item_media, null);
                    holderImage.messageSender=(TextView)vi.findViewById(R.id.message_item_sender_media);
                    holderImage.messageTime=(TextView)vi.findViewById(R.id.message_item_time_media);
                    holderImage.messagePicture=(ImageView)vi.findViewById(R.id.message_item_picture_media);
                    holderImage.messageMediaImage= (ImageView) vi.findViewById(R.id.message_item_media_image);
                    holderImage.messageNewUser=(TextView)vi.findViewById(R.id.message_item_picture_media_new);
                    holderImage.messageNetworkAction= (ImageView) vi.findViewById(R.id.message_item_media_image_download);
                    holderImage.messageReport= (ImageView) vi.findViewById(R.id.message_item_media_report);
                    holderImage.messageProgress=(ProgressBar)vi.findViewById(R.id.message_item_media_image_progress);
                    holderImage.messageYellowCard1=(ImageView)vi.findViewById(R.id.message_item_media_yellow_card_1);
                    holderImage.messageYellowCard2=(ImageView)vi.findViewById(R.id.message_item_media_yellow_card_2);
                    holderImage.messageRedCard=(ImageView)vi.findViewById(R.id.message_item_media_red_card);
                    holderImage.messageSender.setTypeface(utils.robotoBlack);
                    holderImage.messageTime.setTypeface(utils.robotoLight);

                    vi.setTag( holderImage );

                    break;

                case TYPE_MEDIA_IMAGE_ME:
                    // holder image
                    holderImage = new ViewHolderImage();

                    vi = inflater.inflate(R.layout.message_item_media_me, null);
                    holderImage.messageSender=(TextView)vi.findViewById(R.id.message_item_sender_me_image);
                    holderImage.messageTime=(TextView)vi.findViewById(R.id.message_item_time_me_image);
                    holderImage.messagePicture=(ImageView)vi.findViewById(R.id.message_item_picture_me_image);
                    holderImage.messageMediaImage= (ImageView) vi.findViewById(R.id.message_item_media_image_me);
                    holderImage.messageNetworkAction= (ImageView) vi.findViewById(R.id.message_item_media_image_me_download);
                    holderImage.messageStatus=(ImageView)vi.findViewById(R.id.message_item_status_me_image);
                    holderImage.messageProgress=(ProgressBar)vi.findViewById(R.id.message_item_media_image_me_progress);
                    holderImage.messageYellowCard1=(ImageView)vi.findViewById(R.id.message_item_status_me_image_yellow_card_1);
                    holderImage.messageYellowCard2=(ImageView)vi.findViewById(R.id.message_item_status_me_image_yellow_card_2);
                    holderImage.messageRedCard=(ImageView)vi.findViewById(R.id.message_item_status_me_image_red_card);
                    holderImage.messageSender.setTypeface(utils.robotoBlack);
                    holderImage.messageTime.setTypeface(utils.robotoLight);

                    vi.setTag( holderImage );

                    break;

                case TYPE_UNREAD:
                    unreadHolder = new ViewHolderUnread();
                    vi = inflater.inflate(R.layout.unread_item, null);
                    unreadHolder.label=(TextView)vi.findViewById(R.id.unread_item_label);
                    // The label is looked up but not filled later in getView, so the text from the
                    // layout shows.
                    break;
            }
        }
        else {
            // need to set holder
            if (vi.getTag() instanceof ViewHolder) {
                // The holder is picked by the tag's class, not by the row type, so only the holder
                // matching the tag becomes non-null.
                holder=(ViewHolder) vi.getTag();
            }
            else if (vi.getTag() instanceof ViewHolderSystemMessage) {
                smHolder = (ViewHolderSystemMessage) vi.getTag();
            }
            else if (vi.getTag() instanceof ViewHolderUnread) {
                unreadHolder= (ViewHolderUnread) vi.getTag();
            }
            else if (vi.getTag() instanceof ViewHolderImage) {
                holderImage = (ViewHolderImage) vi.getTag();
            }

        }

        /***** Get each Model object from Arraylist ********/

        // Text message

        if ((data.size()>0) && ((type == TYPE_OTHERS) || (type == TYPE_ME))) {
            System.out.println("getView UNREAD TEST will get message at position: "+position);
            // data is indexed straight by list position: a text row at position p shows
            // data.get(p).
            tempValues = (Message)data.get(position);

            holder.messageSender.setText(tempValues.getSender());
            holder.messageBody.setText(tempValues.getBody());
            holder.messageTime.setText(tempValues.getTime());

            // set yellow/red card
            if (tempValues.getTimesReported() >= 3) {
                // The report count picks the cards: 0 or less shows none, 1 shows one yellow, 2
                // shows two yellows, and 3 or more shows two yellows and a red. Every branch sets
                // all three views because a recycled row may still show the previous message's
                // cards.
                holder.messageYellowCard1.setVisibility(View.VISIBLE);
                holder.messageYellowCard2.setVisibility(View.VISIBLE);
                holder.messageRedCard.setVisibility(View.VISIBLE);
            }
            else if (tempValues.getTimesReported() == 2) {
                holder.messageYellowCard1.setVisibility(View.VISIBLE);
                holder.messageYellowCard2.setVisibility(View.VISIBLE);
                holder.messageRedCard.setVisibility(View.GONE);
            }
            else if (tempValues.getTimesReported() == 1) {
                holder.messageYellowCard1.setVisibility(View.VISIBLE);
                holder.messageYellowCard2.setVisibility(View.GONE);
                holder.messageRedCard.setVisibility(View.GONE);
            }
            else {
                holder.messageYellowCard1.setVisibility(View.GONE);
                holder.messageYellowCard2.setVisibility(View.GONE);
                holder.messageRedCard.setVisibility(View.GONE);
            }

            // Rows by others show the sender's thumb from a local file when one exists; the chat
            // and private screens find that file and request missing thumbs in different ways.
            if (type == TYPE_OTHERS) {

                System.out.println("getView will get image from: "+tempValues.getPictureThumb());

                // on picture click listener
                holder.messagePicture.setOnClickListener(new onPictureClick(position));

                // Stays null unless a local thumb file is known; the decode step below runs only
                // when it is set.
                String localUserThumb = null;

                // On the chat screen a badge marks senders whose chat message count is 10 or less,
                // and the badge is hidden otherwise.
                if (chatActivity != null) {
                    // chat
                    if (tempValues.getChatMessagesCount() <= 10) {
                        holder.messageNewUser.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.messageNewUser.setVisibility(View.GONE);
                    }
                    // Chat thumb lookup: use the local file when Utils reports one; otherwise show
                    // a bundled no-picture drawable when the thumb path names one, or start an
                    // ImageDownloader into this ImageView.
                    if (Utils.existsLocalThumbForChatUser(SP, tempValues.getUserId(), false)) {
                        System.out.println("THUMB IMAGE local chat thumb exists");
                        localUserThumb = Utils.getChatUserThumbLocalPath(SP, tempValues.getUserId(), false);
                        System.out.println("THUMB IMAGE local chat thumb exists, and is: " + localUserThumb);
                    } else {
                        // if the path is the no thumb one, then set a resource for that. if not, will download.
                        if (tempValues.getPictureThumb().contains("ic_no_picture")) {
                            // The thumb path's name picks the bundled placeholder: male, female,
                            // or the neutral one for any other ic_no_picture path.
                            if (tempValues.getPictureThumb().contains("ic_no_picture_male_ed")) {
                                holder.messagePicture.setImageResource(R.drawable.ic_no_picture_male_ed);
                            } else if (tempValues.getPictureThumb().contains("ic_no_picture_female_ed")) {
                                holder.messagePicture.setImageResource(R.drawable.ic_no_picture_female_ed);
                            }
                            else {
                                holder.messagePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
                            }
                        }
                        else {
                            System.out.println("THUMB IMAGE local chat thumb DOES NOT exists. Position: " + position);
                            // The server prefix is stripped because the task posts the thumb path
                            // as a form field to the server's download_thumb_image endpoint and
                            // writes the result to this user's chat thumb path.
                            new ImageDownloader().download(tempValues.getPictureThumb().replace(MainActivity.server, ""), holder.messagePicture, SP, tempValues.getUserId());
                        }
                    }
                }
                else {
                    // private
                    holder.messageNewUser.setVisibility(View.GONE);

                    // check local thumb
                    if (Utils.existsLocalThumbForUser(SP, tempValues.getUserId())) {
                        // Private screen: no new-user badge. Use the local thumb when Utils has
                        // one, or else ask Utils to download it by POST and note the path in
                        // beingDownladedPrivate.
                        localUserThumb = Utils.getUserThumbLocalPath(SP, tempValues.getUserId());
                    }
                    else if (beingDownladedPrivate.indexOf(tempValues.getPictureThumb()) == -1) {
                        Utils.downloadThumbForUserViaPost(SP, tempValues.getUserId(), tempValues.getPictureThumb().replace(MainActivity.server, ""), true);
                        beingDownladedPrivate.add(tempValues.getPictureThumb().replace(MainActivity.server, ""));
                    }
                }


                // With no local thumb the chat screen keeps what was set above, a bundled
                // placeholder or the gray download drawable, while the private screen shows the
                // neutral placeholder.
                if (localUserThumb == null) {
                    System.out.println("getView local picture does not exist. Will load from local resource");
                    // load profile picture from local resources
                    if (chatActivity == null) {
                        holder.messagePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
                    }
                }
                else {
                    System.out.println("getView local picture does exist: "+localUserThumb);
                    // load profile picture from local enabled directory
                    Bitmap bmp = getBitmapFromMemCache(localUserThumb);

                    // On a cache miss the file is decoded scaled for a 50x50 target and cached
                    // under its path; a decode that returns null asks Utils to fetch the thumb
                    // again by POST.
                    if (bmp == null) {
                        try {
                            bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 50, 50);
                            System.out.println("getView local picture does exist and decoded correctly. Bmp = "+bmp);
                            if (bmp == null) {
                                System.out.println("getView local picture does exist and bmp decoding returned null.");
                                Utils.downloadThumbForUserViaPost(SP, tempValues.getUserId(), tempValues.getPictureThumb().replace(MainActivity.server, ""), true);
                            }
                            if (bmp != null)
                                addBitmapToMemoryCache(localUserThumb, bmp);
                        }
                        catch (OutOfMemoryError e) {
                            // The generic picture is shown this time only, not cached under the
                            // thumb path.
                            System.out.println("getView local picture does exist and gave OOM ");
                            bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                        }
                    }

                    // A cache miss whose decode gave nothing shows the neutral placeholder instead
                    // of a null bitmap.
                    if (bmp == null) {
                        System.out.println("getView local picture does exist and bmp is null.");
                        bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                    }
                    holder.messagePicture.setImageBitmap(bmp);
                }


            }
            else {
                // if type ME
                setMyPicture(holder.messagePicture);

                // check and set status (icon)
                switch (tempValues.getStatus()) {
                    // Status icon for the user's own message; a status outside these four cases
                    // leaves whatever icon the recycled view last showed.
                    case Message.STATUS_NEW:  // pending to be sent to server
                        holder.messageStatus.setImageResource(R.drawable.ic_msg_clock);
                        break;
                    case Message.STATUS_RECEIVED_BY_SERVER: // sucessfully sent to server
                        holder.messageStatus.setImageResource(R.drawable.ic_msg_received);
                        break;
                    case Message.STATUS_RECEIVED_BY_USER: // successfully sent to other device
                        holder.messageStatus.setImageResource(R.drawable.ic_msg_received_by_user_check);
                        break;
                    case Message.STATUS_READ_BY_USER: // read
                        holder.messageStatus.setImageResource(R.drawable.ic_msg_received_check_blue);
                        break;
                }
            }
        }


        // Media (images) message

        if ((data.size()>0) && ((type == TYPE_MEDIA_IMAGE_ME) || (type == TYPE_MEDIA_IMAGE_OTHERS))) {

            // Image rows also read data by list position.
            tempValues = (Message)data.get(position);
            if (tempValues.getUserId() == 0) {
                Log.i("APP", "APP: getUserId() = 0");
            }

            Log.i("APP", "APP: custom message adapter. pos: " + position + " mediaNetworkOk: " + tempValues.getMediaNetworkOk() + " getMediaImagePath: " + tempValues.getMediaImagePath());


            // The media picture is decoded from its local file, scaled for a 200x200 target and
            // cached under the absolute path. With no file the holder image is shown, and on chat
            // rows by others the report button is hidden.
            File imgFile = new File(tempValues.getMediaImagePath());
            if(imgFile.exists()){
                try {
                    Bitmap bmp = getBitmapFromMemCache(imgFile.getAbsolutePath());
                    if (bmp == null) {
                        bmp = Utils.decodeSampledBitmapFromPath(imgFile.getAbsolutePath(), 200, 200);
                        if (bmp != null)
                            addBitmapToMemoryCache(imgFile.getAbsolutePath(), bmp);
                    }
                    holderImage.messageMediaImage.setImageBitmap(bmp);
                } catch (OutOfMemoryError e) {
                    Log.i("APP", "APP: exception while decoding bmp. Path: " + tempValues.getMediaImagePath());
                    holderImage.messageMediaImage.setImageResource(R.drawable.ic_image_holder);
                }
            }
            else {
                holderImage.messageMediaImage.setImageResource(R.drawable.ic_image_holder);
                if ((chatActivity != null) && (type == TYPE_MEDIA_IMAGE_OTHERS))
                    holderImage.messageReport.setVisibility(View.GONE);
            }

            holderImage.messageSender.setText(tempValues.getSender());
            holderImage.messageTime.setText(tempValues.getTime());

            // set yellow/red card
            if (tempValues.getTimesReported() >= 3) {
                // Same card mapping as for text rows, applied to the image row's own views.
                holderImage.messageYellowCard1.setVisibility(View.VISIBLE);
                holderImage.messageYellowCard2.setVisibility(View.VISIBLE);
                holderImage.messageRedCard.setVisibility(View.VISIBLE);
            }
            else if (tempValues.getTimesReported() == 2) {
                holderImage.messageYellowCard1.setVisibility(View.VISIBLE);
                holderImage.messageYellowCard2.setVisibility(View.VISIBLE);
                holderImage.messageRedCard.setVisibility(View.GONE);
            }
            else if (tempValues.getTimesReported() == 1) {
                holderImage.messageYellowCard1.setVisibility(View.VISIBLE);
                holderImage.messageYellowCard2.setVisibility(View.GONE);
                holderImage.messageRedCard.setVisibility(View.GONE);
            }
            else {
                holderImage.messageYellowCard1.setVisibility(View.GONE);
                holderImage.messageYellowCard2.setVisibility(View.GONE);
                holderImage.messageRedCard.setVisibility(View.GONE);
            }



            // mediaNetworkOk drives the network state. Traced for a chat row by others: 0 shows
            // the network action icon over a 40% alpha image with report hidden; -1 hides the icon
            // at full opacity, shows the progress bar and hides report; any other value, such as
            // 1, hides the icon and progress at full opacity and shows report.
            if (tempValues.getMediaNetworkOk() == 0) {
                holderImage.messageNetworkAction.setVisibility(View.VISIBLE);
                holderImage.messageMediaImage.setAlpha((float) 0.4);
                if ((chatActivity != null) && (type == TYPE_MEDIA_IMAGE_OTHERS))
                    holderImage.messageReport.setVisibility(View.GONE);
            }
            else {
                holderImage.messageNetworkAction.setVisibility(View.GONE);
                holderImage.messageMediaImage.setAlpha(1.0F);
                if ((chatActivity != null) && (type == TYPE_MEDIA_IMAGE_OTHERS))
                    holderImage.messageReport.setVisibility(View.VISIBLE);
            }

            // This block runs after the one above, so it shows the report button again only for
            // a value other than 0, which keeps the hiding above.
            if (tempValues.getMediaNetworkOk() == -1) {
                holderImage.messageProgress.setVisibility(View.VISIBLE);
                if ((chatActivity != null) && (type == TYPE_MEDIA_IMAGE_OTHERS))
                    holderImage.messageReport.setVisibility(View.GONE);
            }
            else {
                holderImage.messageProgress.setVisibility(View.GONE);
                if ((chatActivity != null) && (type == TYPE_MEDIA_IMAGE_OTHERS) && (tempValues.getMediaNetworkOk() != 0))
                    holderImage.messageReport.setVisibility(View.VISIBLE);
            }

            // Listeners are made again on every bind, so a recycled view reports its current
            // position, not the one it was inflated for.
            holderImage.messageMediaImage.setOnClickListener(new onMessagePictureClick(position));

            holderImage.messageMediaImage.setOnLongClickListener(new onMessagePictureLongClick(position));

            // Rows by the user show the user's own picture and the send status icon, as text rows
            // do.
            if (type == TYPE_MEDIA_IMAGE_ME) {
                // type ME
                setMyPicture(holderImage.messagePicture);

                // check and set status (icon)
                switch (tempValues.getStatus()) {
                    case Message.STATUS_NEW:  // status 1: pending to be sent to server
                        holderImage.messageStatus.setImageResource(R.drawable.ic_msg_clock);
                        break;
                    case Message.STATUS_RECEIVED_BY_SERVER: // status 2: sucessfully sent to server
                        holderImage.messageStatus.setImageResource(R.drawable.ic_msg_received);
                        break;
                    case Message.STATUS_RECEIVED_BY_USER: // status 3: successfully sent to other device
                        holderImage.messageStatus.setImageResource(R.drawable.ic_msg_received_by_user_check);
                        break;
                    case Message.STATUS_READ_BY_USER: // status 4: read
                        holderImage.messageStatus.setImageResource(R.drawable.ic_msg_received_check_blue);
                        break;
                }
            }
            else {
                // type OTHERS

                // on picture click listener
                holderImage.messagePicture.setOnClickListener(new onPictureClick(position));

                // Unlike text rows, on the chat screen a missing thumb is requested through Utils
                // by POST instead of an ImageDownloader, and the private screen requests none;
                // both show the neutral placeholder until a local file is found.
                String localUserThumb = null;

                if (chatActivity != null) {
                    // chat
                    if (tempValues.getChatMessagesCount() <= 10) {
                        holderImage.messageNewUser.setVisibility(View.VISIBLE);
                    }
                    else {
                        holderImage.messageNewUser.setVisibility(View.GONE);
                    }
                    // The report listener is set only on the chat screen; the private screen hides
                    // the button.
                    holderImage.messageReport.setOnClickListener(new onReportClick(position));
                    if (Utils.existsLocalThumbForChatUser(SP, tempValues.getUserId(), false)) {

                        localUserThumb = Utils.getChatUserThumbLocalPath(SP, tempValues.getUserId(), false);

                    }
                    else {
                        System.out.println("APP: tempValues: "+tempValues.toString()+" tempValues.getUserId(): "+tempValues.getUserId()+" tempValues.getPictureThumb(): "+tempValues.getPictureThumb());
                        Utils.downloadThumbForUserViaPost(SP, tempValues.getUserId(), tempValues.getPictureThumb().replace(MainActivity.server, ""), true);
                    }
                }
                else {
                    // private
                    holderImage.messageReport.setVisibility(View.GONE);
                    holderImage.messageNewUser.setVisibility(View.GONE);

                    // check local thumb
                    if (Utils.existsLocalThumbForUser(SP, tempValues.getUserId())) {
                        localUserThumb = Utils.getUserThumbLocalPath(SP, tempValues.getUserId());
                    }
                }


                if (localUserThumb == null) {
                    System.out.println("getView local picture does not exist. Will load from local resource");
                    // load profile picture from local resources
                    holderImage.messagePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);
                }
                else {
                    System.out.println("getView local picture does exist: "+localUserThumb);

                    // load profile picture from local enabled directory
                    Bitmap bmp = getBitmapFromMemCache(localUserThumb);

                    // Same cache-then-decode order and 50x50 target as text rows, but a null
                    // decode does not start a new download here.
                    if (bmp == null) {
                        try {
                            bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 50, 50);
                            if (bmp != null)
                                addBitmapToMemoryCache(localUserThumb, bmp);
                        }
                        catch (OutOfMemoryError e) {
                            // shown this time only, not cached under the thumb path
                            bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                        }
                    }

                    holderImage.messagePicture.setImageBitmap(bmp);


                }
            }
        }

        /************  System message  ***********/
        if ((systemMessages.size() > 0) &&  (type == TYPE_SYSTEM_MESSAGE)) {
            // listPosToSysMessage turns the list position into an index in systemMessages; for
            // example, if position 7 maps to 2, the row shows systemMessages.get(2).
            tempValuesSM = (SystemMessage) systemMessages.get(listPosToSysMessage.get(position));

            smHolder.smTitle.setText(tempValuesSM.getTitle());
            smHolder.smBody.setText(tempValuesSM.getBody());
            smHolder.smTime.setText(tempValuesSM.getTime());

            Log.i("APP", "APP: will set default image: ");
            Log.i("APP", "APP: will set image resource: "+tempValuesSM.getPicture());

            // The picture is loaded through Universal Image Loader's singleton, not the
            // imageLoader field, using the options built in the constructor.
            ImageLoader.getInstance().displayImage(tempValuesSM.getPicture(), smHolder.smPicture, options);
            Log.i("APP", "APP: will set image resource: OK");
        }

        if ((systemMessages.size() == 0) &&  (type == TYPE_SYSTEM_MESSAGE)) {
        }

        // The recycled or newly inflated row, now bound to this position.
        return vi;
    }

    /**
     * Cache-first load at the 200x200 media target; an OutOfMemoryError from decoding goes to the
     * caller. BitmapLoaderTask calls it on a background thread.
     */
    public Bitmap loadBitmap(String path) throws OutOfMemoryError {
        Bitmap bmp = getBitmapFromMemCache(path);

        if (bmp == null) {
            bmp = Utils.decodeSampledBitmapFromPath(path, 200, 200);
            if (bmp != null)
                addBitmapToMemoryCache(path, bmp);
        }
        return bmp;
    }

    /**
     * Adds only when the key is absent, so a second put for the same path is ignored and not
     * counted. Each new key gets the next number in cachePosToKey, which drives the count-based
     * eviction below.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            cache.put(key, bitmap);
            cacheSize += sizeOf(bitmap);

            cachePosToKey.put(cachedItems, key);
            cachedItems++;
            Log.i("APP", "APP: cache size: "+cacheSize+" bytes");
            // The count here is of keys this adapter tracked, not of bytes. The LruCache may
            // already have evicted some of these entries by its own size limit, so cache.get can
            // return null below; such an entry is only dropped from the map.
            if (cachePosToKey.size() > (cacheDistance*2)) {
                Log.i("APP", "APP: cache items size: " + cachePosToKey.size());
                try {
                    // Evict the oldest key, cacheDistance*2 + 1 insertions back. With
                    // cacheDistance 2 and cachedItems at 5 after this insert, j is 0, so the key
                    // added first is dropped. Keys are numbered in insertion order, so the map
                    // keeps the newest four keys.
                    int j = cachedItems - (cacheDistance * 2) - 1;
                    // Bytes are subtracted only if the LruCache still held the entry.
                    Bitmap old = cache.get(cachePosToKey.get(j));
                    if (old != null)
                        cacheSize -= sizeOf(old);
                    cache.remove(cachePosToKey.get(j));
                    cachePosToKey.remove(j);
                    Log.i("APP", "APP: cache item removed at position: " + j);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Null means not cached: never added, or evicted by the LruCache size limit or by the key
     * count in addBitmapToMemoryCache.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return cache.get(key);
    }

    /**
     * Bitmap size in bytes by API level: row bytes times height before API 12, getByteCount up to
     * API 18, and getAllocationByteCount from API 19, which counts the whole allocated buffer. It
     * feeds only the logged cacheSize, not the LruCache's kilobyte measure.
     */
    public static int sizeOf(Bitmap data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            return data.getRowBytes() * data.getHeight();
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return data.getByteCount();
        else
            return data.getAllocationByteCount();
    }

    /**
     * Shows the user's own picture, decoded from picturePath when that is not the text "null".
     * Otherwise it shows a bundled placeholder chosen by gender: "F" female, any other value but
     * "null" male, and "null" neutral. Placeholders are cached under their resource id as text, so
     * one decode serves every own row.
     */
    private void setMyPicture(ImageView picture) {

        if (!picturePath.equals("null")) {
            // Cleared first, so if an Exception is caught below the row is left empty instead of
            // showing a recycled picture.
            picture.setImageDrawable(null);
            try {
                // get local picture
                Bitmap bmp = getBitmapFromMemCache(picturePath);
                if (bmp == null) {
                    bmp = Utils.decodeSampledBitmapFromPath(picturePath, 50, 50);
                    if (bmp != null)
                        addBitmapToMemoryCache(picturePath, bmp);
                }
                picture.setImageBitmap(bmp);

            }
            catch (Exception e) {
                Log.e("error","APP: error en setProfilePicture");
            }
        }
        else {
            Log.i("info","APP: profile_picture_path null");
            if (!gender.equals("null")) {
                if (gender.equals("F")) {
                    Bitmap bmp = getBitmapFromMemCache(String.valueOf(R.drawable.ic_no_picture_female_ed));
                    if (bmp == null) {
                        bmp =  Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_female_ed, 50, 50);
                        if (bmp != null)
                            addBitmapToMemoryCache(String.valueOf(R.drawable.ic_no_picture_female_ed), bmp);
                    }
                    picture.setImageBitmap(bmp);
                }
                else {
                    Bitmap bmp = getBitmapFromMemCache(String.valueOf(R.drawable.ic_no_picture_male_ed));
                    if (bmp == null) {
                        bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_male_ed, 50, 50);
                        if (bmp != null)
                            addBitmapToMemoryCache(String.valueOf(R.drawable.ic_no_picture_male_ed), bmp);
                    }
                    picture.setImageBitmap(bmp);
                }
            }
            else {
                Bitmap bmp = getBitmapFromMemCache(String.valueOf(R.drawable.ic_no_picture_no_gender_ed));
                if (bmp == null) {
                    bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                    if (bmp != null)
                        addBitmapToMemoryCache(String.valueOf(R.drawable.ic_no_picture_no_gender_ed), bmp);
                }
                picture.setImageBitmap(bmp);
            }
        }

    }

    //****** setUnreadPos(): sets the position of unread message position
    public void setUnreadPos(int unreadPos) {
        this.unreadPos = unreadPos;
    }

    public int getUnreadPos() {
        return this.unreadPos;
    }

    /**
     * Starts a thumb download for one ImageView and marks the view with a DownloadedDrawable that
     * points to the task. A second request for the same URL on the same view is dropped, and a
     * different URL cancels the earlier task first.
     */
    public class ImageDownloader {

        // start download thread
        public void download(String url, ImageView imageView, SharedPreferences SP, int serverUserId) {
            Log.i("APP", "APP: THUMB DOWNLOAD download() imaveView: "+imageView.toString());
            // True when no task is bound to this view, or when the bound task was for another URL
            // and has just been cancelled.
            if (cancelPotentialDownload(url, imageView)) {
                StartUserThumbDownload task = new StartUserThumbDownload(imageView);
                DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                Log.i("APP", "APP: THUMB DOWNLOAD download() downloadedDrawable: "+downloadedDrawable.toString());

                Log.i("APP", "APP: THUMB DOWNLOAD download() downloadedDrawable get test (before set): "+imageView.getDrawable().toString());

                // The placeholder is set before execute, so in onPostExecute the task can check it
                // is still the one bound to the view.
                imageView.setImageDrawable(downloadedDrawable);

                Log.i("APP", "APP: THUMB DOWNLOAD download() downloadedDrawable get test: "+imageView.getDrawable().toString());

                // url is kept for cancelPotentialDownload to compare; the data object carries what
                // the background thread needs, with the target path taken from Utils for this
                // user.
                task.url = url;
                CustomAdapterMessage.DownloadResultDataType d = new CustomAdapterMessage.DownloadResultDataType();
                d.userId = serverUserId;
                d.thumbUrl = url;
                d.targetPath = Utils.getChatUserThumbLocalPath(SP, serverUserId, false);
                task.execute(d);
            }
        }
    }

    /**
     * Decides whether a new download may start for this view. Example: the view is bound to a task
     * for a.jpg; asking for b.jpg cancels that task with interruption and returns true, while
     * asking for a.jpg again returns false.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        com.talralor.chat.CustomAdapterMessage.StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl==null) || (!bitmapUrl.equals(url))) {
                System.out.println("getView will cancel download: " + bitmapDownloaderTask.url);
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the task bound to the view through a DownloadedDrawable, or null when the view shows
     * any other drawable or the weakly held task has been collected.
     */
    private static StartUserThumbDownload getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Log.i("APP", "APP: THUMB DOWNLOAD getBitmapDownloaderTask imageView: "+imageView.toString());
            Drawable drawable = imageView.getDrawable();
            Log.i("APP", "APP: THUMB DOWNLOAD getBitmapDownloaderTask drawable: "+drawable.toString());
            if (drawable instanceof DownloadedDrawable) {
                CustomAdapterMessage.DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Downloads one chat user's thumb by POST, stores it at the target path and decodes it in the
     * background. On the UI thread it caches the bitmap under that user's thumb path and shows it
     * only if the view is still bound to this task.
     */
    class StartUserThumbDownload extends AsyncTask<DownloadResultDataType, DownloadResultDataType, DownloadResultDataType> {
        /**
         * Compared by cancelPotentialDownload to spot a repeat request on the same view.
         */
        public String url;
        private WeakReference<ImageView> imageViewReference;
        private ImageView iv;

        public StartUserThumbDownload(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            iv = imageView;
            Log.i("APP", "APP: THUMB DOWNLOAD StartUserThumbDownload() task id: "+this.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD StartUserThumbDownload() imageViewReference: "+imageViewReference.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD StartUserThumbDownload() imaveView: "+imageView.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD StartUserThumbDownload() imageView getDrawable: "+iv.getDrawable().toString());
        }

        @Override
        protected void onPreExecute() {
            Log.i("APP", "APP: THUMB DOWNLOAD onPreExecute() task id: "+this.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD onPreExecute() imageViewReference: "+imageViewReference.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD onPreExecute() imaveView: "+iv.toString());
            Log.i("APP", "APP: THUMB DOWNLOAD onPretExecute() imageView getDrawable: "+iv.getDrawable().toString());
            Log.i("APP", "APP: THUMB DOWNLOAD onPretExecute() imageViewReference getDrawable: "+imageViewReference.get().getDrawable());
        }

        @Override
        protected DownloadResultDataType doInBackground(DownloadResultDataType... params) {
            // Only the first parameter is used; download passes exactly one.
            CustomAdapterMessage.DownloadResultDataType d = params[0];

            try {
                // Form body with the stored uid and the thumb path relative to the server.
                String postParams = "uid="+Utils.getData(SP, "uid")+"&path="+d.thumbUrl;
                Log.i("APP", "APP: THUMB DOWNLOAD. postParams: "+postParams);
                HttpURLConnection connection = null;
                OutputStream output = null;
                InputStream input = null;

                try {
                    // Connect and read each time out after 5 seconds; a timeout lands in the inner
                    // catch and gives a null result.
                    connection = (HttpURLConnection) new URL(MainActivity.server + "users/download_thumb_image").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent", MainActivity.userAgent);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    // Getting the output stream opens the connection, and closing it sends the
                    // body before the status is read.
                    OutputStream os = connection.getOutputStream();
                    os.write(postParams.getBytes());
                    os.flush();
                    os.close();
                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    connection.connect();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage());
                        // Returning inside the try still runs the finally block, which closes the
                        // streams and disconnects.
                        d.result = null;
                        return d;
                    }
                    connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();
                    String filePath = d.targetPath;
                    Log.i("APP", "APP: THUMB DOWNLOAD filePath: "+filePath);
                    // written beside the thumb and moved in only when complete, so a cancelled
                    // or broken download leaves no partial thumb
                    output = new FileOutputStream(filePath + ".part");
                    // Copies up to 4096 bytes a read until the stream reports -1 at its end.
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            input.close();
                            // A cancelled task returns null instead of the data object; AsyncTask
                            // then calls onCancelled rather than onPostExecute.
                            return null;
                        }
                        total += count;
                        output.write(data, 0, count);
                    }
                    output.close();
                    // Once moved, the image check and the decode below read the file at its final
                    // path.
                    new File(filePath + ".part").renameTo(new File(filePath));
                    // check if it is an image
                    if (Utils.isImage(new File(filePath))) {

                        Log.i("APP", "APP: THUMB DOWNLOAD is an image");

                        try {
                            // Decodes at full size first. Only on OutOfMemoryError does it retry
                            // with the sampled decoder at a 100x100 target, and a second failure
                            // gives a null result while keeping the file.
                            d.bmp = BitmapFactory.decodeFile(filePath);
                            Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly");
                        }
                        catch (OutOfMemoryError e) {
                            try {
                                // try the sampled (smaller size) decoder
                                d.bmp = Utils.decodeSampledBitmapFromPath(filePath, 100, 100);
                                Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible");
                            }
                            catch (OutOfMemoryError e2) {
                                d.result = null;
                                return d;
                            }
                        }
                        // "1" marks success; onPostExecute only tests the field against null.
                        d.result = "1";
                    }
                    else {
                        Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
                        d.result = null;
                        return d;
                    }
                } catch (Exception e) {
                    // Any exception in the request, copy or decode gives a null result instead of
                    // propagating.
                    Log.i("APP", "APP: MEDIA DOWNLOAD Exception: "+e.toString());
                    d.result = null;
                    return d;
                } finally {
                    // Closing a stream that the copy already closed is harmless, so both are
                    // closed here whatever path led out of the try.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }
                Log.i("APP", "APP: THUMB DOWNLOAD OK");

                Log.i("APP", "APP: THUMB DOWNLOAD doInBackground() task id: "+this.toString());
                Log.i("APP", "APP: THUMB DOWNLOAD doInBackground() imageViewReference: "+imageViewReference.toString());

                return d;

            } catch (Exception e) {
                Log.i("APP", "APP: THUMB DOWNLOAD Excection.: "+e.toString());
                Log.i("doInBackground", "EXCEPTION");
                // Outer catch: the full stack trace goes to the error log and the result is null.
                final StringWriter result = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(result);
                e.printStackTrace(printWriter);
                Log.e("ERROR", result.toString());

                d.result = null;
            }

            return d;
        }

        /**
         * Runs on the UI thread. A null result string means failure and leaves the view as it is.
         * On success the bitmap is cached under the user's chat thumb path, so later getView calls
         * find it there.
         */
        @Override
        protected void onPostExecute(CustomAdapterMessage.DownloadResultDataType result) {

            Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute");

            Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageViewReference getDrawable: "+imageViewReference.get().getDrawable());

            if (isCancelled()) {
                result.result = null;
                Log.i("APP", "APP: THUMB DOWNLOAD cancelled");
            }

            if (result.result == null) {
                Log.i("APP", "APP: THUMB DOWNLOAD exception");
            }
            else {
                Log.i("APP", "APP: THUMB DOWNLOAD not exception");

                // The key is built with the same Utils call getView uses for chat thumbs, so both
                // find the same cache entry.
                String localUserThumb = Utils.getChatUserThumbLocalPath(SP, result.userId, false);

                if (result.bmp != null) {
                    Log.i("APP", "APP: THUMB DOWNLOAD bpm is not null");
                    addBitmapToMemoryCache(localUserThumb, result.bmp);
                }

                if (imageViewReference != null) {
                    Log.i("APP", "APP: THUMB DOWNLOAD imageViewReference is not null");
                    Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageViewReference: "+imageViewReference.toString());

                    ImageView imageView = imageViewReference.get();

                    Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageView: "+imageView.toString());
                    Log.i("APP", "APP: THUMB DOWNLOAD onPostExecute() imageView getDrawable: "+imageView.getDrawable().toString());

                    // A recycled view bound to a newer task holds a different DownloadedDrawable,
                    // so this older result is cached but not shown.
                    CustomAdapterMessage.StartUserThumbDownload bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                    // Change bitmap only if this process is still associated with it
                    if (this == bitmapDownloaderTask) {
                        Log.i("APP", "APP: THUMB DOWNLOAD will update bmp");
                        imageView.setImageBitmap(result.bmp);
                    }
                    else {
                        Log.i("APP", "APP: THUMB DOWNLOAD is not this");
                    }
                }
            }


        }



    }

    /**
     * Carries one download's input (user id, relative thumb URL, target path) to the background
     * thread and its output (bitmap and result marker) back to the UI thread.
     */
    class DownloadResultDataType {
        /**
         * Non-null only on success, when it is set to "1".
         */
        public String result;
        Bitmap bmp;
        SharedPreferences SP;
        String thumbUrl;
        String targetPath;
        int userId;
    }

    /**
     * Gray placeholder that ties an ImageView to its running download. It holds the task weakly,
     * so the drawable does not keep a finished task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<StartUserThumbDownload> bitmapDownloaderTaskReference;

        public DownloadedDrawable(StartUserThumbDownload bitmapDownloaderTask) {
            super(Color.GRAY);
            bitmapDownloaderTaskReference = new WeakReference<StartUserThumbDownload>(bitmapDownloaderTask);
        }

        /**
         * Null once the task has been collected; callers treat that as no download bound.
         */
        public StartUserThumbDownload getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }


    /**
     * Sends a tap on the sender picture to the chat screen with the row position; the tap does
     * nothing when privateActivity is set.
     */
    public class onPictureClick implements View.OnClickListener {
        private final int pos;

        public onPictureClick(int loc) {
            pos = loc;
        }

        @Override
        public void onClick(View v) {

            if (privateActivity == null) {
                chatActivity.onPictureClick(pos);
            }
        }

    }

    /**
     * Same rule as onPictureClick, for the report button on chat image rows.
     */
    public class onReportClick implements View.OnClickListener {
        private final int pos;

        public onReportClick(int loc) {
            pos = loc;
        }

        @Override
        public void onClick(View v) {

            if (privateActivity == null) {
                chatActivity.onReportClick(pos);
            }
        }

    }

    /**
     * Media image taps go to the private screen when it is set and to the chat screen otherwise,
     * with the row position as the data index.
     */
    public class onMessagePictureClick implements View.OnClickListener {
        private final int pos;

        public onMessagePictureClick(int loc) {
            pos = loc;
        }

        @Override
        public void onClick(View v) {
            if (privateActivity != null) {
                privateActivity.onMessagePictureClick(pos);
            }
            else {
                chatActivity.onMessagePictureClick(pos);
            }

        }

    }

    public class onMessagePictureLongClick implements View.OnLongClickListener {
        private final int pos;

        public onMessagePictureLongClick(int loc) {
            pos = loc;
        }

        @Override
        public boolean onLongClick(View v) {
            if (privateActivity != null) {
                privateActivity.onMessagePictureLongClick(pos);
            }
            else {
                chatActivity.onMessagePictureLongClick(pos);
            }
           // Returning true consumes the long press, so no plain click fires after it.
           return true;
        }

    }




    /********** memory cache for user thumbs **********/


    public HashMap<Integer, String> cachePosToKey = new HashMap<Integer, String>();



    /**** Class to load thumbnails efficiently **********/
    public class BitmapLoader {
        /**
         * Loads a path into the view on a background task through loadBitmap, at the 200x200
         * target.
         */
        public void load(String path, ImageView imageView) {
            BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            task.execute(path);
        }

    }

    /**
     * Background decode for one ImageView; the view is held weakly and set only if it is still
     * reachable when the task ends.
     */
    class BitmapLoaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params[0]);
        }
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Polls once a second, up to four times, for this user's chat thumb file and shows it in the
     * holder's picture once it appears. Example: a file written 2.5 s after the call is seen at
     * the third check, about 3 s in, while one written after 4 s is not shown by this call.
     */
    public void checkForDownloadedThumbForChat(int serverUserId, ViewHolder holder) {
        if (beingCheckedDownladedChatThumb.indexOf(serverUserId) <= -1) {
            // add to array list
            beingCheckedDownladedChatThumb.add(serverUserId);
            // start async check
            Log.i("APP", "APP: THUMB CHECK started");

            // The path is built here as the chat_thumbs_path preference, a slash, the user id and
            // .jpg; with the preference unset, getData gives the text "null" as the directory.
            String directory = getData(SP, "chat_thumbs_path");
            String thumbPath = directory + "/" + serverUserId + ".jpg";

            Log.i("APP", "APP: THUMB CHECK will search for path: " + thumbPath);

            // Carries the path to the worker and the success flag back to onPostExecute; the
            // holder is stored, but the task uses its own weak reference to the picture view.
            class CheckDownloadThumbForChatDataType {
                ViewHolder holder;
                String thumbPath;
                Boolean success = false;
            }

            final CheckDownloadThumbForChatDataType d = new CheckDownloadThumbForChatDataType();
            d.thumbPath = thumbPath;
            d.holder = holder;

            // polls for the thumb file and shows it once it exists
            class StartCheckDownloadedThumbForChat extends AsyncTask<CheckDownloadThumbForChatDataType, CheckDownloadThumbForChatDataType, CheckDownloadThumbForChatDataType> {


                private final WeakReference<ImageView> imageViewReference;

                public StartCheckDownloadedThumbForChat(ImageView imageView) {
                    // Use a WeakReference to ensure the ImageView can be garbage collected
                    imageViewReference = new WeakReference<ImageView>(imageView);
                }

                @Override
                protected CheckDownloadThumbForChatDataType doInBackground(CheckDownloadThumbForChatDataType... params) {

                    CheckDownloadThumbForChatDataType d = params[0];

                    // Sleeps before each check, so the first look comes one second after the start
                    // and the last about four seconds after.
                    for (int i = 0; i < 4; i++) {

                        Log.i("APP", "APP: THUMB CHECK sleeping");
                        SystemClock.sleep(1000 * 1);

                        File f = new File(d.thumbPath);
                        if (f.exists()) {
                            Log.i("APP", "APP: THUMB CHECK file located");
                            d.success = true;
                            break;
                        }
                        else {
                            Log.i("APP", "APP: THUMB CHECK file doesn't exist");
                        }
                    }
                    return d;
                }

                @Override
                protected void onPostExecute(CheckDownloadThumbForChatDataType d) {

                    if (d.success) {
                        Log.i("APP", "APP: THUMB CHECK success");

                        if (imageViewReference != null) {
                            ImageView imageView = imageViewReference.get();
                            if (imageView != null) {

                                // Same cache-then-decode order and 50x50 target as getView, keyed
                                // by the polled path.
                                Bitmap bmp = getBitmapFromMemCache(d.thumbPath);
                                if (bmp == null) {
                                    try {
                                        bmp = Utils.decodeSampledBitmapFromPath(d.thumbPath, 50, 50);
                                        if (bmp != null)
                                            addBitmapToMemoryCache(d.thumbPath, bmp);
                                    } catch (OutOfMemoryError e) {
                                        // shown this time only, not cached under the thumb path
                                        bmp = Utils.decodeSampledBitmapFromResource(res, R.drawable.ic_no_picture_no_gender_ed, 50, 50);
                                    }
                                }
                                imageView.setImageBitmap(bmp);

                            }
                        }

                    } else {
                        Log.i("APP", "APP: THUMB CHECK not success");
                    }


                }
            }
            new StartCheckDownloadedThumbForChat(holder.messagePicture).execute(d);

        }
    }


    /**
     * Reads a string preference and gives the text "null" when the key is missing, the same text
     * setMyPicture treats as no value.
     */
    public static String getData(SharedPreferences SP, String varName) {
        String varData=SP.getString(varName,"null");
        return varData;
    }

}
