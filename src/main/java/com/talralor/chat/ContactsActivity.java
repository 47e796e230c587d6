/*
 * Lists every locally stored user except the signed-in one and opens a private chat with the user
 * who is tapped. Two lists are filled in the same loop: contacts holds the data and
 * CustomListViewValuesArr holds the rows, so a tapped position indexes both.
 */
package com.talralor.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ContactsActivity extends Activity {

    ListView lv;
    SharedPreferences SP;
    DatabaseHelper db;
    ArrayList<Private> CustomListViewValuesArr = new ArrayList<Private>();
    ArrayList<UserModel> contacts = new ArrayList<UserModel>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        lv = (ListView) findViewById(R.id.contacts_list);
        lv.setEmptyView(findViewById(R.id.contacts_empty));

        // The signed-in user is looked up by the stored username so it can be left out of the
        // list.
        UserModel meUser = db.getUser("name", Utils.getData(SP, "username"));
        for (UserModel user : db.getAllUsers()) {
            if (user.getId() != meUser.getId()) {
                contacts.add(user);
                Private p = new Private();
                p.setName(user.getName());
                // A thumb path is attached only when a thumb is saved locally; otherwise the row
                // has no picture path.
                if (Utils.existsLocalThumbForUser(SP, user.getId())) {
                    p.setPictureThumbLocalPath(Utils.getUserThumbLocalPath(SP, user.getId()));
                }
                CustomListViewValuesArr.add(p);
            }
        }
        // With no other users, no adapter is set and the empty view registered above stays
        // visible.
        if (CustomListViewValuesArr.size() > 0) {
            lv.setAdapter(new CustomAdapterPrivateConversations(this, CustomListViewValuesArr, getResources(), ImageLoader.getInstance(), new Utils(this)));
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserModel user = contacts.get(position);
                OnlineUser peerUser = new OnlineUser();
                // The chat peer is identified by the server user id, while the self check above
                // compares local ids.
                peerUser.setId(user.getServerUserId());
                peerUser.setUserName(user.getName());
                peerUser.setPictureThumb(user.getPictureThumb());
                peerUser.setPictureOriginal(user.getPictureOriginal());

                Intent i = new Intent(getBaseContext(), PrivateActivity.class);
                i.putExtra("peerUser", peerUser);
                i.putExtra("fromNotification", false);
                startActivity(i);
            }
        });
    }
}
