/*
 * Waits for a network connection, opens a WebSocket to MainActivity.wsServer, sends every
 * acknowledgement queued in the database and then shuts itself down. onHandleIntent reads the user
 * from the intent extras and wakes every 5 seconds. On each pass it calls connectWebSocket only if
 * a network is reported and neither tryingToConnect nor connEstablished is set. The WebSocket
 * callbacks report back to that loop only through these flags. onOpen sends the acks and sets
 * stopService, and on its next pass the loop sees this, closes the socket and returns.
 */
package com.talralor.chat;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class PendingAcksToServerService extends IntentService {
    private DatabaseHelper db;
    private WebSocketClient mWebSocketClient;
    /**
     * Set just before connect() and cleared by onOpen, onClose and onError, so the polling loop
     * never starts a second attempt while one is still outstanding.
     */
    public boolean tryingToConnect = false;
    /**
     * Only onOpen sets this, to true. Once it is set, the loop stops making connection attempts
     * and just waits for stopService.
     */
    public boolean connEstablished = false;
    private String uid;
    private int localUserId;
    private UserModel userMe;
    List<PendingAckModel> pendingAcks = null;
    /**
     * Static, so they belong to the class rather than one instance. isIntentServiceRunning is true
     * while a loop runs, and stopService tells the loop to finish.
     */
    public static boolean isIntentServiceRunning = false;
    public static boolean stopService = false;

    public PendingAcksToServerService() {
        super("PendingAcksToServerService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (!isIntentServiceRunning) {
            isIntentServiceRunning = true;
        }
        // Reset on every new intent so that a stop left over from an earlier run does not end this
        // one at once.
        stopService = false;
        db = DatabaseHelper.getInstance(getApplicationContext());
        uid = workIntent.getStringExtra("uid");
        localUserId = workIntent.getIntExtra("localUserId", 0);
        userMe = db.getUser("id", String.valueOf(localUserId));
        pendingAcks = db.getAllPendingAcksToServer();

        while(true) {
            Log.i("APP", "APP: PendingAcksToServerService service test sleeping inside service. stopService: " + stopService +  " tryingToConnect: " + tryingToConnect + " connEstablished: " + connEstablished);
            // The sleep comes before the stop check, so a stop set by onOpen takes effect up to 5
            // seconds later, when the socket is closed.
            SystemClock.sleep(5000);
            if (stopService) {
                isIntentServiceRunning = false;
                // The client is still null if no connection was ever attempted, for example when
                // there was no network or the URI failed to parse.
                if (mWebSocketClient != null) mWebSocketClient.close();
                return;
            }
            if (isNetworkConnected() && !tryingToConnect && !connEstablished) {
                connectWebSocket();
            }
        }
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
                // Runs once the handshake succeeds: it marks the link as up, sends all queued
                // acks, then asks both the loop and the system to stop the service.
                tryingToConnect = false;
                connEstablished = true;
                sendPendingAcks();

                Log.i("APP","APP: PendingAcksToServerService service test Will call stopSelf()");

                stopService = true;
                stopSelf();


            }

            @Override
            public void onMessage(String message) {
                Log.i("APP","APP: Websocket.. message received on service PROBLEM!!: " + message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i("Websocket", "APP: Websocket.. Closed " + reason);

                // Clearing only tryingToConnect, while connEstablished stays false, lets the loop
                // retry on its next pass after a failed or dropped attempt.
                tryingToConnect = false;
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "APP: Websocket.. Error " + e.getMessage());
                tryingToConnect = false;
            }
        };
        // Set before connect(), which returns without waiting for the handshake, so the loop
        // cannot start another attempt in the meantime.
        tryingToConnect = true;
        mWebSocketClient.connect();
        Log.i("APP","APP: Websocket.. After connect was called");
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts as connected; whether the server can actually be reached is
        // not checked here.
        return cm.getActiveNetworkInfo() != null;
    }

    private void sendPendingAcks() {
        // Re-reads the queue when sending. Received acks go out as ACK and read acks as RACK. Any
        // other type sends nothing but is still marked as sent and then deleted, so every ack
        // listed leaves the table.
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
        // The JSON is built by string concatenation with the id quoted as a string: uid abc and id
        // 42 give {"uid": "abc","task": "ACK", "server_message_id":"42"}.
        String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"ACK\", \"server_message_id\":\"" + messageId +"\"}";
        mWebSocketClient.send(messageToSend);
    }

    public void sendServerRAck(int messageId) {
        String messageToSend = "{\"uid\": \"" + uid + "\",\"task\": \"RACK\", \"server_message_id\":\"" + messageId +"\"}";
        mWebSocketClient.send(messageToSend);
    }
}
