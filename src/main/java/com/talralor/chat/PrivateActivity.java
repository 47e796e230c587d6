package com.talralor.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One conversation with one peer. messages (what the adapter draws) and rows (the db rows) stay
 * index-aligned, and the adapter's position lists index into both, so every insert or clear must
 * update all of them together.
 */
public class PrivateActivity extends Activity {

    private static final int SELECT_PHOTO = 1;

    SharedPreferences SP;
    DatabaseHelper db;
    Utils utils;
    ListView list;
    EditText messageText;
    CustomAdapterMessage adapter;
    ArrayList<Message> messages = new ArrayList<Message>();
    ArrayList<MessageModel> rows = new ArrayList<MessageModel>();   // db row of each list position, null for the unread line
    OnlineUser peerUser;
    UserModel userMe;
    UserModel userPeer;
    boolean fromNotification;
    /**
     * Set to each appended row's id in turn, so after a batch it holds the id of that batch's last
     * row; polls fetch only rows after it.
     */
    int lastMessageId = 0;
    Handler handler = new Handler();

    /**
     * Every 2 s while resumed, this appends newer rows and re-reads the statuses of own rows. It
     * reposts itself, so only removeCallbacks in onPause stops it.
     */
    Runnable checkNewMessages = new Runnable() {
        @Override
        public void run() {
            addMessages(db.getAllMessagesInConversation(userMe.getId(), userPeer.getId(), lastMessageId), false);
            refreshStatus();
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        utils = new Utils(this);

        // Requires extras carrying an OnlineUser under "peerUser"; "fromNotification" reads false
        // when absent.
        peerUser = (OnlineUser) getIntent().getExtras().getSerializable("peerUser");
        fromNotification = getIntent().getExtras().getBoolean("fromNotification");

        setTitle(peerUser.getUserName());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        userMe = db.getUser("name", Utils.getData(SP, "username"));
        // The peer needs a local row before any conversation query can use its id.
        userPeer = checkPeerExistsInDb();

        list = (ListView) findViewById(R.id.private_list);
        messageText = (EditText) findViewById(R.id.private_message);
        adapter = new CustomAdapterMessage(this, messages, new ArrayList(), getResources(), ImageLoader.getInstance(), null,
                Utils.getData(SP, "profile_picture_path"), Utils.getData(SP, "gender"), utils, this, SP);
        list.setAdapter(adapter);

        // firstLoad is true only here, so the unread line is drawn only on the initial load.
        addMessages(db.getAllMessagesInConversation(userMe.getId(), userPeer.getId(), 0), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(checkNewMessages, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(checkNewMessages);
    }

    /**
     * Looks the peer up by server id. On a miss it inserts a row built from peerUser, starts its
     * thumbnail download and re-reads the row, so the returned model carries the id the db
     * assigned.
     */
    public UserModel checkPeerExistsInDb() {
        UserModel user = db.getUser("server_user_id", String.valueOf(peerUser.getId()));
        if (user == null) {
            Log.i("APP", "APP: Private. Peer not in local db. Will create it.");
            user = new UserModel();
            user.setServerUserId(peerUser.getId());
            user.setName(peerUser.getUserName());
            user.setStatus(peerUser.getStatus());
            user.setPictureThumb(peerUser.getPictureThumb());
            user.setPictureOriginal(peerUser.getPictureOriginal());
            user.setCreatedAt(Utils.getDateTime());
            user.setLastMessageAt(Utils.getDateTime());
            long newUserId = db.createUser(user);
            // pictureThumb must be non-null here. The server prefix is removed, so server +
            // "a/b.jpg" becomes "a/b.jpg".
            Utils.downloadThumbForUserViaPost(SP, (int) newUserId, user.getPictureThumb().replace(MainActivity.server, ""), false);
            user = db.getUser("id", String.valueOf(newUserId));
        }
        return user;
    }

    /**
     * Builds the view model for one row. The sender name is mine or the peer's, but the pictures
     * are always the peer's.
     */
    private Message toMessage(MessageModel m) {
        boolean mine = m.getUserId() == userMe.getId();
        Message msg = new Message();
        msg.setUserId(m.getUserId());
        msg.setSender(mine ? userMe.getName() : userPeer.getName());
        msg.setBody(m.getMessage());
        // createdAt must be at least 16 characters long; for yyyy-MM-dd HH:mm:ss, characters 11 to
        // 15 are HH:mm.
        msg.setTime(m.getCreatedAt().substring(11, 16));
        // status 5 is set once the socket took the message: shown as sent
        msg.setStatus(m.getStatus() == DatabaseHelper.MESSAGE_STATUS_SENDING_TO_SERVER ? Message.STATUS_RECEIVED_BY_SERVER : m.getStatus());
        msg.setServerMessageId(m.getServerMessageId());
        msg.setPictureThumb(userPeer.getPictureThumb());
        msg.setPictureOriginal(userPeer.getPictureOriginal());
        if (m.getMediaId() > 0) {
            // A positive mediaId is taken as an existing media row.
            msg.setMediaImagePath(db.getMedia(m.getMediaId()).getFilePath());
        }
        // 1 means the media is done. -1 means in progress (own uploads, or a running download). 0
        // means a peer picture not yet fetched, which a tap downloads.
        msg.setMediaNetworkOk(m.getNetworkInProgress() == DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK ? 1 : (mine ? -1 : 0));
        return msg;
    }

    /**
     * Appends rows in the given order. Incoming NEW rows are marked read locally and queued for a
     * read ACK to the server.
     */
    public void addMessages(List<MessageModel> newRows, boolean firstLoad) {
        boolean read = false;
        for (MessageModel m : newRows) {
            boolean mine = m.getUserId() == userMe.getId();
            if (!mine && m.getStatus() == DatabaseHelper.MESSAGE_STATUS_NEW) {
                if (firstLoad && !read) {
                    // unread line before the first unread message
                    adapter.unreadPositions.add(messages.size());
                    adapter.setUnreadPos(messages.size());
                    // The placeholder takes a slot in both lists, null in rows, so later positions
                    // stay aligned.
                    messages.add(new Message());
                    rows.add(null);
                }
                // Stored as read so the next load does not treat the row as unread again.
                m.setStatus(DatabaseHelper.MESSAGE_STATUS_READ_BY_USER);
                db.updateMessage(m);
                Utils.saveNewPendingAck(db, String.valueOf(m.getServerMessageId()), DatabaseHelper.ACK_TYPE_READ);
                read = true;
            }
            // This counts as a picture whether the file is local or only on the server. Positions
            // are recorded before the add, so they equal the index the row is about to take.
            if (m.getMediaId() > 0 || m.getServerMediaId() > 0) {
                (mine ? adapter.imageMePositions : adapter.imagePositions).add(messages.size());
            } else if (mine) {
                adapter.mePositions.add(messages.size());
            }
            messages.add(toMessage(m));
            rows.add(m);
            lastMessageId = m.getId();
        }

        // The peer is reloaded before its pending count is cleared so an older copy is not written
        // back. The ACK service starts only if it is not already running.
        if (read) {
            userPeer = db.getUser("id", String.valueOf(userPeer.getId()));
            userPeer.setPendingCount(0);
            db.updateUser(userPeer);
            if (!PendingAcksToServerService.isIntentServiceRunning) {
                PendingAcksToServerService.stopService = false;
                Intent i = new Intent(this, PendingAcksToServerService.class);
                i.putExtra("localUserId", userMe.getId());
                i.putExtra("uid", Utils.getData(SP, "uid"));
                startService(i);
            }
        }
        // Empty polls skip the redraw and keep the scroll position; otherwise the list jumps to
        // the newest row.
        if (newRows.size() > 0) {
            adapter.notifyDataSetChanged();
            list.setSelection(messages.size() - 1);
        }
    }

    // own rows change status (and upload state) through the service and the ACK pushes
    public void refreshStatus() {
        boolean changed = false;
        for (int i = 0; i < rows.size(); i++) {
            MessageModel m = rows.get(i);
            // The null unread line and rows already read are skipped; only own rows are re-read
            // from the db.
            if (m != null && m.getUserId() == userMe.getId() && m.getStatus() != DatabaseHelper.MESSAGE_STATUS_READ_BY_USER) {
                MessageModel fresh = db.getMessage("id", m.getId());
                if (fresh != null && (fresh.getStatus() != m.getStatus() || fresh.getNetworkInProgress() != m.getNetworkInProgress())) {
                    // Both lists are replaced at the same index to keep them aligned.
                    rows.set(i, fresh);
                    messages.set(i, toMessage(fresh));
                    changed = true;
                }
            }
        }
        if (changed) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds everything after a delete, because positions after the deleted row shift. The
     * adapter's position lists must be cleared with the two lists. firstLoad is false, so no
     * unread line comes back.
     */
    public void reloadMessages() {
        messages.clear();
        rows.clear();
        adapter.unreadPositions.clear();
        adapter.mePositions.clear();
        adapter.imageMePositions.clear();
        adapter.imagePositions.clear();
        addMessages(db.getAllMessagesInConversation(userMe.getId(), userPeer.getId(), 0), false);
        adapter.notifyDataSetChanged();
    }

    public void onClickSend(View v) {
        // Blank or whitespace-only input sends nothing.
        String text = messageText.getText().toString().trim();
        if (text.length() > 0) {
            saveMessage(text, 0);
            messageText.setText("");
        }
    }

    public void onClickImage(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            // The picked picture is copied into the media folder under a temp name, so the message
            // refers to a local file, not the picker's uri.
            String path = Utils.getData(SP, "media_path") + "/" + Utils.getTempFileName() + ".jpg";
            try {
                Utils.copy(getContentResolver().openInputStream(imageReturnedIntent.getData()), new FileOutputStream(path));
            } catch (IOException e) {
                Toast.makeText(this, "No se pudo leer la imagen", Toast.LENGTH_SHORT).show();
                return;
            }
            saveMessage("", Utils.saveImageMedia(db, path));
        }
    }

    /**
     * Stores the message locally as NEW and unsent, marks the peer as shown in the list with a
     * fresh time, and starts the upload service.
     */
    private void saveMessage(String text, int mediaId) {
        MessageModel m = new MessageModel();
        m.setUserId(userMe.getId());
        m.setUserIdTo(userPeer.getId());
        m.setMessage(text);
        m.setCreatedAt(Utils.getDateTime());
        m.setStatus(DatabaseHelper.MESSAGE_STATUS_NEW);
        m.setSentToServer(0);
        m.setMediaId(mediaId);
        db.createMessage(m);

        userPeer = db.getUser("id", String.valueOf(userPeer.getId()));
        userPeer.setShowInList(1);
        userPeer.setLastMessageAt(Utils.getDateTime());
        db.updateUser(userPeer);

        PendingMessagesToServerService.stopService = false;
        Intent i = new Intent(this, PendingMessagesToServerService.class);
        i.putExtra("localUserId", userMe.getId());
        i.putExtra("uid", Utils.getData(SP, "uid"));
        startService(i);

        // Reads back from lastMessageId instead of adding m directly, so the row comes with its db
        // id, along with any rows newer than the last poll.
        addMessages(db.getAllMessagesInConversation(userMe.getId(), userPeer.getId(), lastMessageId), false);
    }

    /**
     * A local picture opens full screen. A server-only picture in state 0 starts a download, and
     * state -1 blocks a second tap while the download runs.
     */
    public void onMessagePictureClick(int pos) {
        MessageModel m = rows.get(pos);
        if (m.getMediaId() > 0) {
            Intent i = new Intent(this, ImageActivity.class);
            i.putExtra("imagePath", messages.get(pos).getMediaImagePath());
            startActivity(i);
        } else if (messages.get(pos).getMediaNetworkOk() == 0) {
            messages.get(pos).setMediaNetworkOk(-1);
            adapter.notifyDataSetChanged();
            new DownloadMedia(pos).execute(String.valueOf(m.getServerMediaId()));
        }
    }

    public void onMessagePictureLongClick(final int pos) {
        new AlertDialog.Builder(this)
                .setMessage("¿Borrar este mensaje?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position belongs to a message row; the unread line has a null row.
                        db.deleteMessage(rows.get(pos).getId());
                        reloadMessages();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * pos is read again in onPostExecute, so it must still point at the same row when the download
     * ends.
     */
    private class DownloadMedia extends AsyncTask<String, Void, String> {
        int pos;

        DownloadMedia(int pos) {
            this.pos = pos;
        }

        @Override
        protected String doInBackground(String... params) {
            // A null path means the download failed.
            return Utils.downloadMediaImage(SP, Integer.parseInt(params[0]));
        }

        @Override
        protected void onPostExecute(String path) {
            if (path == null) {
                // Back to 0 so another tap retries.
                messages.get(pos).setMediaNetworkOk(0);
                Toast.makeText(PrivateActivity.this, "No se pudo descargar la imagen", Toast.LENGTH_SHORT).show();
            } else {
                MessageModel m = rows.get(pos);
                // The saved media row gives the message a local mediaId, so later taps open the
                // file instead of downloading it.
                m.setMediaId(Utils.saveImageMedia(db, path));
                m.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                db.updateMessage(m);
                messages.set(pos, toMessage(m));
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // opened from a notification (or a profile dialog): back goes to the home screen
    @Override
    public void onBackPressed() {
        if (fromNotification) {
            Intent mainIntent = new Intent(this, TabsActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running TabsActivity and drops the activities
            // above it, instead of creating a new one.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
        }
        // This screen still finishes after TabsActivity is started.
        super.onBackPressed();
    }
}
