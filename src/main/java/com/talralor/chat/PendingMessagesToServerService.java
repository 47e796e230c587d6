/*
 * Waits for a network connection, opens a WebSocket and pushes out everything the local user has
 * queued for the server: pending acks first, then pending messages. Text messages go straight over
 * the socket. A message with media first gets a new image id from the server over HTTP, uploads
 * the file, and only then sends a media message that carries that id. onHandleIntent loads the
 * user and their pending messages once, then polls every 5 seconds. The WebSocket callbacks and
 * the loop coordinate through tryingToConnect, connEstablished and the static stopService flag,
 * which onOpen sets after sending so the loop closes the socket and returns.
 */
package com.talralor.chat;

import HttpFileUpload.HttpFileUpload_2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class PendingMessagesToServerService extends IntentService {
    private static final String MEDIA_IMAGE = "IMAGE";
    private DatabaseHelper db;
    private WebSocketClient mWebSocketClient;
    public boolean tryingToConnect = false;
    public boolean connEstablished = false;
    private String uid;
    private int localUserId;
    private UserModel userMe;
    List<MessageModel> messages = null;
    public static boolean isIntentServiceRunning = false;
    /**
     * These static flags belong to this class and are separate from the ones of the same name in
     * PendingAcksToServerService.
     */
    public static boolean stopService = false;

    public PendingMessagesToServerService() {
        super("PendingMessagesToServerService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (!isIntentServiceRunning) {
            isIntentServiceRunning = true;
        }
        // Reset on every new intent so that a stop left over from an earlier run does not end this
        // one.
        stopService = false;

        // Gets data from the incoming Intent
        db = DatabaseHelper.getInstance(getApplicationContext());
        uid = workIntent.getStringExtra("uid");
        localUserId = workIntent.getIntExtra("localUserId", 0);
        userMe = db.getUser("id", String.valueOf(localUserId));
        // Read only once, before any connection is made, so messages queued after this point wait
        // for a later intent.
        messages = db.getPendingToServerMessages(userMe.getId());

        while(true) {
            Log.i("APP","APP: service test sleeping inside service. stopService: " + stopService +  " tryingToConnect: " + tryingToConnect + " connEstablished: " + connEstablished);
            // The sleep comes before the stop check, so the socket is closed up to 5 seconds after
            // onOpen asks for a stop.
            SystemClock.sleep(5000);
            if (stopService) {
                isIntentServiceRunning = false;
                if (mWebSocketClient != null) mWebSocketClient.close();
                return;
            }
            // Only one connection attempt is in flight at a time, and none is started after a link
            // is up.
            if (isNetworkConnected() && !tryingToConnect && !connEstablished) {
                connectWebSocket();
            }
        }
    }

    /**
     * Works through the list loaded in onHandleIntent, in order. Each recipient is looked up by
     * local id to get the server user id that goes into the payload.
     */
    private void sendPendingMessages() {
        UserModel userTo;
        String response;
        int nextImageId;
        MediaModel media;
        Log.i("APP", "APP: Websocket service test Will send messages count: " + messages.size());
        for (MessageModel m : messages) {
            userTo = db.getUser("id", String.valueOf(m.getUserIdTo()));

            // A media id of 0 marks a text-only message.
            if (m.getMediaId() == 0) { // just send the message
                Log.i("APP", "APP: Websocket service test Will send message message to: " + userTo.getName() + ". Message: " + m.getMessage() + "sentToServer: " + m.getSentToServer() + " status: " + m.getStatus());
                // encodeString escapes the text for the JSON string. message_id carries the local
                // row id from m.getId().
                String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"JUST_SEND_MESSAGE\", \"message\":\"" + encodeString(m.getMessage()) +"\", \"message_to\":\"" + userTo.getServerUserId() +"\", \"type\":\"PRIVATE\", \"message_id\":\"" + m.getId() + "\"}";
                Log.i("APP", "APP: Websocket service test messateToSend: " + messageToSend);
                mWebSocketClient.send(messageToSend);

                // Only after the send is the message saved as sent to the server, with a finished
                // network state.
                m.setSentToServer(1);
                m.setStatus(DatabaseHelper.MESSAGE_STATUS_SENDING_TO_SERVER);
                m.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                db.updateMessage(m);
            } else { // need to send file first, for now its images only
                media = db.getMedia(m.getMediaId());
                // The server answers either with the next image id as text or with the literal
                // "INVALID DATA".
                response = Utils.postData(MainActivity.server + "users/get_next_image_id", "uid=" + uid);
                Log.i("APP", "APP: Websocket uploading file from checkForPendingMessagesToServer. Response: " + response);

                if (response.equals("INVALID DATA")) { // access problem, abort mission
                    // Returning ends the whole loop, so this message and any later ones keep their
                    // current state in the database.
                    return;
                } else {
                    nextImageId = Integer.parseInt(response);

                    // uploading file
                    boolean result = UploadFile(MEDIA_IMAGE, media.getFilePath(), String.valueOf(nextImageId));
                    // The message is marked as sent and the media message goes out only if the
                    // upload succeeded. On failure the message stays unchanged and the loop moves
                    // on to the next one.
                    if (result) {
                        m.setSentToServer(1);
                        m.setStatus(DatabaseHelper.MESSAGE_STATUS_SENDING_TO_SERVER);
                        m.setNetworkInProgress(DatabaseHelper.MESSAGE_NETWORK_FINISHED_OK);
                        db.updateMessage(m);

                        wsSendMedia(m.getId(), nextImageId, userTo);
                    } else {
                        Log.i("APP", "APP: Websocket FAILED uploading file from checkForPendingMessagesToServer.");
                    }
                }
            }
        }
    }

    /**
     * Sends an empty text with type "PRIVATE MEDIA", and server_media_id carries the same id the
     * file was uploaded under.
     */
    public void wsSendMedia(long newMessageId, int serverMediaId, UserModel userTo) {
        String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"JUST_SEND_MESSAGE\", \"message\":\"\", \"message_to\":\"" + userTo.getServerUserId() +"\", \"type\":\"PRIVATE MEDIA\", \"message_id\":\"" + newMessageId + "\", \"server_media_id\":\"" + serverMediaId + "\"}";
        Log.i("APP", "APP: wsSendMedia from checkForPendingMessagesToServer. " + messageToSend);
        mWebSocketClient.send(messageToSend);
    }

    /**
     * Opens the file, builds an uploader for users/upload_media_image with the uid and server
     * media id, and returns the result of Send_Now. A missing file is caught and reported as
     * false.
     */
    private boolean UploadFile(String mediaType, String mediaFilePath, String serverMediaId) {
        boolean result = false;
        String fileName = mediaFilePath;
        try{

            FileInputStream fstrm = new FileInputStream(fileName);

            HttpFileUpload_2 hfu = null;
            if (mediaType == MEDIA_IMAGE ) {
                hfu = new HttpFileUpload_2(MainActivity.server + "users/upload_media_image", "my file title", "my file description", uid, serverMediaId);
            }
            result = hfu.Send_Now(fstrm);

        } catch(FileNotFoundException e){
        }

        return result;
    }

    private String encodeString(String theString) {
        // Backslashes must be doubled first; otherwise the backslashes added for quotes and
        // newlines would be doubled too. For example a"b becomes a\"b, and a line break becomes
        // \n.
        String encodedString = theString.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");

        return encodedString;
    }

    private void connectWebSocket() {
        URI uri;
        try {
            Log.i("APP","APP: Websocket.. Will create URI");
            uri = new URI(MainActivity.wsServer);
        } catch (URISyntaxException e) {
            Log.i("APP","APP: Websocket.. Exception");
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // Acks go out before messages. After both are done, the service asks the loop and
                // the system to stop.
                tryingToConnect = false;
                connEstablished = true;
                sendPendingAcks();
                sendPendingMessages();

                Log.i("APP","APP: service test Will call stopSelf()");
                stopService = true;
                stopSelf();
            }

            @Override
            public void onMessage(String message) {
                Log.i("APP", "APP: Websocket.. message received on service PROBLEM!!: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "APP: Websocket.. Closed " + reason);
                // Clearing tryingToConnect while connEstablished stays false lets the loop try
                // again on its next pass.
                tryingToConnect = false;
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "APP: Websocket.. Error " + e.getMessage());
                tryingToConnect = false;
            }
        };
        // Set before connect(), which returns without waiting for the handshake, so the loop does
        // not start a parallel attempt.
        tryingToConnect = true;
        mWebSocketClient.connect();
        Log.i("APP","APP: Websocket.. After connect was called");
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts, without checking whether the server is reachable.
        return cm.getActiveNetworkInfo() != null;
    }

    private void sendPendingAcks() {
        // Received acks are sent as ACK and read acks as RACK. Any other type sends nothing but is
        // still marked and deleted, so every listed ack leaves the table.
        List<PendingAckModel> pendingAcks = db.getAllPendingAcksToServer();
        for (PendingAckModel pendingAck : pendingAcks){
            Log.i("APP", "APP: startPendingAcksThread (inside PendingMessagesToServerService) - Sending ack type: " + pendingAck.getAckType());
            switch (pendingAck.getAckType()) {
                case DatabaseHelper.ACK_TYPE_RECEIVED: sendServerAck(pendingAck.getServerMessageId()); break;
                case DatabaseHelper.ACK_TYPE_READ: sendServerRAck(pendingAck.getServerMessageId()); break;
                default: break;
            }
            pendingAck.setSentToServer(1);
            db.updatePendingAck(pendingAck);
            db.deletePendingAck(pendingAck.getId());
        }
    }

    public void sendServerAck(int messageId) {
        // With uid abc and id 42 this sends {"uid": "abc","task": "ACK",
        // "server_message_id":"42"}, with the id quoted as a string.
        String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"ACK\", \"server_message_id\":\"" + messageId +"\"}";
        mWebSocketClient.send(messageToSend);
    }

    public void sendServerRAck(int messageId) {
        String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"RACK\", \"server_message_id\":\"" + messageId +"\"}";
        mWebSocketClient.send(messageToSend);
    }
}
