/*
 * Runs one channel's chat screen and keeps two parallel lists, rows and messages, in step, because
 * the adapter and every click handler look up rows by list position. Stored history is loaded
 * first. After that, live traffic from a WebSocket is handled on the UI thread and appended. Own
 * messages are stored and shown as unsent, then marked delivered when the server echoes them back.
 * Images are uploaded over HTTP before their message is sent. setPositions must run after any
 * change to rows so the adapter's row type sets match.
 */
package com.talralor.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import HttpFileUpload.HttpFileUpload_2;

/**
 * Channel chat: history from chat_messages, live messages over the WebSocket, images, reports
 * and a drawer with the channels.
 */
public class ChatActivity extends Activity {

    /**
     * Request code that onActivityResult checks to tell the gallery pick apart from other results.
     */
    private static final int SELECT_PHOTO = 100;

    SharedPreferences SP;
    DatabaseHelper db;
    Utils utils;
    ImageLoader imageLoader;
    Channel channel;

    ListView messagesList;
    EditText messageText;
    ListView drawerList;
    public CustomAdapterMessage adapter;
    CustomDrawerAdapter drawerAdapter;

    // one entry per list row: the shown message and the stored chat message behind it (null for a system row)
    public ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * Every insert or removal touches both lists at the same index, and click handlers receive a
     * single position that they use to read both.
     */
    public ArrayList<ChatMessageModel> rows = new ArrayList<ChatMessageModel>();
    /**
     * Holds join notices in arrival order. setPositions maps the n-th null row to the n-th entry
     * here.
     */
    ArrayList<SystemMessage> systemMessages = new ArrayList<SystemMessage>();
    public ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
    /**
     * Filled together with drawerItems, after one label row. A channel whose numbers fail to parse
     * is left out of both lists, which keeps the offset at exactly one.
     */
    ArrayList<Channel> channels = new ArrayList<Channel>();

    /**
     * Replaced by a new client each time connectWebSocket runs.
     */
    WebSocketClient mWebSocketClient;

