/*
 * Lists the other users online in one chat channel and opens a profile dialog for any of them.
 * onCreate reads the channel id and name from the launching intent, loads fonts and starts
 * GetOnlineUsers. That task posts the channel id and stored "uid" to the server off the UI thread,
 * then parses the XML reply into OnlineUser entries in CustomListViewValuesArr. When at least one
 * user remains, bindAdapter hands that list to CustomAdapterOnlineUser. onItemClick takes a list
 * position and builds the profile dialog, then either decodes a local thumbnail or calls
 * downloadOriginalPictureForProfile, whose task saves the picture to disk and shows it in the
 * dialog.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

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

public class OnlineUsersActivity extends Activity {
    /**
     * Default shared preferences, set in onCreate before GetOnlineUsers starts; getData, the
     * adapter and the download task all read "uid", "username" and paths from it.
     */
    SharedPreferences SP;

    ListView onlineUsersList;
    CustomAdapterOnlineUser adapter;
    /**
     * Set to this activity in bindAdapter and passed as the adapter's first argument; null until
     * the first non-empty user list arrives.
     */
    public OnlineUsersActivity CustomListView = null;
    /**
     * Filled only by GetOnlineUsers.onPostExecute and shared with the adapter, so the position
     * given to onItemClick indexes this same list.
     */
    ArrayList<OnlineUser> CustomListViewValuesArr = new ArrayList<OnlineUser>();

    ImageLoader imageLoader;

    public Typeface robotoCondensedRegular;
    public Typeface robotoCondensedLight;
    public Typeface robotoCondensedBold;
    public Typeface robotoLight;
    public Typeface robotoBlack;

    /**
     * Both point at views inside the most recently opened profile dialog; onItemClick reassigns
     * them and the download task writes to whatever they reference when it finishes.
     */
    public ImageView selectedProfilePicture;
    public ProgressBar profilePictureDownloadProgress;

    public TextView subtitle;

    public Integer channelId;
    public String channelName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_users);

        onlineUsersList = (ListView) findViewById(R.id.online_users_list);
        // The loading spinner doubles as the list's empty view, so it shows until an adapter with
        // rows is set; the no-result branches in GetOnlineUsers hide it by hand.
        onlineUsersList.setEmptyView(findViewById(R.id.online_users_loading));
        subtitle = (TextView)(findViewById(R.id.online_users_label1));

        imageLoader = ImageLoader.getInstance();

        // getInt returns 0 when "channelId" is absent, and getExtras returns null when the intent
        // carries no extras at all.
        channelId = getIntent().getExtras().getInt("channelId");
        channelName = getIntent().getExtras().getString("channelName");

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        setFonts();

        TextView label1 = (TextView) findViewById(R.id.online_users_label1);

        label1.setTypeface(robotoLight);

        // The channel id is the task's only argument; the request and parsing run in
        // GetOnlineUsers below.
        new GetOnlineUsers().execute(channelId);
    }

    /**
     * Used as the dialog's context in onItemClick.
     */
    final Context context = this;

    private void setFonts()
    {
        robotoCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        robotoCondensedLight = Typeface.createFromAsset(getAssets(),  "fonts/RobotoCondensed-Light.ttf");
        robotoCondensedRegular = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        robotoLight = Typeface.createFromAsset(getAssets(),  "fonts/Roboto-Light.ttf");
        robotoBlack = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Black.ttf");
    }

    public String getData(String varName)
    {
        // When the key is absent the result is the four-letter text "null", not a null reference,
        // and callers put that text straight into post data.
        String varData = SP.getString(varName, "null");
        return varData;
    }

    /**
     * Builds a fresh adapter over the shared list each time it is called, which happens once per
     * GetOnlineUsers result that has users.
     */
    public void bindAdapter() {
        CustomListView = this;
        Resources res =getResources();

        adapter = new CustomAdapterOnlineUser(CustomListView, CustomListViewValuesArr, res, imageLoader, this, SP);

        onlineUsersList.setAdapter(adapter);
    }

    public void onItemClick(int mPosition)
    {
        // mPosition must be a valid index into CustomListViewValuesArr; get throws
        // IndexOutOfBoundsException otherwise.
        final OnlineUser user = CustomListViewValuesArr.get(mPosition);
        Log.i("APP", "APP db test. selected user id is: " + user.getId());

        // Create custom dialog object
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_dialog);

        TextView userName = (TextView) dialog.findViewById(R.id.profile_dialog_username);
        TextView status = (TextView) dialog.findViewById(R.id.profile_dialog_status);
        TextView gender = (TextView) dialog.findViewById(R.id.profile_dialog_gender);

        profilePictureDownloadProgress = (ProgressBar)dialog.findViewById(R.id.profile_dialog_picture_loading);
        // Hidden until the download task's onPreExecute shows it.
        profilePictureDownloadProgress.setVisibility(View.GONE);

        View reportButton = dialog.findViewById(R.id.profile_report_user);
        reportButton.setVisibility(View.GONE);

        userName.setTypeface(robotoCondensedBold);
        status.setTypeface(robotoLight);
        gender.setTypeface(robotoLight);

        selectedProfilePicture = (ImageView) dialog.findViewById(R.id.profile_dialog_image);
        Button pmButton = (Button) dialog.findViewById(R.id.profile_private_message);

        userName.setText(user.getUserName());
        status.setText(user.getStatus());
        // Only "F" and "M" produce a gender label; any other value leaves the layout's own text.
        if(user.getGender().equals("F"))
        {
            gender.setText("Mujer - "+user.getAge()+" años");
        }else if(user.getGender().equals("M")){
            gender.setText("Hombre - "+user.getAge()+" años");
        }

        // A picture URL containing "no_picture" marks a user with no uploaded image; that branch
        // shows a bundled placeholder chosen by gender and makes no network call.
        if(!user.getPictureOriginal().contains("no_picture")){ //no_picture.jpg, iré la predeterminada dependiendo del sexo

            // A local copy found through Utils is decoded at 300x300 and shown at once, so the
            // server is not asked again.
            if(Utils.existsLocalThumbForChatUser(SP, user.getId(), true)) { //here I want to check if LOCAL THUMB exists or download real original
                String localUserThumb = Utils.getChatUserThumbLocalPath(SP, user.getId(), true);
                Log.i("APP", "APP: THUMB local: " + localUserThumb);
                Bitmap bmp;
                try {
                    bmp = Utils.decodeSampledBitmapFromPath(localUserThumb, 300, 300);
                } catch (OutOfMemoryError e1) {
                    bmp = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_no_picture_no_gender_ed, 300, 300);
                }
                selectedProfilePicture.setImageBitmap(bmp);
            }else{
                Log.i("APP", "APP: there is no THUMB local, will download it now. ");
                // Removes the server prefix that GetOnlineUsers prepended, so the request carries
                // the server-relative path: server + "img/a.jpg" becomes "img/a.jpg".
                String serverPath = user.getPictureOriginal().replace(MainActivity.server, "");
                downloadOriginalPictureForProfile(serverPath, user.getId());
            }
        }else{
            //el usuario no tien puesta imagen, ponemos la predeterminada.
            if(user.getGender()!=null) {
                if (user.getGender().equals("M")) {
                    selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_male_ed); //ic_no_picture_male
                } else {
                    selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_female_ed); //ic_no_picture_female
                }
            }else{
                //el usuario no selecciono un sexo aun, ponemos la de default
                selectedProfilePicture.setImageResource(R.drawable.ic_no_picture_no_gender_ed); //ic_no_picture_no_gender
            }
        }

        pmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent onlineUsersIntent = new Intent(getApplicationContext(), PrivateActivity.class);
                // Putting OnlineUser into the intent requires the class to be Serializable or
                // Parcelable; PrivateActivity receives the tapped user as "peerUser".
                onlineUsersIntent.putExtra("peerUser", user);
                onlineUsersIntent.putExtra("fromNotification", true);
                startActivity(onlineUsersIntent);
            }
        });

        // Display dialog box
        dialog.show();
        RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.profile_dialog_container);
    }

    /**
     * path is server-relative; serverUserId names both the saved file and the user whose picture
     * onPostExecute shows.
     */
    private void downloadOriginalPictureForProfile(String path, int serverUserId)
    {
        // Carries the inputs and the outcome through the task as one object; result is "1" when
        // the file was saved and decoded, null on any failure.
        class DownloadResultDataType
        {
            public String result;
            SharedPreferences SP;
            String thumbUrl;
            String targetPath;
            int userId;
        }

        DownloadResultDataType d = new DownloadResultDataType();
        d.result = null;
        d.SP = SP;
        d.userId = serverUserId;
        d.thumbUrl = path;
        // For user 42 this is "<chat_original_thumbs_path>/42.jpg"; onPostExecute rereads the
        // picture via Utils.getChatUserThumbLocalPath(SP, serverUserId, true), so that call must
        // resolve to this same file for the new picture to appear.
        d.targetPath = getData("chat_original_thumbs_path")+"/"+serverUserId+".jpg";

        class StartUserThumbDownload extends AsyncTask<DownloadResultDataType, DownloadResultDataType, DownloadResultDataType> {

            /**
             * Created with the task and tied to the activity; onPreExecute shows it and
             * onPostExecute dismisses it.
             */
            private ProgressDialog dialog2 = new ProgressDialog(OnlineUsersActivity.this);

            @Override
            protected void onPreExecute() {
                dialog2.setMessage("Descargando imagen...");
                dialog2.show();
                Log.i("APP", "APP: online users activity. Show message " );
                profilePictureDownloadProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected DownloadResultDataType doInBackground(DownloadResultDataType... params) {

                DownloadResultDataType d = params[0];
                try {

                    // Form-style body, for example "uid=7&path=img/a.jpg", written as raw bytes in
                    // the POST below.
                    String postParams = "uid="+getData("uid")+"&path="+d.thumbUrl;
                    Log.i("APP", "APP: THUMB DOWNLOAD. postParams: "+postParams);

                    InputStream input = null;
                    OutputStream output = null;
                    HttpURLConnection connection = null;

                    try {
                        URL url = new URL(MainActivity.server+"users/download_thumb_image");
                        connection = (HttpURLConnection) url.openConnection();

                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("User-Agent", MainActivity.userAgent);

                        // Five-second limits on connecting and on each read; a timeout throws and
                        // lands in the catch below with a null result.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);

                        // Setup connection
                        connection.setDoOutput(true);
                        // getOutputStream opens the connection itself, so the body goes out here
                        // and connect() below adds nothing.
                        OutputStream os = connection.getOutputStream();
                        os.write(postParams.getBytes());
                        os.flush();
                        os.close();

                        connection.connect();

                        // Expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Log.i("APP", "APP: THUMB DOWNLOAD Server returned HTTP "+connection.getResponseCode()+" "
                                    +connection.getResponseMessage());
                            d.result = null;
                            return d;
                        }

                        // might be -1: server did not report the length
                        int fileLength = connection.getContentLength();

                        // download the file
                        input = connection.getInputStream();
                        String filePath = d.targetPath;
                        Log.i("APP", "APP: THUMB DOWNLOAD filePath: "+filePath);

                        // Overwrites any earlier file for this user; if the folder does not exist
                        // FileOutputStream throws and the catch below returns a null result.
                        output = new FileOutputStream(filePath);

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;

                        // Copies in 4 KB chunks until end of stream. A cancelled task returns
                        // null, and AsyncTask then calls onCancelled instead of onPostExecute.
                        while ((count = input.read(data)) != -1) {
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            total += count;
                            output.write(data, 0, count);
                        }

                        //check if is really an image
                        File originalImageFile = new File(filePath);
                        // Checks the saved bytes through Utils so a non-image reply yields a null
                        // result and is never shown.
                        boolean isImage = Utils.isImage(originalImageFile);

                        if(isImage) {
                            Log.i("APP", "APP: THUMB DOWNLOAD is an image");

                            // A full-size decode is tried first, then a 300x300 sampled one on
                            // OutOfMemoryError; only when both fail does the result stay null. The
                            // bitmaps are not kept, since this step only proves the file decodes.
                            try {
                                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                                Log.i("APP", "APP: THUMB DOWNLOAD decoded correctly");
                            }catch (OutOfMemoryError e) { //supress this error as it is not fatal.
                                try {
                                    Bitmap b1 = Utils.decodeSampledBitmapFromPath(filePath, 300, 300);
                                    Log.i("APP", "APP: THUMB DOWNLOAD decoded the smallest version possible");
                                }catch (OutOfMemoryError m2e){
                                    d.result = null;
                                    return d;
                                }
                            }

                            d.result = "1";

                        }else{
                            Log.i("APP", "APP: MEDIA DOWNLOAD is NOT an image");
                            d.result = null;
                            return d;
                        }
                        //end check if is an image

                    } catch (Exception e) {
                        Log.i("APP", "APP: MEDIA DOWNLOAD Exception: "+e.toString());
                        d.result = null;
                        return d;
                    } finally {
                        // Runs on every path, including the early returns, so streams are closed
                        // and the connection released whatever the outcome.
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

                    if(d.result!=null) {
                        Log.i("APP", "APP: THUMB DOWNLOAD OK");
                        return d;
                    }

                    return null;

                } catch (Exception e) { // Catch the download exception
                    Log.i("APP", "APP: THUMB DOWNLOAD Excection.: "+e.toString());
                    Log.i("doInBackground", "EXCEPTION");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String sStackTrace = sw.toString(); // stack trace as a string
                    Log.e("ERROR", sStackTrace);
                    d.result = null;
                }
                return d;
            }

            @Override
            protected void onPostExecute(DownloadResultDataType result) {
                // Runs on the UI thread and hides the spinner of whichever dialog
                // selectedProfilePicture and profilePictureDownloadProgress now point to.
                profilePictureDownloadProgress.setVisibility(View.GONE);
                if(dialog2.isShowing())
                {
                    Log.i("APP", "APP: online users activity. Hiding message " );
                    dialog2.dismiss();
                }else{
                    Log.i("APP", "APP: online users activity. message is not showing " );
                }

                // On success the saved picture is decoded at 300x300 with the same placeholder
                // fallback as onItemClick; on failure the image view keeps the layout's picture.
                if(result.result!=null){ //if the download was successful
                    String localUserThumb = Utils.getChatUserThumbLocalPath(SP, serverUserId, true);
                    Bitmap bmp2;

                    try {
                        bmp2 = Utils.decodeSampledBitmapFromPath(localUserThumb, 300, 300);
                    } catch (OutOfMemoryError e1) {
                        bmp2 = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.ic_no_picture_no_gender_ed, 300, 300);
                    }
                    selectedProfilePicture.setImageBitmap(bmp2);
                }
            }
        }

        // AsyncTask instances run only once, so each profile open creates a new task.
        StartUserThumbDownload myQueryTask = new StartUserThumbDownload();
        myQueryTask.execute(d);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings id is consumed without any action.
            return true;
        }
        else if(id == android.R.id.home)
        {
            // The up arrow behaves like Back and returns to the screen that started this one.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the channel's user list as text in the background; onPostExecute then separates
     * three outcomes: the reply "ERROR", an empty reply and XML.
     */
    private class GetOnlineUsers extends AsyncTask<Integer, Void, String> {
        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected String doInBackground(Integer... args) {
            Integer channelId = args[0];
            String post_path = MainActivity.server+"users/get_online_users";
            String post_data = "channel_id=" + channelId+ "&uid="+getData("uid");

            // Starts empty so that any exception from Utils.postData yields "", which
            // onPostExecute shows as the data error message.
            String s = "";
            try
            {
                s = Utils.postData(post_path, post_data);
            } catch (Exception e) {
                try {
                    Log.e("tag", "error", e);
                } catch (Exception e1) {
                    Log.e("tag", "error", e1);
                }
            }

            return s;
        }

        @Override
        protected void onPostExecute(String response) {
            // "ERROR" gets a toast and hides the spinner; "" hides the spinner, clears the
            // subtitle and shows online_users_data_error in the empty view; any other text is
            // parsed as XML.
            if(response.equals("ERROR")){

                Toast.makeText(OnlineUsersActivity.this, "ERROR en GetOnlineUsers", Toast.LENGTH_SHORT).show();
                findViewById(R.id.online_users_loading).setVisibility(View.GONE);

            }
            else if(response.equals("")){

                ProgressBar p = (ProgressBar) findViewById(R.id.online_users_loading);
                p.setVisibility(View.GONE);
                subtitle.setText("");
                findViewById(R.id.online_users_empty).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.online_users_empty)).setText(getString(R.string.online_users_data_error));

            }else{
                XMLParser parser = new XMLParser();

                Document doc = parser.getDomElement(response);
                // Each <online_user> element carries child tags read below by name through
                // XMLParser.getValue.
                NodeList nl = doc.getElementsByTagName("online_user");

                int userCount = 0;

                for (int i = 0; i < nl.getLength(); i++)
                {
                    Element e = (Element) nl.item(i);

                    // id must be numeric text; Integer.parseInt throws NumberFormatException
                    // otherwise.
                    Integer id = Integer.parseInt(parser.getValue(e, "id").toString());
                    String username = parser.getValue(e, "username").toString();
                    String status = parser.getValue(e, "status").toString();
                    String pictureThumb = parser.getValue(e, "picture_real_thumb").toString();
                    String pictureOriginal = parser.getValue(e, "picture_original").toString();
                    String gender = parser.getValue(e, "gender").toString();
                    String color = parser.getValue(e, "color").toString();
                    String birthDate = parser.getValue(e, "birth_date").toString();
                    if(gender.equals("")) {
                        Log.i("APP", "APP: gender VACIO: " + gender);
                    }

                    // Entries whose username matches the stored "username" are skipped, so the
                    // viewer never appears: three elements including the viewer give userCount 2
                    // and "2 usuario(s) en línea".
                    if(!username.equals(Utils.getData(SP, "username"))) {
                        OnlineUser sched = new OnlineUser();

                        sched.setId(id);
                        sched.setUserName(username);
                        sched.setStatus(status);
                        // Paths arrive relative and are stored with MainActivity.server prepended;
                        // onItemClick strips that prefix again before downloading.
                        sched.setPictureThumb(MainActivity.server + pictureThumb);
                        Log.i("APP", "APP: pictureThumb: " + MainActivity.server + pictureThumb);
                        Log.i("APP", "APP: pictureOriginal: " + MainActivity.server + pictureOriginal);
                        sched.setPictureOriginal(MainActivity.server + pictureOriginal);
                        sched.setGender(gender);
                        sched.setColor(color);
                        sched.setShowPicture(false);
                        // Age is set only when birth_date is non-empty; otherwise the OnlineUser
                        // keeps its default.
                        if(!birthDate.equals("")){
                            Log.i("APP", "APP: birth_date: " + birthDate);
                            sched.setAge(Utils.getAge(birthDate));
                            Log.i("APP", "APP: birth_date: " + birthDate + " " + Utils.getAge(birthDate)+" from variable: "+sched.getAge());
                        }


                        CustomListViewValuesArr.add(sched);

                        userCount++;
                    }
                }

                // Only a non-empty list gets an adapter; once rows exist the ListView hides its
                // spinner empty view on its own.
                if(userCount>0) {
                    bindAdapter();
                    adapter.notifyDataSetChanged();
                    subtitle.setText(userCount+" usuario(s) en línea");
                }else{
                    // With zero users, including the case where the only entry was the viewer, the
                    // spinner is hidden by hand and online_users_empty shows its layout text.
                    ProgressBar p = (ProgressBar) findViewById(R.id.online_users_loading);
                    p.setVisibility(View.GONE);
                    subtitle.setText("");
                    findViewById(R.id.online_users_empty).setVisibility(View.VISIBLE);
                }

            }
        }
    }

}
