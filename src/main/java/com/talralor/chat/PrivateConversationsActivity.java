/*
 * Lists the people the local user has private conversations with, each with an unread count, and
 * opens a chat with one on tap. onCreate resolves the local user from the stored username, fills
 * CustomListViewValuesArr once from the database and binds it to the adapter. onResume then only
 * refreshes the unread counts of rows already present. A long-press menu deletes a conversation
 * from both the database and the list. Meanwhile FixCountersIfNeeded compares the sum of per-user
 * pending counts with the unread count from the messages table, rewrites each user's count when
 * they differ, and refreshes the list when it finishes.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PrivateConversationsActivity extends Activity {

    ImageLoader imageLoader;
    ListView lv;
    TextView empty;
    Utils utils;
    SharedPreferences SP;
    UserModel meUser;
    DatabaseHelper db;
    public  CustomAdapterPrivateConversations adapter;
    /**
     * Backing list for the adapter. ListView positions index this list directly in both the click
     * and context-menu handlers.
     */
    public  ArrayList<Private> CustomListViewValuesArr = new ArrayList<Private>();
    /**
     * Each menu item's id is its index in this array.
     */
    String[] menuItems = {"Borrar conversaci\u00f3n"};

    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so counts are refreshed even on first start.
        updateData();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Tracker v3EasyTracker = EasyTracker.getInstance(this);
        v3EasyTracker.set("&cd", "Conversaciones"); // Set the Screen name to use for this tracker.
        v3EasyTracker.send(MapBuilder.createAppView().build());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_conversations);

        setTitle("Mensajes privados");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setIcon(R.drawable.ic_private_conversations);


        imageLoader = ImageLoader.getInstance();
        // Initialised with default settings; the same loader instance is handed to the adapter.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        utils = new Utils(this);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        lv = (ListView) findViewById(R.id.private_conversations_list);
        empty = (TextView) findViewById(R.id.private_conversations_empty);
        // The list starts hidden behind the empty text until populateData finds at least one row.
        hideList(true);
        // Must be resolved before populateData and the background task, since both compare user
        // ids against meUser.
        meUser = getMeUser();

        // Created before populateData, which attaches it to the list only when there are rows.
        adapter = new CustomAdapterPrivateConversations(this, CustomListViewValuesArr, getResources(), imageLoader, utils);
        populateData();

        registerForContextMenu(lv);

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Private item = CustomListViewValuesArr.get(position);
                localStartActivity(item);
            }
        });

        // Recompute the per-user unread counters in the background if they're out of sync
        FixCountersIfNeeded counterFixer = new FixCountersIfNeeded();
        // doInBackground runs off the UI thread, and onPostExecute then refreshes the counts on
        // the UI thread.
        counterFixer.execute(0);
    }

    /**
     * Passing true shows the empty text, and false shows the list.
     */
    public void hideList(boolean b) {
        if (b) {
            lv.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Looks up the row's user by local id and passes their server user id, name and both picture
     * URLs to PrivateActivity as an OnlineUser, with fromNotification set to false.
     */
    public void localStartActivity(Private selectedItem) {
        Intent i = new Intent(getBaseContext(), PrivateActivity.class);

        OnlineUser peerUser = new OnlineUser();
        UserModel selectedUser = db.getUser("id", String.valueOf(selectedItem.getUserId()));
        peerUser.setId(selectedUser.getServerUserId());
        peerUser.setUserName(selectedUser.getName());
        peerUser.setPictureThumb(selectedUser.getPictureThumb());
        peerUser.setPictureOriginal(selectedUser.getPictureOriginal());
        i.putExtra("peerUser", peerUser);
        i.putExtra("fromNotification", false);
        startActivity(i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.private_conversations_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle("Acciones");

            for (int i = 0; i<menuItems.length; i++) {
                // The item id and order both equal the array index.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String menuLabel = menuItems[menuItemIndex];

        // Any item chosen deletes the conversation, because nothing branches on the id. The row is
        // removed at the same position as in the database, so the list stays aligned with the
        // adapter.
        Private p = CustomListViewValuesArr.get(info.position);
        db.deleteConversation(p.getUserId());
        CustomListViewValuesArr.remove(info.position);

        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);

        return true;
    }

    public void populateData() {
        List<UserModel> users = db.getAllUsersWithConversations();
        Private p;
        for (UserModel user : users) {
            // The local user's own record is skipped so it never shows up as a conversation
            // partner.
            if (user.getId() != meUser.getId()) {
                p = new Private();
                p.setUserId(user.getId());
                p.setName(user.getName());
                p.setLastMessage("last message goes here");
                p.setLastMessageAt(user.getLastMessageAt());
                p.setPictureThumb(user.getPictureThumb());
                p.setNewMessagesCount(user.getPendingCount());

                // A thumbnail path stored in preferences for this user is attached when it exists.
                if (Utils.existsLocalThumbForUser(SP, user.getId())) {
                    Log.i("APP","APP: local path " + Utils.getUserThumbLocalPath(SP, user.getId()));
                    p.setPictureThumbLocalPath(Utils.getUserThumbLocalPath(SP, user.getId()));
                }
                CustomListViewValuesArr.add(p);
            }
        }
        // With no rows, the list stays hidden and the empty text remains.
        if (CustomListViewValuesArr.size() > 0) {
            lv.setAdapter(adapter);
            hideList(false);
        }
    }

    /**
     * Only re-reads each existing row's pending count by local user id. Rows are never added or
     * removed here, so conversations started after onCreate do not appear until the activity is
     * recreated.
     */
    public void updateData() {
        UserModel user;
        int i = 0;
        for (Private p : CustomListViewValuesArr) {
            user = db.getUser("id", String.valueOf(p.getUserId()));
            p.setNewMessagesCount(user.getPendingCount());
            CustomListViewValuesArr.set(i, p);
            i++;
        }

        adapter.notifyDataSetChanged();
    }

    public UserModel getMeUser() {
        // A missing username preference yields the string "null", which is then looked up as a
        // user name.
        UserModel meUser = db.getUser("name", getData("username"));
        return meUser;
    }

    public String getData(String varName) {
        String varData = SP.getString(varName, "null");
        return varData;
    }

    /**
     * Example: the messages table reports 5 unread while the users' counts sum to 2 + 1 = 3, so
     * every other user's count is recomputed from messages by sender and saved. If both totals
     * were 4, nothing would be written.
     */
    private class FixCountersIfNeeded extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int messagesTableCount = db.getUnreadMessagesCount(meUser.getId());
            int usersTableCount = 0;

            List<UserModel> users = db.getAllUsersWithConversations();
            int thisUserUnreadMessagesCount;
            for (UserModel user : users) {
                if (user.getId() != meUser.getId()) {
                    // The sum skips the local user, matching how rows are built in populateData.
                    usersTableCount += user.getPendingCount();
                }
            }

            Log.i("APP", "APP: COUNTERS CHECK. messagesTableCount = " + messagesTableCount);
            Log.i("APP", "APP: COUNTERS CHECK. usersTableCount = " + usersTableCount);

            if (messagesTableCount != usersTableCount) {
                Log.i("APP", "APP: COUNTERS CHECK. Must fix");
                for (UserModel user : users) {
                    if (user.getId() != meUser.getId()) { // need to exclude my own conversation though there shouldn't be any
                        thisUserUnreadMessagesCount = db.getUnreadMessagesCountBySender(meUser.getId(), user.getId());
                        Log.i("APP", "APP: COUNTERS CHECK. New count is = " + thisUserUnreadMessagesCount + " for user_id = " +user.getId());
                        user.setPendingCount(thisUserUnreadMessagesCount);
                        db.updateUser(user);
                    }
                }
            } else {
                Log.i("APP", "APP: COUNTERS CHECK. They're the same");
            }
            // onPostExecute does not read this value.
            return 0;
        }
        @Override
        protected void onPostExecute(Integer response) {
            // Runs on the UI thread, where the adapter may be notified of the new counts.
            PrivateConversationsActivity.this.updateData();
        }
    }
}
