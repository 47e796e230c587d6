/*
 * Builds the home screen: a list of four fixed tabs (group chat, private messages, contacts,
 * meeting new people) and a floating button, each opening another screen unless the stored
 * permanent-ban flag is set. onCreate loads or creates the local user row, fills the tab list,
 * starts GCM registration and several background update services, and checks the subscription.
 * Guarded by a stored flag, it also asks the server whether the account was owned before. onResume
 * refreshes two tab counts: the private tab's unread count from the database and the chat tab's
 * online count from the server. Background tasks post the stored uid to the server, parse XML
 * replies, write results into the shared tab list and then notify the adapter.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

 /**
  * The tab list is built once in onCreate and its order is fixed. Later code reaches tabs by
  * position: index 0 is the chat tab and index 1 the private-messages tab.
  */
 public class TabsActivity extends Activity {

    // UI
    public CustomAdapterTabs adapter;
    ListView lv;
    /**
     * These titles are both the text each tab shows and the keys localStartActivity compares to
     * pick a screen, so changing one string changes both.
     */
    public static final String CHANNELS = "Sala de chat";
    public static final String PRIVATE = "Mensajes privados";
    public static final String CONTACTS = "Contactos";
    public static final String SEARCH = "Conocer gente nueva";


    private ImageView floatingButton;
    /**
     * Rows shown by the adapter. Entries are edited in place, then adapter.notifyDataSetChanged()
     * is called so the list redraws.
     */
    ArrayList<TabItem> CustomListViewValuesArr = new ArrayList<TabItem>();
    /**
     * Local database row for the current user. It is loaded in onCreate before setData and the
     * services read its id.
     */
    UserModel userMe;

    // Activity result codes
    private static final int PROFILE = 101;
    /**
     * Result code the profile screen may return on failure. onActivityResult checks it alongside
     * RESULT_OK for the PROFILE request.
     */
    private static final int CUSTOM_RESULT_ERROR = 150;

    /**
     * Preference store read through Utils.getData for uid, username and the one-off flags used
     * below.
     */
    SharedPreferences SP;
    DatabaseHelper db;

    // GCM
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code passed to the Play Services error dialog. onActivityResult has no case for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Channel handed to the chat screen as the "channel" extra; setChannel fills it during
     * onCreate.
     */
    Channel c = null;

	// Utils
	Utils utils;
	
    @Override
    protected void onPause() {
        // Pairs with registerReceiver in onResume, so each resume registers the receiver once and
        // each pause removes it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        Log.d("APP", "APP will call socket close()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("APP", "APP will call connectWebSocket()");

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        // Runs on every return to this screen, so the unread count reflects messages read
        // elsewhere. The adapter already exists here because onCreate always runs before onResume.
        updateData();
        // Refetched on every resume so the online count on the chat tab stays current.
        new GetChannelsList().execute("");

    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker v3EasyTracker = EasyTracker.getInstance(this);

        // The screen name is set to "Home" before the app view hit is sent, so the hit is recorded
        // under that name.
        v3EasyTracker.set("&cd", "Home");
        v3EasyTracker.send(MapBuilder.createAppView().build());

        setContentView(R.layout.activity_tabs);
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        utils = new Utils(this);

        lv = (ListView) findViewById(R.id.tabs_list_view); // List defined in XML
        floatingButton = (ImageView) findViewById(R.id.tabs_floating_button);
        // Only the number of pending acks is logged; nothing else here uses the list.
        List<PendingAckModel> pendingAcks = db.getAllPendingAcksToServer();
        Log.i("APP", "APP: pendingAcks count TabsActivity: " + pendingAcks.size());

        /******** Take some data in Arraylist ( CustomListViewValuesArr ) ***********/
        userMe = checkUserMeExistsInDb();
        setChannel();
        // Must follow the user lookup above, because setData reads userMe's id for the unread
        // count.
        setData();

        /**************** Create Custom Adapter *********/
        adapter = new CustomAdapterTabs(this, CustomListViewValuesArr,
                getResources(), utils);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Checked on each click, not once, so a ban stored while this screen is open
                // blocks the next tap.
                if (hasBeenForeverBanned()) {
                    Toast.makeText(TabsActivity.this, getString(R.string.forever_banned_message), Toast.LENGTH_LONG).show();
                } else {
                    // The position indexes straight into the list because the adapter shows it in
                    // the same order.
                    TabItem item = CustomListViewValuesArr.get(position);
                    localStartActivity(item);
                }
            }
        });

        //* GCM **********************************************************/
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            // Registered in onResume for the "registrationComplete" action and removed in onPause.
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
            }
        };

        // When this returns false, checkPlayServices has already shown a dialog or finished the
        // activity, so only a log line follows.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Log.i("APP", "APP: Will call RegistrationIntentService GCM");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } else {
            Log.i("APP", "APP: CANT call RegistrationIntentService GCM");
        }
        //* GCM **********************************************************/

        // Services
        startUserThumbsUpdateService();
        // Each service gets the stored uid. The thumbs service started just before also needs
        // userMe, which was loaded earlier in onCreate.
        startUsernamesUpdateService();
        startPictureUpdateServiceIfNeeded();

        // Subscription
        checkSubscription();

        // UPDATE CONTACTS IF NECESARY
        String contactsChecked = Utils.getData(SP, "contacts_checked");
        // Runs once. The flag is written as "1" before the task starts, so later launches skip the
        // server check even if this one fails.
        if (contactsChecked.equals("null")) {
            Utils.persistData(SP, "contacts_checked", "1");
            new CheckPreviouslyOwned().execute("");
        }
    }

    /**
     * Reached only from the "No" answer in CheckPreviouslyOwned's dialog; it starts the contacts
     * download.
     */
    public void restoreContactsIfNeeded() {
            Log.i("APP", "APP will check for contacts on the server's database");
            new UpdateContacts().execute("");
    }

    public void checkSubscription() {

        // The offline check (false) can return several codes. Code 2 triggers a network recheck, 3
        // shows a toast and 4 opens the subscribe screen. Any other code, such as 1, does nothing
        // here.
        int subscriptionStatus = Utils.isSubscriptionOk(SP, false);

        switch (subscriptionStatus) {
            case 2:
                new CheckSubscriptionWithNetwork().execute(0);
                break;
            case 3:
                Toast.makeText(this, "Estado de suscripción desconocido", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Intent i = new Intent(getApplicationContext(), SubscribeActivity.class);
                startActivity(i);
                break;


        }
    }

    /**
     * Takes a View argument so it can serve as an onClick handler. Like the tabs, it is blocked
     * when the ban flag is set.
     */
    public void onClickFloatButton (View v) {

        if (hasBeenForeverBanned()) {
            Toast.makeText(this, getString(R.string.forever_banned_message), Toast.LENGTH_LONG).show();
        } else {
            Intent startRandomChat = new Intent(this, StartChatActivity.class);
            startActivity(startRandomChat);
        }

    }

    private void setChannel() {
        // Channel 1, titled "Global", is the only channel the chat tab opens. The server's channel
        // list only updates the online count.
        c = new Channel();
        c.setId(1);
        c.setTitle("Global");
    }

    private void startPictureUpdateServiceIfNeeded () {
        String pictureUploadPending = Utils.getData(SP, "pictureUploadPending");

        // Only the exact value "1" starts the upload. The uid and the stored image paths are
        // passed as extras.
        if (pictureUploadPending.equals("1")) {
            Log.i("APP", "APP: calling startPictureUpdateService from TabsActivity...");
            Intent mServiceIntent = new Intent(this, UpdatePictureService.class);
            mServiceIntent.putExtra("localUserId", userMe.getId());
            mServiceIntent.putExtra("uid", Utils.getData(SP, "uid"));
            mServiceIntent.putExtra("imageFullPath", Utils.getData(SP, "imageFullPath"));
            mServiceIntent.putExtra("imageSmallFullPath", Utils.getData(SP, "imageSmallFullPath"));
            startService(mServiceIntent);
        }
    }

    private void startUserThumbsUpdateService() {
        Log.i("APP", "APP: calling startUserThumbsUpdateService.........");
        Intent mServiceIntent = new Intent(this, UpdateUserThumbsService.class);
        // userMe must already be set; onCreate ensures this by calling this method after
        // checkUserMeExistsInDb.
        mServiceIntent.putExtra("localUserId", userMe.getId());
        mServiceIntent.putExtra("uid", Utils.getData(SP, "uid"));
        startService(mServiceIntent);

    }

    private void startUsernamesUpdateService() {
        Log.i("APP", "APP: calling startUsernamesService...");
        Intent mServiceIntent = new Intent(this, UpdateUsernamesService.class);
        mServiceIntent.putExtra("uid", Utils.getData(SP, "uid"));
        startService(mServiceIntent);
    }

    public UserModel checkUserMeExistsInDb() {
        UserModel user;
        UserModel userMeResponse = new UserModel();

        // The stored username is the lookup key. If no row matches, one is created with the
        // current time as both its creation and last-message time.
        user = db.getUser("name", Utils.getData(SP, "username"));
        Log.i("APP", "APP db test. User returned: " + user);

        if (user == null) {
            Log.i("APP", "APP db test. Will crete new user");
            userMeResponse = new UserModel();
            userMeResponse.setName(Utils.getData(SP, "username"));
            userMeResponse.setCreatedAt(Utils.getDateTime());
            userMeResponse.setLastMessageAt(Utils.getDateTime());

            int myNewUserId = (int) db.createUser(userMeResponse);
            // The new row id is stored so other code can find the local user without the username.
            Utils.persistData(SP, "local_user_id", String.valueOf(myNewUserId));
        }

        // The row is read back from the database in both cases, so the returned model carries the
        // stored id even for a freshly created row.
        userMeResponse = db.getUser("name", Utils.getData(SP, "username"));

        return userMeResponse;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        //If googleapliances are available the result of the call will be ConnectionResult.SUCCESS
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS returns false. A resolvable error shows the Play Services
        // fix dialog; anything else finishes this activity.
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("APP", "APP: This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the PROFILE request is handled. Config and About are started with code 0 and their
        // results are ignored. Any other result code from the profile screen shows nothing.
        switch(requestCode) {
        
            case PROFILE:
            if(resultCode == RESULT_OK) {
                Toast.makeText(this, "Tu perfil ha sido actualizado", Toast.LENGTH_SHORT).show();
            } else if (resultCode == CUSTOM_RESULT_ERROR) {
                Toast.makeText(this, "No se pudo actualizar tu perfil", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

	@Override
	public void onBackPressed() {

		// Finishes and also moves the task to the background, so Back leaves the app instead of
		// returning to an earlier screen.
		finish();
		moveTaskToBack(true);
	}
   
  /************ onClick handlers ********************/
   
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// ret stays true for the three items handled here; other items defer to the superclass.
		boolean ret = true;
		int id = item.getItemId();

		// Profile and settings are blocked for banned users; About stays reachable.
		if (id == R.id.menu_tabs_profile) {
            if (hasBeenForeverBanned()) {
                Toast.makeText(this, getString(R.string.forever_banned_message), Toast.LENGTH_LONG).show();
            } else {
                Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivityForResult(profileIntent, PROFILE);
            }
		} else if (id == R.id.menu_tabs_config) {
            if (hasBeenForeverBanned()) {
                Toast.makeText(this, getString(R.string.forever_banned_message), Toast.LENGTH_LONG).show();
            } else {
                Intent configIntent = new Intent(getApplicationContext(), ConfigActivity.class);
                startActivityForResult(configIntent, 0);
            }
		} else if (id == R.id.menu_tabs_about) {
            Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivityForResult(aboutIntent, 0);
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
   
   @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tabs, menu);
		return true;
	}
   
   public void localStartActivity(TabItem selectedItem) {

	   // Dispatch is by title text, not by position, so each branch relies on the tab carrying the
	   // exact constant set in setData.
	   if (selectedItem.getTitle().equals(CHANNELS)) {

            if (c != null) {
                Intent i;
                // The first open of the chat shows the tutorial and sets the flag, so later opens
                // go straight to the chat screen.
                if (Utils.getData(SP, "chat_tutorial") == "null") {
                    Utils.persistData(SP, "chat_tutorial", "1");
                    i = new Intent(getBaseContext(), ChatTutorialOneActivity.class);
                } else {
                    i = new Intent(getBaseContext(), ChatActivity.class);
                }
			    i.putExtra("channel", c);
			    startActivity(i);
		    } else {
			    Toast.makeText(this, "No hay conexión a Internet", Toast.LENGTH_SHORT).show();
		    }
	   } else if  (selectedItem.getTitle().equals(PRIVATE)) {
		   Intent i = new Intent(getBaseContext(), PrivateConversationsActivity.class);
		   startActivity(i);
	   } else if  (selectedItem.getTitle().equals(CONTACTS)) {
		   Intent i = new Intent(getBaseContext(), ContactsActivity.class);
		   startActivity(i);
	   } else if  (selectedItem.getTitle().equals(SEARCH)) {
           Intent i = new Intent(getBaseContext(), SearchConfigActivity.class);
           startActivity(i);
       }
   }

   /**
    * Called once from onCreate. It appends rows in this order: 0 chat, 1 private, 2 contacts, 3
    * search. updateData and GetChannelsList rely on that order.
    */
   public void setData() {

       TabItem t = new TabItem();
       t.setResId(R.drawable.ic_chats);
       t.setTitle(CHANNELS);
       t.setCount(0);
       // Starts at 0 and is replaced by the online_users value once GetChannelsList returns.
       t.setCountLabel("En linea");
       CustomListViewValuesArr.add(t);

       t = new TabItem();
       t.setResId(R.drawable.ic_privates);
       t.setTitle(PRIVATE);
       // Unread count read from the database for the current user; updateData recomputes it on
       // each resume.
       t.setCount(db.getUnreadMessagesCount(userMe.getId()));
       t.setCountLabel("Sin leer");
       CustomListViewValuesArr.add(t);

       t = new TabItem();
       t.setResId(R.drawable.ic_contacts);
       t.setTitle(CONTACTS);
       t.setCount(0);
       t.setCountLabel("0");
       CustomListViewValuesArr.add(t);

       t = new TabItem();
       t.setResId(R.drawable.ic_search);
       t.setTitle(SEARCH);
       t.setCount(0);
       t.setCountLabel("0");
       CustomListViewValuesArr.add(t);

    }

    public void updateData() {

        // Index 1 is the private-messages tab, as set up by setData.
        TabItem t = CustomListViewValuesArr.get(1);
        t.setCount(db.getUnreadMessagesCount(userMe.getId()));
        CustomListViewValuesArr.set(1, t);
        adapter.notifyDataSetChanged();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when any network is active, without checking whether it actually reaches the
        // server.
        return (cm.getActiveNetworkInfo() != null);
    }

    // Fetches the channel list and shows the online users count on the first tab
    private class GetChannelsList extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(TabsActivity.this);

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {

            // Posts the stored uid to channels/get_list. Any exception is logged and an empty
            // string is returned, which onPostExecute treats as no data.
            String method = "channels/get_list";
            String parameters = "uid=" + Utils.getData(SP, "uid");

            String result = "";

            try {
                result = Utils.postData(MainActivity.server + method, parameters);
            }
            catch(Exception e){
                try {
                    Log.e("tag", "error", e);
                }
                catch(Exception ee) {
                    Log.e("tag", "error", ee);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            // "INVALID DATA" is the server's error reply. Any other non-empty reply is parsed as
            // XML with at least one channel element with a numeric id and online_users; a reply
            // that isn't is logged and leaves the count as it was.
            if (s.equals("INVALID DATA")) {
                Toast.makeText(TabsActivity.this, "Datos inválidos", Toast.LENGTH_SHORT).show();
            } else {
                if(!s.equals("")) try {

                    XMLParser parser = new XMLParser();

                    Document doc = parser.getDomElement(s);
                    NodeList nl = doc.getElementsByTagName("channel");
                    Element e = (Element) nl.item(0);
                    Integer id = Integer.parseInt(parser.getValue(e, "id"));
                    String name = parser.getValue(e, "name").toString();
                    Integer onlineUsers = Integer.parseInt(parser.getValue(e, "online_users"));
                    String icon = MainActivity.server + parser.getValue(e, "icon").toString();

                    TabItem t = CustomListViewValuesArr.get(0);
                    // Only online_users reaches the UI, replacing the chat tab's count at index 0.
                    // For example, a reply with online_users 42 makes the tab show 42.
                    t.setCount(onlineUsers);
                    CustomListViewValuesArr.set(0, t);
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Log.e("tag", "error", ex);
                }

            }
        }
    }

    private class CheckSubscriptionWithNetwork extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog dialog = new ProgressDialog(TabsActivity.this);

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits for the result before the chosen screen or message
            // appears.
            dialog.setMessage("Espera un momento, estamos verificando tu suscripción.");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... args) {
            // Passing true asks Utils to check over the network; this runs off the UI thread.
            return Utils.isSubscriptionOk(SP, true);
        }

        @Override
        protected void onPostExecute(Integer subscriptionStatus) {
            // Dismissed before acting on the result so the dialog doesn't stay over a newly
            // started screen.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Here code 1 confirms the subscription, 2 opens the renewal screen, 3 shows a toast
            // and 4 opens the subscribe screen. Other codes do nothing.
            switch (subscriptionStatus) {
                case 1:
                    Toast.makeText(TabsActivity.this, "Tu suscripción está activa.", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Intent i = new Intent(getApplicationContext(), RenewSubscriptionActivity.class);
                    startActivity(i);
                    break;
                case 3:
                    Toast.makeText(TabsActivity.this, "Estado de suscripción desconocido.", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Intent j = new Intent(getApplicationContext(), SubscribeActivity.class);
                    startActivity(j);
                    break;
            }
        }
    }

    private class UpdateContacts extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(TabsActivity.this);

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Actualizando lista de contactos...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            // Same request shape as GetChannelsList: the stored uid is posted, and a failed
            // request yields "", which skips parsing.
            String method = "users/get_contacts";
            String parameters = "uid=" + Utils.getData(SP, "uid");

            String result = "";

            try {
                result = Utils.postData(MainActivity.server + method, parameters);
            }
            catch(Exception e){
                try {
                    Log.e("tag", "error", e);
                }
                catch(Exception ee) {
                    Log.e("tag", "error", ee);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            // Dismissed whatever the reply, before any toast or parsing.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (s.equals("INVALID DATA")) {

                Toast.makeText(TabsActivity.this, "Datos inválidos", Toast.LENGTH_SHORT).show();
            } else if (!s.equals("")){

                XMLParser parser = new XMLParser();

                Document doc = parser.getDomElement(s);
                // Each user element becomes one new local user row and one thumbnail download.
                NodeList nl = doc.getElementsByTagName("user");

                for (int i = 0; i < nl.getLength(); i++) try {
                    Element e = (Element) nl.item(i);
                    Integer userId = Integer.parseInt(parser.getValue(e, "id"));
                    String name = parser.getValue(e, "username").toString();
                    String status = parser.getValue(e, "status").toString();
                    String gender = parser.getValue(e, "gender").toString();
                    String color = parser.getValue(e, "color").toString();
                    String pictureThumb = parser.getValue(e, "picture_thumb").toString();
                    String pictureOriginal = parser.getValue(e, "picture_original").toString();
                    String pictureVersion = parser.getValue(e, "picture_version").toString();
                    String userStatus = parser.getValue(e, "user_status").toString();

                    UserModel newUser = new UserModel();
                    newUser.setName(name);
                    newUser.setPendingCount(0);
                    // The stored picture URLs are absolute: the server address is prefixed to the
                    // relative paths from the reply.
                    newUser.setPictureThumb(MainActivity.server + pictureThumb);
                    newUser.setPictureOriginal(MainActivity.server + pictureOriginal);
                    newUser.setLastMessageAt(Utils.getDateTime());
                    newUser.setCreatedAt(Utils.getDateTime());
                    newUser.setServerUserId(userId);
                    // id and picture_version must be numeric; a contact whose are not is logged and
                    // skipped, and the users after it are still stored.
                    newUser.setPictureVersion(Integer.parseInt(pictureVersion));
                    newUser.setStatus(userStatus);
                    long newUserId = db.createUser(newUser);
                    // The thumb path is turned back into its relative form for the download. With
                    // server S and thumb "img/a.jpg", the stored S + "img/a.jpg" becomes
                    // "img/a.jpg" again. The cast assumes the row id fits in an int.
                    Utils.downloadThumbForUserViaPost(SP, (int) newUserId, newUser.getPictureThumb().replace(MainActivity.server, ""), false);
                } catch (NumberFormatException ex) {
                    Log.e("tag", "error", ex);
                }
            }
        }
    }

    private class CheckPreviouslyOwned extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = new ProgressDialog(TabsActivity.this);

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Aguarda un momento...");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... args) {

            String method = "users/has_been_previously_owned";
            // Posts the stored uid. As in the other tasks, a failed request returns "", which
            // matches no branch in onPostExecute.
            String parameters = "uid=" + Utils.getData(SP, "uid");

            String result = "";

            try {
                result = Utils.postData(MainActivity.server + method, parameters);
            }
            catch(Exception e){
                try {
                    Log.e("tag", "error", e);
                }
                catch(Exception ee) {
                    Log.e("tag", "error", ee);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // Reply "0" offers to upload a profile photo and "1" asks whether this is the first
            // use. Any other reply shows nothing.
            if (s.equals("INVALID DATA")) {

                Toast.makeText(TabsActivity.this, "Datos inválidos", Toast.LENGTH_SHORT).show();
            } else {
                if (s.equals("0")) {

                    AlertDialog.Builder reportAlert = new AlertDialog.Builder(TabsActivity.this);

                    reportAlert.setTitle("Subí una foto de perfil");
                    reportAlert.setMessage("Subiendo una foto hará que te contacten más rápido. Subir foto ahora?");
                    reportAlert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                            // Started with PROFILE so that onActivityResult shows the outcome
                            // toast.
                            startActivityForResult(profileIntent, PROFILE);
                        }
                    });
                    reportAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    reportAlert.show();

                } else if (s.equals("1")) {

                    AlertDialog.Builder reportAlert = new AlertDialog.Builder(TabsActivity.this);

                    reportAlert.setTitle("Pregunta");
                    reportAlert.setMessage("Es la primera vez que usás ChateApp?");
                    reportAlert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
                    reportAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Answering No (not the first use) downloads the contacts stored on
                            // the server into the local database.
                            restoreContactsIfNeeded();
                        }
                    });

                    reportAlert.show();
                }
            }
        }
    }

    public boolean hasBeenForeverBanned() {

        // Only the exact string "true" counts as banned; any other stored value allows access.
        return Utils.getData(SP, "banned_forever").equals("true");
    }
}