    // closes the chat after config_chat_time_out minutes without sending
    Handler timeOutHandler = new Handler();
    /**
     * Runs on the main thread through timeOutHandler. restartTimeOut pushes it back each time the
     * user sends something.
     */
    Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(ChatActivity.this, "El chat se cerr\u00f3 por inactividad", Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        db = DatabaseHelper.getInstance(getApplicationContext());
        utils = new Utils(this);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // The channel extra is required here: the title, the join task and every sent message use
        // it.
        channel = (Channel) getIntent().getSerializableExtra("channel");
        setTitle(channel.getTitle());
        getActionBar().setDisplayHomeAsUpEnabled(true);

        messagesList = (ListView) findViewById(R.id.chat_messages_list);
        messageText = (EditText) findViewById(R.id.chat_message_text);
        drawerList = (ListView) findViewById(R.id.chat_drawer_list);

        // The adapter reads messages and systemMessages directly, so later changes to those lists
        // only need notifyDataSetChanged, which setPositions issues.
        adapter = new CustomAdapterMessage(this, messages, systemMessages, getResources(), imageLoader, this,
                getData("profile_picture_path"), getData("gender"), utils, null, SP);
        messagesList.setAdapter(adapter);

        // History is loaded before the listeners and the socket start, so live rows always append
        // after it.
        for (ChatMessageModel cm : db.getAllChatMessages()) {
            rows.add(cm);
            messages.add(toMessage(cm));
        }
        setPositions();

        // older messages when the list is scrolled to its top
        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires once the list settles with its first row visible. When the database has
                // nothing older, the list is left as it is.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0)
                    loadMoreMessagesOnTop();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        drawerAdapter = new CustomDrawerAdapter(this, R.layout.custom_drawer_item, drawerItems, this, imageLoader);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (drawerItems.get(position).isLabel())
                    return;
                // row 0 is the label, so channel rows start at 1
                Channel c = channels.get(position - 1);
                Intent i = new Intent(getBaseContext(), OnlineUsersActivity.class);
                i.putExtra("channelId", c.getId());
                i.putExtra("channelName", c.getTitle());
                startActivity(i);
                drawerList.setVisibility(View.GONE);
            }
        });
        new GetChannelsList().execute("");

        connectWebSocket();
        // Starts the inactivity clock right away, so the chat also closes if nothing is ever sent.
        restartTimeOut();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps finish from running on a destroyed activity. Closing
        // the socket stops further posts to the UI thread.
        timeOutHandler.removeCallbacks(timeOut);
        if (mWebSocketClient != null)
            mWebSocketClient.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home icon opens and closes the drawer
        if (item.getItemId() == android.R.id.home) {
            drawerList.setVisibility(drawerList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removing first leaves at most one pending timeout. The setting is read in minutes and
     * converted to milliseconds: 5 gives 5 * 60 * 1000 = 300000 ms. A non-numeric setting makes
     * parseInt throw NumberFormatException.
     */
    private void restartTimeOut() {
        timeOutHandler.removeCallbacks(timeOut);
        timeOutHandler.postDelayed(timeOut, Integer.parseInt(getData("config_chat_time_out")) * 60 * 1000L);
    }

    // refills the adapter's row type sets from the rows
    private void setPositions() {
        adapter.mePositions.clear();
        adapter.imageMePositions.clear();
        adapter.imagePositions.clear();
        adapter.systemMessagesPositions.clear();
        adapter.listPosToSysMessage.clear();
        // s counts the system rows seen so far, so the n-th null row maps to systemMessages index
        // n - 1.
        int s = 0;
        // Example: for rows [own text, null, other's image, null] the result is mePositions {0},
        // systemMessagesPositions {1, 3}, listPosToSysMessage {1→0, 3→1} and imagePositions {2}.
        // Text from others lands in no set.
        for (int i = 0; i < rows.size(); i++) {
            ChatMessageModel cm = rows.get(i);
            if (cm == null) {
                adapter.systemMessagesPositions.add(i);
                adapter.listPosToSysMessage.put(i, s++);
            } else if (cm.getMediaId() > 0 || cm.getServerMediaId() > 0) {
                if (cm.getIsFromMe() == 1)
                    adapter.imageMePositions.add(i);
                else
                    adapter.imagePositions.add(i);
            } else if (cm.getIsFromMe() == 1) {
                adapter.mePositions.add(i);
            }
        }
        // All five sets are rebuilt from scratch on each call, which keeps them right after an
        // insert at the top has shifted every index.
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends to both lists, rebuilds the position sets and scrolls to the new last row.
     */
    private void addRow(ChatMessageModel cm, Message m) {
        rows.add(cm);
        messages.add(m);
        setPositions();
        messagesList.setSelection(messages.size() - 1);
    }

    /**
     * The time is characters 11 to 15 of createdAt, which is the HH:mm part of a yyyy-MM-dd
     * HH:mm:ss layout. A string shorter than 16 characters throws.
     */
    private Message toMessage(ChatMessageModel cm) {
        Message m = new Message();
        m.setSender(cm.getUserName());
        m.setBody(cm.getMessage());
        m.setTime(cm.getCreatedAt().substring(11, 16));
        m.setPictureThumb(cm.getPictureThumb());
        m.setUserId(cm.getServerUserId());
        m.setServerMessageId(cm.getServerMessageId());
        // Rows the server has confirmed show as received. Everything else, including own messages
        // still waiting for their echo, shows as new.
        boolean done = cm.getNetworkInProgress() == DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK;
        m.setStatus(done ? Message.STATUS_RECEIVED_BY_SERVER : Message.STATUS_NEW);
        // own images are on the phone; others' are fetched on tap
        m.setMediaNetworkOk(done || cm.getIsFromMe() == 1 ? 1 : 0);
        // Only rows with a local media record get a path. Received images get one once
        // DownloadImage has stored them.
        if (cm.getMediaId() > 0)
            m.setMediaImagePath(db.getMedia(cm.getMediaId()).getFilePath());
        return m;
    }

    /**
     * firstId is the id of the first non-null row, so system rows are skipped. With no stored rows
     * it stays 0, and 0 is what is passed on.
     */
    public void loadMoreMessagesOnTop() {
        int firstId = 0;
        for (ChatMessageModel cm : rows) {
            if (cm != null) {
                firstId = cm.getId();
                break;
            }
        }
        List<ChatMessageModel> older = db.loadMoreMessagesOnTop(firstId);
        if (older.size() == 0)
            return;
        // they come newest first
        Collections.reverse(older);
        // Inserting at index i keeps the order oldest first: three older rows go to indexes 0, 1
        // and 2, ahead of what was already shown.
        for (int i = 0; i < older.size(); i++) {
            rows.add(i, older.get(i));
            messages.add(i, toMessage(older.get(i)));
        }
        setPositions();
        // Selecting index older.size() keeps the row that was on top before the load in view. With
        // three rows loaded, that is index 3.
        messagesList.setSelection(older.size());
    }

    /*****************  WebSocket ****************/
    private void connectWebSocket() {
        // Each call builds and connects a new client. An invalid wsServer URI only logs and leaves
        // mWebSocketClient as it was.
        URI uri;
        try {
            Log.i("APP", "APP: Websocket. Will create URI");
            uri = new URI(MainActivity.wsServer);
        } catch (URISyntaxException e) {
            Log.i("APP", "APP: Websocket. Exception");
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("APP", "APP: Websocket Opened");
                // The join is sent whenever a socket opens, so a client replaced by socketOpen
                // also rejoins the channel.
                mWebSocketClient.send("{\"uid\": \"" + getData("uid") + "\",\"task\": \"JOIN_CHANNEL\", \"channel_id\":\"" + channel.getId() + "\"}");
            }

            @Override
            public void onMessage(final String message) {
                Log.i("APP", "APP: Websocket message received: " + message);
                // Socket callbacks run off the main thread, but onServerMessage changes lists that
                // back the adapters, so the work is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onServerMessage(message);
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "APP: Websocket Closed " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.i("Websocket", "APP: Websocket Error " + ex.getMessage());
            }
        };
        mWebSocketClient.connect();
    }

    /**
     * CHANNEL_MESSAGE goes to onChannelMessage and USER_JOINED adds a system row; any other task
     * is ignored. Malformed JSON or a missing required field is only logged.
     */
    private void onServerMessage(String message) {
        try {
            JSONObject o = new JSONObject(message);
            String task = o.getString("task");
            if (task.equals("CHANNEL_MESSAGE")) {
                onChannelMessage(o);
            } else if (task.equals("USER_JOINED")) {
                SystemMessage sm = new SystemMessage();
                sm.setTitle(o.getString("username"));
                sm.setBody("Entr\u00f3 al chat");
                // Uses the time that a newly built Message starts with as the join time.
                sm.setTime(new Message().getTime());
                sm.setPicture(o.getString("picture_thumb"));
                systemMessages.add(sm);
                // A null row paired with an empty Message marks a system row. setPositions links
                // it to the entry just added to systemMessages, so both adds must happen together.
                addRow(null, new Message());
            }
        } catch (JSONException e) {
            Log.i("APP", "APP: Websocket bad message: " + message);
        }
    }

    private void onChannelMessage(JSONObject o) throws JSONException {
        Message m;
        // Own messages are recognised by username, not by user id.
        if (o.getString("username").equals(getData("username"))) {
            // echo of an own message: it reached the server
            for (int i = 0; i < rows.size(); i++) {
                ChatMessageModel cm = rows.get(i);
                // The echo's message_id is the local database id that sendChannelMessage put in
                // the request, which is how the pending row is found.
                if (cm != null && cm.getIsFromMe() == 1 && cm.getId() == o.optInt("message_id")) {
                    cm.setServerMessageId(o.optInt("server_message_id"));
                    cm.setServerUserId(o.optInt("user_id"));
                    // Saving the finished flag makes the delivered status survive a reload,
                    // because toMessage derives the status from this flag.
                    cm.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                    db.updateChatMessage(cm);
                    m = messages.get(i);
                    m.setStatus(Message.STATUS_RECEIVED_BY_SERVER);
                    m.setServerMessageId(cm.getServerMessageId());
                    m.setUserId(cm.getServerUserId());
                    m.setTimesReported(o.optInt("times_reported"));
                    m.setChatMessagesCount(o.optInt("chat_messages_count"));
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
        ChatMessageModel cm = new ChatMessageModel();
        cm.setIsFromMe(0);
        cm.setUserName(o.getString("username"));
        cm.setMessage(o.optString("message"));
        cm.setPictureThumb(o.getString("picture_thumb"));
        cm.setCreatedAt(Utils.getDateTime());
        cm.setServerUserId(o.optInt("user_id"));
        cm.setServerMessageId(o.optInt("server_message_id"));
        cm.setServerMediaId(o.optInt("server_media_id"));
        // Storing the database id on the row lets later updates, deletes and paging by id reach
        // it.
        cm.setId((int) db.createChatMessage(cm));
        m = toMessage(cm);
        // Only live rows have an original picture URL. onPictureClick falls back to the thumb when
        // this is null.
        m.setPictureOriginal(o.optString("picture_original"));
        m.setTimesReported(o.optInt("times_reported"));
        m.setChatMessagesCount(o.optInt("chat_messages_count"));
        addRow(cm, m);
    }

    /*****************  Sending ****************/
    public void onClickSend(View v) {
        String text = messageText.getText().toString();
        // Blank or whitespace-only text is dropped, and the field is not cleared.
        if (text.trim().length() == 0)
            return;
        messageText.setText("");
        // The row is stored and shown before sending, so it stays in history as unsent if the
        // socket is down.
        ChatMessageModel cm = newOwnMessage(text, 0);
        addRow(cm, toMessage(cm));
        sendChannelMessage(cm);
    }

    /**
     * mediaId is 0 for text and the local media id for an image. The row is stored as in progress,
     * and every own message resets the inactivity timer.
     */
    private ChatMessageModel newOwnMessage(String text, int mediaId) {
        ChatMessageModel cm = new ChatMessageModel();
        cm.setIsFromMe(1);
        cm.setUserName(getData("username"));
        cm.setMessage(text);
        cm.setPictureThumb("");
        cm.setCreatedAt(Utils.getDateTime());
        cm.setMediaId(mediaId);
        cm.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_IN_PROGRESS);
        cm.setId((int) db.createChatMessage(cm));
        restartTimeOut();
        return cm;
    }

    // while the socket is down nothing is sent: the row stays unsent and the socket connects again
    private boolean socketOpen() {
        if (mWebSocketClient.isOpen())
            return true;
        Toast.makeText(this, "Sin conexi\u00f3n con el chat", Toast.LENGTH_SHORT).show();
        // A client that is still connecting is neither open nor closed, so it is left to finish
        // rather than replaced.
        if (mWebSocketClient.isClosed())
            connectWebSocket();
        return false;
    }

    private void sendChannelMessage(ChatMessageModel cm) {
        if (!socketOpen())
            return;
        // The text goes through JSONObject.quote so that quotes and newlines in it keep the JSON
        // valid. message_id carries the local id that comes back in the echo.
        String messageToSend = "{\"uid\": \"" + getData("uid") + "\",\"task\": \"CHANNEL_MESSAGE\", \"channel_id\":\"" + channel.getId()
                + "\", \"message\":" + JSONObject.quote(cm.getMessage()) + ", \"message_id\":\"" + cm.getId() + "\"";
        // Image messages carry server_media_id so receivers can download the picture. It is set
        // only after a successful upload.
        if (cm.getServerMediaId() > 0)
            messageToSend += ", \"server_media_id\":\"" + cm.getServerMediaId() + "\"";
        mWebSocketClient.send(messageToSend + "}");
    }

    private void sendReport(int serverMessageId) {
        if (!socketOpen())
            return;
        mWebSocketClient.send("{\"uid\": \"" + getData("uid") + "\",\"task\": \"REPORT\", \"server_message_id\":\"" + serverMessageId + "\"}");
    }

    public void onClickImage(View v) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (requestCode != SELECT_PHOTO || resultCode != RESULT_OK)
            return;
        // a copy in media_path is what the row shows and what is uploaded
        String path = getData("media_path") + "/" + Utils.getTempFileName() + ".jpg";
        try {
            // A failed open or copy stops here, before any row is stored.
            Utils.copy(getContentResolver().openInputStream(imageReturnedIntent.getData()), new FileOutputStream(path));
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir la imagen", Toast.LENGTH_SHORT).show();
            return;
        }
        // Empty text plus a local media id makes setPositions treat this as an own image row.
        ChatMessageModel cm = newOwnMessage("", Utils.saveImageMedia(db, path));
        Message m = toMessage(cm);
        // -1 marks the upload as running, so taps on the picture do nothing until SendImage
        // finishes.
        m.setMediaNetworkOk(-1);
        addRow(cm, m);
        new SendImage(cm, m).execute(path);
    }

    private class SendImage extends AsyncTask<String, Void, Boolean> {
        ChatMessageModel cm;
        Message m;

        SendImage(ChatMessageModel cm, Message m) {
            this.cm = cm;
            this.m = m;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The server hands out the image id first, and the upload is tagged with it so the
                // message can refer to the picture by that id. A non-numeric reply throws, and the
                // task ends as false.
                int nextImageId = Integer.parseInt(Utils.postData(MainActivity.server + "users/get_next_image_id", "uid=" + getData("uid")));
                HttpFileUpload_2 hfu = new HttpFileUpload_2(MainActivity.server + "users/upload_media_image", "my file title", "my file description", getData("uid"), String.valueOf(nextImageId));
                if (hfu.Send_Now(new FileInputStream(params[0]))) {
                    cm.setServerMediaId(nextImageId);
                    return true;
                }
            } catch (Exception e) {
                Log.e("tag", "error", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The picture is on the phone either way, so it becomes tappable even if the upload
            // failed. Only success saves the server id and sends the message.
            m.setMediaNetworkOk(1);
            adapter.notifyDataSetChanged();
            if (ok) {
                db.updateChatMessage(cm);
                sendChannelMessage(cm);
            } else {
                Toast.makeText(ChatActivity.this, "No se pudo enviar la imagen", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*****************  Row clicks (from CustomAdapterMessage) ****************/
    public void onMessagePictureClick(int pos) {
        // mediaNetworkOk acts as a three-state flag. 0 means the file is not on the phone, so a
        // tap starts a download. -1 means a transfer is running, so taps are ignored. 1 means a
        // local file exists, so a tap opens ImageActivity.
        Message m = messages.get(pos);
        if (m.getMediaNetworkOk() == 0) {
            m.setMediaNetworkOk(-1);
            adapter.notifyDataSetChanged();
            // rows.get(pos) is the stored row behind the tapped message and carries the server
            // media id to fetch.
            new DownloadImage(rows.get(pos), m).execute();
        } else if (m.getMediaNetworkOk() == 1) {
            Intent i = new Intent(getBaseContext(), ImageActivity.class);
            i.putExtra("imagePath", m.getMediaImagePath());
            startActivity(i);
        }
    }

    private class DownloadImage extends AsyncTask<Void, Void, String> {
        ChatMessageModel cm;
        Message m;

        DownloadImage(ChatMessageModel cm, Message m) {
            this.cm = cm;
            this.m = m;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Yields null on failure, and onPostExecute uses that to reset the row.
            return Utils.downloadMediaImage(SP, cm.getServerMediaId());
        }

        @Override
        protected void onPostExecute(String path) {
            if (path == null) {
                // Setting the flag back to 0 lets the next tap retry the download.
                m.setMediaNetworkOk(0);
                Toast.makeText(ChatActivity.this, "No se pudo descargar la imagen", Toast.LENGTH_SHORT).show();
            } else {
                // The downloaded file gets its own media record, and the message is saved as
                // finished so that toMessage restores it as downloaded after a reload.
                cm.setMediaId(Utils.saveImageMedia(db, path));
                cm.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                db.updateChatMessage(cm);
                m.setMediaImagePath(path);
                m.setMediaNetworkOk(1);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void onMessagePictureLongClick(int pos) {
        final ChatMessageModel cm = rows.get(pos);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Borrar");
        alert.setMessage("\u00bfBorrar esta imagen?");
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                db.deleteChatMessage(cm.getId());
                // The index is looked up again on confirmation, because older rows loaded at the
                // top while the dialog is open would shift pos.
                int i = rows.indexOf(cm);
                rows.remove(i);
                messages.remove(i);
                setPositions();
            }
        });
        alert.setNegativeButton("No", null);
        alert.show();
    }

    public void onReportClick(int pos) {
        confirmReport(rows.get(pos));
    }

    private void confirmReport(final ChatMessageModel cm) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Denunciar");
        alert.setMessage("\u00bfDenunciar este mensaje por contenido inapropiado?");
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                sendReport(cm.getServerMessageId());
            }
        });
        alert.setNegativeButton("No", null);
        alert.show();
    }

    public void onPictureClick(int pos) {
        final ChatMessageModel cm = rows.get(pos);
        Message m = messages.get(pos);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.profile_dialog);

        TextView userName = (TextView) dialog.findViewById(R.id.profile_dialog_username);
        userName.setTypeface(utils.robotoBlack);
        userName.setText(m.getSender());
        dialog.findViewById(R.id.profile_dialog_picture_loading).setVisibility(View.GONE);

        ImageView picture = (ImageView) dialog.findViewById(R.id.profile_dialog_image);
        // Shows the locally saved thumb for that user id, decoded at about 300 by 300, when one
        // exists; otherwise a placeholder is shown.
        if (Utils.existsLocalThumbForChatUser(SP, m.getUserId(), false))
            picture.setImageBitmap(Utils.decodeSampledBitmapFromPath(Utils.getChatUserThumbLocalPath(SP, m.getUserId(), false), 300, 300));
        else
            picture.setImageResource(R.drawable.ic_no_picture_no_gender_ed);

        final OnlineUser user = new OnlineUser();
        user.setId(m.getUserId());
        user.setUserName(m.getSender());
        user.setPictureThumb(m.getPictureThumb());
        // history rows keep only the thumb
        user.setPictureOriginal(m.getPictureOriginal() != null ? m.getPictureOriginal() : m.getPictureThumb());

        dialog.findViewById(R.id.profile_private_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PrivateActivity.class);
                i.putExtra("peerUser", user);
                i.putExtra("fromNotification", true);
                startActivity(i);
            }
        });
        dialog.findViewById(R.id.profile_report_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The profile dialog is closed before the report confirmation opens, so only one
                // dialog is on screen.
                confirmReport(cm);
            }
        });
        dialog.show();
    }

    /*****************  Drawer: channels list ****************/
    private class GetChannelsList extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            return Utils.postData(MainActivity.server + "channels/get_list", "uid=" + getData("uid"));
        }

        @Override
        protected void onPostExecute(String result) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getDomElement(result);
            // A failed or unparsable reply gives a null document and leaves the drawer empty,
            // without even the label.
            if (doc == null)
                return;
            // The label goes in first, which is why drawer clicks subtract one to find the
            // channel.
            drawerItems.add(new DrawerItem("Canales"));
            NodeList nl = doc.getElementsByTagName("channel");
            // All the parsing for one channel happens before either add, so a bad number skips
            // that channel in both lists and keeps them aligned.
            for (int i = 0; i < nl.getLength(); i++) try {
                Element e = (Element) nl.item(i);
                Channel c = new Channel();
                c.setId(Integer.parseInt(parser.getValue(e, "id")));
                c.setTitle(parser.getValue(e, "name"));
                c.setOnlineUsers(Integer.parseInt(parser.getValue(e, "online_users")));
                // Icon paths are relative to the server and are made absolute here.
                c.setIconUrl(MainActivity.server + parser.getValue(e, "icon"));
                channels.add(c);
                drawerItems.add(new DrawerItem(c.getTitle(), R.drawable.ic_chats, c.getIconUrl(), c.getOnlineUsers()));
            } catch (NumberFormatException ex) {
                Log.e("tag", "error", ex);
            }
            drawerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads a stored setting through Utils, using this activity's SharedPreferences.
     */
    public String getData(String varName) {
        return Utils.getData(SP, varName);
    }

}
