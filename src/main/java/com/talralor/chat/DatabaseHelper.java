/*
 * Keeps a chat app's local state in one SQLite database: contacts, direct messages between users,
 * media file records, pending media, a separate chat feed, and acknowledgements waiting to go to
 * the server. Callers get the single helper from getInstance, then call create/get/update/delete
 * pairs per table. Each write builds ContentValues from a model object, and each read runs SQL and
 * copies cursor columns into a fresh model. The status, ack-type and network constants are the
 * integer codes these rows carry, and several queries filter on MESSAGE_STATUS_NEW to find unread
 * or unsent messages. Single-row getters return null when nothing matches, and list getters return
 * an empty list.
 */
package com.talralor.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SQLiteOpenHelper subclass with a private constructor, so the only instance comes from
 * getInstance and all callers share one connection to the chat database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	// Logcat tag
	private static final String LOG = "DatabaseHelper";

	/**
	 * Codes for the ack_type column of pending_acks, written by createPendingAck and read back
	 * unchanged.
	 */
	public final static int ACK_TYPE_RECEIVED 			= 1;
	public final static int ACK_TYPE_READ 					= 2;
	
	/**
	 * Codes for the integer status column of the messages table. The queries in this class compare
	 * status only with equality, mostly against MESSAGE_STATUS_NEW, never with a range, so the
	 * numeric order of these codes is not relied on here.
	 */
	public final static int MESSAGE_STATUS_NEW 					= 1;
	public final static int MESSAGE_STATUS_RECEIVED_BY_SERVER 	= 2;
	public final static int MESSAGE_STATUS_RECEIVED_BY_USER 		= 3;
	public final static int MESSAGE_STATUS_READ_BY_USER 			= 4;
	public final static int MESSAGE_STATUS_SENDING_TO_SERVER 		= 5;
	
	/**
	 * Codes for the network_in_progress integer stored on message and chat message rows; this
	 * class writes and reads the value as given and does not interpret it.
	 */
	public final static int MESSAGE_NETWORK_NOT_STARTED 			= 0;
	public final static int MESSAGE_NETWORK_IN_PROGRESS 			= 1;
	public final static int MESSAGE_NETWORK_FINISHED_OK 			= 2;

	/**
	 * Strings for the media_type column of media and pending_media rows.
	 */
	public final static String MEDIA_TYPE_IMAGE 			= "IMAGE";
	public final static String MEDIA_TYPE_VIDEO 			= "VIDEO";
	
	/**
	 * Page size for the chat_messages paging queries: getAllChatMessages, loadMoreMessagesOnTop
	 * and loadMoreMessagesOnBottom each return at most this many rows.
	 */
	private static final int MESSAGES_PER_VIEW 				= 50;

	// Database Version
	private static final int DATABASE_VERSION 				= 32;

	// Database Name
	private static final String DATABASE_NAME 				= "chatData";

	// Table Names
	public static final String TABLE_USER 				= "users";
	/**
	 * The media table holds file records; messages and chat_messages point at them through their
	 * media_id column.
	 */
	public static final String TABLE_MEDIA 				= "media";
	public static final String TABLE_PENDING_MEDIA 		= "pending_media";
	/**
	 * chat_messages is a separate feed from messages: each row copies the sender's name and
	 * thumbnail instead of linking to the users table, and it is paged by local id.
	 */
	public static final String TABLE_CHAT_MESSAGE 			= "chat_messages";
	public static final String TABLE_MESSAGE 				= "messages";
	/**
	 * Added by onUpgrade for databases stored at version 31, and by onCreate for new ones.
	 */
	public static final String TABLE_PENDING_ACK			= "pending_acks";

	// Common column names
	public static final String KEY_ID        					= "id";
	/**
	 * Declared DATETIME but written from the models' getters and read back with getString, so the
	 * stored form is whatever string the model held.
	 */
	public static final String KEY_CREATED_AT       	        	= "created_at";
	
	// Users Table - column names
	public final static String KEY_USER_STATUS = "status";
	/**
	 * The user's id on the server, kept next to the local id primary key; getUser can look a
	 * contact up by either column.
	 */
	public static final String KEY_SERVER_USER_ID       			= "server_user_id";
	public static final String KEY_NAME              			= "name";
	public static final String KEY_PICTURE_THUMB      			= "picture_thumb";
	public static final String KEY_PICTURE_ORIGINAL     			= "picture_original";
	/**
	 * Second sort key in getAllUsersWithConversations, used only among users with the same
	 * pending_count.
	 */
	public static final String KEY_LAST_MESSAGE_AT 			= "last_message_at";
	/**
	 * First sort key, descending, in getAllUsersWithConversations, so contacts with more pending
	 * messages are listed first.
	 */
	public static final String KEY_PENDING_COUNT 				= "pending_count";
	/**
	 * Defaults to 1; getAllUsersWithConversations lists only rows with value 1, and
	 * deleteConversation sets it to 0 to hide a contact without removing the row.
	 */
	public static final String KEY_SHOW_IN_LIST 				= "show_in_list";
	public static final String KEY_PICTURE_VERSION 			= "picture_version";
	public static final String KEY_LIKE 						= "like";

	// Media Table - column names
	public static final String KEY_TYPE    						= "media_type";
	public static final String KEY_FILE_PATH    					= "file_path";
	
	// Pending media Table - column names
	public static final String KEY_SERVER_MEDIA_ID    			= "server_media_id";
	/**
	 * Server message id; this column name is shared by messages, pending_media, chat_messages and
	 * pending_acks.
	 */
	public static final String KEY_SERVER_MESSAGE_ID    			= "server_message_id";

	// ChatMessage Table - column names
	public static final String KEY_IS_FROM_ME 					= "is_from_me";	
	public static final String KEY_MESSAGE        		         	= "message";
	
	// Messages Table - column names
	public static final String KEY_MEDIA_ID    					= "media_id";
	/**
	 * Same column name is used in messages and chat_messages; unlike users' integer columns it has
	 * no schema default.
	 */
	public static final String KEY_NETWORK_IN_PROGRESS			= "network_in_progress";
	/**
	 * Sender of a message. The unread counts and getMessageCountGroupedByUser group or filter on
	 * this column.
	 */
	public static final String KEY_USER_ID                  		= "user_id";
	/**
	 * Recipient of a message; the unread queries take the reader's id and match it here.
	 */
	public static final String KEY_USER_ID_TO                  	= "user_id_to";
	/**
	 * getPendingToServerMessages treats 0 here as not yet delivered to the server; in pending_acks
	 * the same column defaults to 0.
	 */
	public static final String KEY_SENT_TO_SERVER              	= "sent_to_server";
	/**
	 * Same string as KEY_USER_STATUS: users.status is TEXT, while messages.status is INTEGER and
	 * holds the MESSAGE_STATUS_* codes.
	 */
	public static final String KEY_STATUS      		 			= "status";
	
	// Pending_acks Table - column names
	public static final String KEY_ACK_TYPE    					= "ack_type";
	
	// Table Create Statements
	// User table create statement
	private static final String CREATE_TABLE_USER = "CREATE TABLE "
			+ TABLE_USER + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_SERVER_USER_ID + " INTEGER,"
			+ KEY_CREATED_AT + " DATETIME, " + KEY_NAME + " TEXT, "
			+ KEY_PICTURE_THUMB + " TEXT, " 
			+ KEY_PICTURE_ORIGINAL + " TEXT, " 
			+ KEY_PENDING_COUNT + " INTEGER DEFAULT 0,"
			+ KEY_SHOW_IN_LIST + " INTEGER DEFAULT 1,"
			+ KEY_PICTURE_VERSION + " INTEGER DEFAULT 0,"
			+ KEY_LIKE + " INTEGER DEFAULT 0,"
			+ KEY_USER_STATUS + " TEXT, " 
			+ KEY_LAST_MESSAGE_AT + " DATETIME" + " )";
	
	// Messages table create statement
	private static final String CREATE_TABLE_MESSAGE = "CREATE TABLE "
			+ TABLE_MESSAGE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_USER_ID + " INTEGER,"
			+ KEY_USER_ID_TO + " INTEGER,"
			+ KEY_MESSAGE + " TEXT, " + KEY_CREATED_AT
			+ " DATETIME, " + KEY_STATUS + " INTEGER, "
			+ KEY_SERVER_MESSAGE_ID + " INTEGER, "
			+ KEY_SERVER_MEDIA_ID + " INTEGER, "
			+ KEY_MEDIA_ID + " INTEGER, "
			+ KEY_NETWORK_IN_PROGRESS + " INTEGER, "
			+ KEY_SENT_TO_SERVER + " INTEGER)";

	// Media table create statement
	private static final String CREATE_TABLE_MEDIA = "CREATE TABLE "
			+ TABLE_MEDIA + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_TYPE + " TEXT,"
			+ KEY_FILE_PATH + " TEXT, "
			+ KEY_CREATED_AT
			+ " DATETIME)";

	// Pending media table create statement
	private static final String CREATE_TABLE_PENDING_MEDIA = "CREATE TABLE "
			+ TABLE_PENDING_MEDIA + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_TYPE + " TEXT,"
			+ KEY_SERVER_MEDIA_ID + " INTEGER, "
			+ KEY_SERVER_MESSAGE_ID
			+ " INTEGER)";	

	// ChatMessages table create statement
	private static final String CREATE_TABLE_CHAT_MESSAGE = "CREATE TABLE "
			+ TABLE_CHAT_MESSAGE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_IS_FROM_ME + " INTEGER,"
			+ KEY_NAME + " TEXT, " 
			+ KEY_MESSAGE + " TEXT, " 
			+ KEY_PICTURE_THUMB + " TEXT, " 
			+ KEY_CREATED_AT + " DATETIME, " 
			+ KEY_SERVER_USER_ID + " INTEGER, " 
			+ KEY_SERVER_MESSAGE_ID + " INTEGER, " 
			+ KEY_SERVER_MEDIA_ID + " INTEGER, " 
			+ KEY_MEDIA_ID + " INTEGER, " 
			+ KEY_NETWORK_IN_PROGRESS + " INTEGER" + " )";

	// ACKs table create statement
	private static final String CREATE_TABLE_PENDING_ACK = "CREATE TABLE "
			+ TABLE_PENDING_ACK + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_SERVER_MESSAGE_ID + " INTEGER, "
			+ KEY_ACK_TYPE + " INTEGER, "
			+ KEY_SENT_TO_SERVER + " INTEGER DEFAULT 0)";
	
	/**
	 * Lazily created shared instance; it is only assigned inside the synchronized getInstance.
	 */
	private static DatabaseHelper sInstance;
	/**
	 * Synchronized so two threads making the first call at once cannot build two helpers. The
	 * context argument is used only on that first call; later calls return the stored instance and
	 * ignore it.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		// Use the application context, which will ensure that you 
		// don't accidentally leak an Activity's context.
		if (sInstance == null) {
			sInstance = new DatabaseHelper(context.getApplicationContext());
		}
		return sInstance;
	}
	/**
	 * Private so construction only happens through getInstance. The database file is not opened
	 * here; SQLiteOpenHelper opens it on the first getReadableDatabase or getWritableDatabase
	 * call, which is when onCreate or onUpgrade runs.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs once, when the database file does not exist yet, and creates all six tables in the
	 * current schema, including pending_acks.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// creating required tables
		db.execSQL(CREATE_TABLE_USER);
		db.execSQL(CREATE_TABLE_MESSAGE);
		db.execSQL(CREATE_TABLE_MEDIA);
		db.execSQL(CREATE_TABLE_PENDING_MEDIA);
		db.execSQL(CREATE_TABLE_CHAT_MESSAGE);
		db.execSQL(CREATE_TABLE_PENDING_ACK);
	}

	/**
	 * Called when the stored version is lower than DATABASE_VERSION. Only a stored version of 31
	 * leads to a schema change; for any other old version the switch matches nothing and the
	 * tables are left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The case has no break, so any case added above it would fall through into this one and
		// its steps would run in sequence, oldest first.
		switch (oldVersion) {	
		case 31 : 
			// The pending_acks table is the schema addition between versions 31 and 32.
			db.execSQL(CREATE_TABLE_PENDING_ACK);
		}
	}

	/*
	 * Creating a user
	 */
	public long createUser(UserModel user) {
		// Copies every user field except id into the insert, so SQLite assigns the INTEGER PRIMARY
		// KEY. The returned value is that new row id, or -1 if the insert fails.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CREATED_AT, user.getCreatedAt());
		values.put(KEY_NAME, user.getName());
		values.put(KEY_PICTURE_THUMB, user.getPictureThumb());
		values.put(KEY_PICTURE_ORIGINAL, user.getPictureOriginal());
		values.put(KEY_LAST_MESSAGE_AT, user.getLastMessageAt());
		values.put(KEY_SERVER_USER_ID, user.getServerUserId());
		values.put(KEY_PENDING_COUNT, user.getPendingCount());
		values.put(KEY_SHOW_IN_LIST, user.getShowInList());
		values.put(KEY_PICTURE_VERSION, user.getPictureVersion());
		values.put(KEY_USER_STATUS, user.getStatus());
		values.put(KEY_LIKE, user.getLike());

		// insert row
		long userId = db.insert(TABLE_USER, null, values);

		return userId;
	}

	/**
	 * The key argument is concatenated into the SQL text as a column name, so it must be a column
	 * of users such as KEY_ID or KEY_SERVER_USER_ID; only the value is bound as a parameter. For
	 * example getUser(KEY_SERVER_USER_ID, "15") runs SELECT * FROM users WHERE server_user_id = ?
	 * with "15" bound.
	 */
	public UserModel getUser(String key, String userId) {
		UserModel user = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE "+ key + " = ?";

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(userId) });

		// Only the first matching row is mapped; if several users share the value, the rest are
		// ignored and the result depends on SQLite's row order.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();

			user = new UserModel();
			user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			user.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
			user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
			user.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			user.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
			user.setPictureOriginal(c.getString(c.getColumnIndex(KEY_PICTURE_ORIGINAL)));
			user.setLastMessageAt(c.getString(c.getColumnIndex(KEY_LAST_MESSAGE_AT)));
			user.setPendingCount(c.getInt(c.getColumnIndex(KEY_PENDING_COUNT)));
			user.setShowInList(c.getInt(c.getColumnIndex(KEY_SHOW_IN_LIST)));
			user.setPictureVersion(c.getInt(c.getColumnIndex(KEY_PICTURE_VERSION)));
			user.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
			user.setLike(c.getInt(c.getColumnIndex(KEY_LIKE)));
		}
		c.close();
		
		// Logged only when a row was found; a miss returns null without logging.
		if (user != null)
			Log.i("APP", "APP: returned local user id: " + user.getId() + ", name: " + user.getName());
		return user;
	}

	/**
	 * Getting all users
	 * */
	public List<UserModel> getAllUsers() {
		// Returns every users row, hidden ones included, in SQLite's default order since there is
		// no ORDER BY; an empty table gives an empty list.
		List<UserModel> users = new ArrayList<UserModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_USER;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			// moveToFirst returned true, so the cursor is on a row; the do-while maps that row
			// before advancing and stops when moveToNext reports no more rows.
			do {
				UserModel user = new UserModel();
				user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				user.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
				user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
				user.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				user.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
				user.setPictureOriginal(c.getString(c.getColumnIndex(KEY_PICTURE_ORIGINAL)));
				user.setLastMessageAt(c.getString(c.getColumnIndex(KEY_LAST_MESSAGE_AT)));
				user.setPendingCount(c.getInt(c.getColumnIndex(KEY_PENDING_COUNT)));
				user.setShowInList(c.getInt(c.getColumnIndex(KEY_SHOW_IN_LIST)));
				user.setPictureVersion(c.getInt(c.getColumnIndex(KEY_PICTURE_VERSION)));
				user.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
				user.setLike(c.getInt(c.getColumnIndex(KEY_LIKE)));
				
				Log.i("APP", "Cargando usuario: " + user.getName() + " show in list: " + user.getShowInList());

				// adding to users list
				users.add(user);
			} while (c.moveToNext());
		}

		c.close();

		return users;
	}
	
	/**
	 * Getting all users with conversations
	 * */
	public List<UserModel> getAllUsersWithConversations() {
		// Lists only contacts with show_in_list = 1. Sorting example: A has pending_count 3, B has
		// 0 with a later last_message_at, C has 0 with an earlier one; the result is A, B, C.
		List<UserModel> users = new ArrayList<UserModel>();

		String selectQuery = "SELECT  * FROM " + TABLE_USER + " WHERE " + KEY_SHOW_IN_LIST + " = 1 ORDER BY " + KEY_PENDING_COUNT + " DESC, " + KEY_LAST_MESSAGE_AT + " DESC";

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				UserModel user = new UserModel();
				user.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				user.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
				user.setName(c.getString(c.getColumnIndex(KEY_NAME)));
				user.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				user.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
				user.setPictureOriginal(c.getString(c.getColumnIndex(KEY_PICTURE_ORIGINAL)));
				user.setLastMessageAt(c.getString(c.getColumnIndex(KEY_LAST_MESSAGE_AT)));
				user.setPendingCount(c.getInt(c.getColumnIndex(KEY_PENDING_COUNT)));
				user.setShowInList(c.getInt(c.getColumnIndex(KEY_SHOW_IN_LIST)));					
				user.setPictureVersion(c.getInt(c.getColumnIndex(KEY_PICTURE_VERSION)));
				user.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
				user.setLike(c.getInt(c.getColumnIndex(KEY_LIKE)));
				
				Log.i("APP", "Cargando usuario: " + user.getName());

				// adding to users list
				users.add(user);
			} while (c.moveToNext());
		}

		c.close();
		return users;
	}
	

	/*
	 * Updating a user
	 */
	public int updateUser(UserModel user) {
		// Rewrites all stored columns except created_at and id for the row whose id equals
		// user.getId(). Returns the number of rows changed, which is 0 when no row has that id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, user.getName());
		values.put(KEY_PICTURE_THUMB, user.getPictureThumb());
		values.put(KEY_PICTURE_ORIGINAL, user.getPictureOriginal());
		values.put(KEY_LAST_MESSAGE_AT, user.getLastMessageAt());
		values.put(KEY_SERVER_USER_ID, user.getServerUserId());
		values.put(KEY_PENDING_COUNT, user.getPendingCount());
		values.put(KEY_SHOW_IN_LIST, user.getShowInList());
		values.put(KEY_PICTURE_VERSION, user.getPictureVersion());
		values.put(KEY_USER_STATUS, user.getStatus());
		values.put(KEY_LIKE, user.getLike());
		
		// updating row
		return db.update(TABLE_USER, values, KEY_ID + " = ?", new String[] { String.valueOf(user.getId()) });
	}

	/*
	 * Deleting a user
	 */
	public void deleteUser(long userId) {
		// Removes only the users row; messages sent to or from that id stay in the messages table
		// unless deleteMessages is also called.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_USER, KEY_ID + " = ?",
				new String[] { String.valueOf(userId) });
	}

	/*
	 * Delete conversation of an user
	 */
	public void deleteConversation(long userId) {
		// Loads the contact by local id, hides it from the conversation list by setting
		// show_in_list to 0 and saving it, then removes every message where this same id is the
		// sender or the recipient. The user row itself is kept.
		UserModel u = getUser("id", String.valueOf(userId));
		
		u.setShowInList(0);
		
		updateUser(u);
		deleteMessages(userId);
	}
	
	/**
	 * Creating a message
	 */
	public long createMessage(MessageModel message) {
		// Inserts one messages row from the model with every column but id, so SQLite assigns the
		// local id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CREATED_AT, message.getCreatedAt());
		values.put(KEY_USER_ID, message.getUserId());
		values.put(KEY_USER_ID_TO, message.getUserIdTo());
		values.put(KEY_MESSAGE, message.getMessage());
		values.put(KEY_STATUS, message.getStatus());
		values.put(KEY_SERVER_MESSAGE_ID, message.getServerMessageId());
		values.put(KEY_SENT_TO_SERVER, message.getSentToServer());
		values.put(KEY_MEDIA_ID, message.getMediaId());
		values.put(KEY_NETWORK_IN_PROGRESS, message.getNetworkInProgress());
		values.put(KEY_SERVER_MEDIA_ID, message.getServerMediaId());

		// insert row
		long messageId = db.insert(TABLE_MESSAGE, null, values);

		// Row id of the new message, or -1 if the insert failed.
		return messageId;
	}

	/**
	 * Get a message
	 */
	public MessageModel getMessage(String key, long messageId) {
		// Builds the WHERE clause by concatenating both the column name and the numeric value, so
		// key must be a messages column. For example getMessage(KEY_SERVER_MESSAGE_ID, 42) reads
		// the row with server_message_id 42. Returns null when nothing matches and maps only the
		// first row when several do.
		MessageModel message = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE " + key+ " = " + messageId;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			message = new MessageModel();
			message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
			message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
			message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
			message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
			message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
			message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
			message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
			message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
			message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
		} 
		c.close();

		return message;
	}

	/**
	 * Counts messages with status MESSAGE_STATUS_NEW per sender, across all recipients, and maps
	 * sender user_id to that count. Example: rows (user 3, NEW), (user 3, NEW), (user 5, READ)
	 * give {3=2}; senders with no new messages are absent from the map.
	 */
	public HashMap<Integer, Integer> getMessageCountGroupedByUser() {
		HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();

		String selectQuery = "SELECT  " + KEY_USER_ID + ", count(*) FROM " + TABLE_MESSAGE  + " WHERE " + KEY_STATUS + " = " + MESSAGE_STATUS_NEW + " GROUP BY " + KEY_USER_ID;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {	
				// count(*) has no alias, so it is read by position: column 1, after user_id at
				// column 0.
				hashMap.put(c.getInt(c.getColumnIndex(KEY_USER_ID)), c.getInt(1));
				Log.i("APP", "APP: getMessageCountGroupedByUser will add user_id: " + c.getInt(c.getColumnIndex(KEY_USER_ID)) + " that has " + c.getInt(1) +" messages");	
			} while (c.moveToNext());
		}

		c.close();

		return hashMap;
	}

	/**
	 * Getting all messages sent by a user
	 * */
	public List<MessageModel> getAllMessagesByUserId(Integer userId) {
		// Matches on sender only, so messages this user received are not included. The id is
		// concatenated into the SQL; a null Integer becomes the text null and, since user_id =
		// null is never true in SQL, returns no rows.
		List<MessageModel> messages = new ArrayList<MessageModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE " + KEY_USER_ID + " = " + userId;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));

				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}
	
	/**
	 * Getting all messages sent by a user with a given status
	 * */
	public List<MessageModel> getAllMessagesByUserIdAndStatus(Integer userId, Integer status) {
		// Same as getAllMessagesByUserId, narrowed to rows whose status code equals the given one.
		List<MessageModel> messages = new ArrayList<MessageModel>();
		
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE " + KEY_USER_ID + " = " + userId + " AND " + KEY_STATUS + " = " + status;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				
				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();
		
		return messages;
	}

	/**
	 * Getting all messages
	 * */
	public List<MessageModel> getAllMessages() {
		// Every messages row for all users, unordered.
		List<MessageModel> messages = new ArrayList<MessageModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				
				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/**
	 * Getting all messages between two users
	 * */
	public List<MessageModel> getAllMessagesInConversation(Integer userId, Integer userIdTo, int lastMessageId) {
		// Returns messages in either direction between the two users whose local id is above
		// lastMessageId, so a caller can fetch only rows newer than the last one it has. Example:
		// users 2 and 9 with lastMessageId 40 give rows 2 to 9 or 9 to 2 with id 41 or higher;
		// passing 0 returns the whole conversation, since assigned ids start at 1. There is no
		// ORDER BY.
		List<MessageModel> messages = new ArrayList<MessageModel>();

		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE ("
				+ "(" + KEY_USER_ID + " = " + userId + " AND " + KEY_USER_ID_TO + " = " + userIdTo + ") OR ("
				+ KEY_USER_ID + " = " + userIdTo + " AND " + KEY_USER_ID_TO + " = " + userId + ")"
				+ ") AND " + KEY_ID + " > " + lastMessageId;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				
				
				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/**
	 * Getting all new messages to userId
	 * */
	public List<MessageModel> getAllNewMessagesToUser(Integer userId) {
		// Messages addressed to userId that are still MESSAGE_STATUS_NEW, from any sender.
		List<MessageModel> messages = new ArrayList<MessageModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE "
				+ KEY_USER_ID_TO + " = " + userId + " AND " + KEY_STATUS + " = " + MESSAGE_STATUS_NEW;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				
				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/**
	 * Getting all messages from userId still pending to be sent to the server
	 * */
	public List<MessageModel> getPendingToServerMessages(int userId) {
		// Selects messages sent by userId that either have sent_to_server = 0, whatever their
		// status, or have sent_to_server = 1 but still carry MESSAGE_STATUS_NEW. Example: sent 1
		// with status RECEIVED_BY_SERVER is excluded, sent 1 with status NEW is included, and sent
		// 0 is included.
		List<MessageModel> messages = new ArrayList<MessageModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE ("
				+ KEY_SENT_TO_SERVER + " = 0" + " OR (" + KEY_SENT_TO_SERVER + " = 1 AND " + KEY_STATUS + " = " + MESSAGE_STATUS_NEW + " )"
				+ ") AND " + KEY_USER_ID + " = " + userId;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				MessageModel message = new MessageModel();
				message.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				message.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				message.setUserId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
				message.setUserIdTo(c.getInt(c.getColumnIndex(KEY_USER_ID_TO)));
				message.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				message.setStatus(c.getInt(c.getColumnIndex(KEY_STATUS)));
				message.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				message.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
				
				message.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				message.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
				message.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				
				// adding to messages list
				messages.add(message);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/*
	 * Get unread messages count
	 */
	public Integer getUnreadMessagesCount(int userId) {
		// count(*) without GROUP BY returns exactly one row, so moveToFirst and getInt(0) need no
		// empty check, and the result is 0 when nothing matches.
		String selectQuery = "SELECT  count(*) FROM " + TABLE_MESSAGE
				+ " WHERE " + KEY_USER_ID_TO + " = " + userId + " AND "
				+ KEY_STATUS + " = " + MESSAGE_STATUS_NEW;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		int count = c.getInt(0);
		c.close();

		return count;
	}

	/*
	 * Get unread messages count from a sender
	 */
	public Integer getUnreadMessagesCountBySender(int userId, int senderId) {
		// Same one-row count as getUnreadMessagesCount, narrowed to a single sender.
		String selectQuery = "SELECT  count(*) FROM " + TABLE_MESSAGE
				+ " WHERE " + KEY_USER_ID_TO + " = " + userId + " AND "
				+ KEY_USER_ID + " = " + senderId + " AND "
				+ KEY_STATUS + " = " + MESSAGE_STATUS_NEW;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		int count = c.getInt(0);
		c.close();

		return count;
	}
	
	/*
	 * Get count of unique contacts with unread messages
	 */
	public Integer getUnreadMessagesUniqueContactsCount(int userId) {
		// Counts distinct senders, not messages. Example: three new messages from user 4 and one
		// from user 6 to this user give 2.
		String selectQuery = "SELECT  count(distinct(" + KEY_USER_ID + ")) FROM " + TABLE_MESSAGE
				+ " WHERE " + KEY_USER_ID_TO + " = " + userId + " AND "
				+ KEY_STATUS + " = " + MESSAGE_STATUS_NEW;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		int count = c.getInt(0);
		c.close();

		return count;
	}
	
	/*
	 * Get unread messages count with media
	 */
	public Integer getUnreadMessagesImagesCount(int userId) {
		// Counts new messages to userId whose media_id is 1 or more, which is where media rows
		// start; rows with media_id 0 or NULL are left out.
		String selectQuery = "SELECT  count(*) FROM " + TABLE_MESSAGE
				+ " WHERE " + KEY_USER_ID_TO + " = " + userId + " AND "
				+ KEY_STATUS + " = " + MESSAGE_STATUS_NEW + " AND "
				+ KEY_MEDIA_ID + " >= 1";

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		c.moveToFirst();
		int count = c.getInt(0);
		c.close();

		return count;
	}

	/**
	 * Updating a message
	 */
	public int updateMessage(MessageModel message) {
		// Rewrites every column except id and created_at for the row with message.getId(), and
		// returns the number of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_USER_ID, message.getUserId());
		values.put(KEY_USER_ID_TO, message.getUserIdTo());
		values.put(KEY_MESSAGE, message.getMessage());
		values.put(KEY_STATUS, message.getStatus());
		values.put(KEY_SERVER_MESSAGE_ID, message.getServerMessageId());
		values.put(KEY_SENT_TO_SERVER, message.getSentToServer());
		values.put(KEY_MEDIA_ID, message.getMediaId());
		values.put(KEY_NETWORK_IN_PROGRESS, message.getNetworkInProgress());
		values.put(KEY_SERVER_MEDIA_ID, message.getServerMediaId());
		
		// updating row
		return db.update(TABLE_MESSAGE, values, KEY_ID + " = ?",
				new String[] { String.valueOf(message.getId()) });
	}

	/*
	 * Deleting a message
	 */
	public void deleteMessage(long messageId) {
		// Deletes by local id only; a media row this message points to is not removed.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MESSAGE, KEY_ID + " = ?",
				new String[] { String.valueOf(messageId) });
	}

	/*
	 * Deleting all messages of an user
	 */
	public void deleteMessages(long userId) {
		// Two separate deletes: first rows where userId is the sender, then rows where it is the
		// recipient, so together they clear the whole conversation history of that id with
		// everyone.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MESSAGE, KEY_USER_ID + " = ?",
				new String[] { String.valueOf(userId) });
		db.delete(TABLE_MESSAGE, KEY_USER_ID_TO + " = ?",
				new String[] { String.valueOf(userId) });
	}





	/*
	 * Creating a media
	 */
	public long createMedia(MediaModel media) {
		// Inserts a media row from the model without an id; the returned row id is what messages
		// and chat messages store in media_id, or -1 if the insert failed.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CREATED_AT, media.getCreatedAt());
		values.put(KEY_TYPE, media.getType());
		values.put(KEY_FILE_PATH, media.getFilePath());

		// insert row
		long mediaId = db.insert(TABLE_MEDIA, null, values);

		return mediaId;
	}

	/**
	 * Get a media
	 */
	public MediaModel getMedia(long mediaId) {
		// Returns the media row with this local id, or null when there is none.
		MediaModel media = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_MEDIA + " WHERE " + KEY_ID + " = " + mediaId;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			media = new MediaModel();
			media.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			media.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			media.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
			media.setFilePath(c.getString(c.getColumnIndex(KEY_FILE_PATH)));
		}
		c.close();

		return media;
	}

	/**
	 * Updating a media
	 */
	public int updateMedia(MediaModel media) {
		// Unlike updateMessage, this also rewrites created_at. Returns the number of rows changed
		// for media.getId().
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_CREATED_AT, media.getCreatedAt());
		values.put(KEY_TYPE, media.getType());
		values.put(KEY_FILE_PATH, media.getFilePath());

		// updating row
		return db.update(TABLE_MEDIA, values, KEY_ID + " = ?",
				new String[] { String.valueOf(media.getId()) });
	}

	/*
	 * Deleting a media
	 */
	public void deleteMedia(long mediaId) {
		// Deletes only the media row; messages still holding this id in media_id keep it, and
		// getMedia for it then returns null.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_MEDIA, KEY_ID + " = ?", new String[] { String.valueOf(mediaId) });
	}


	/*
	 * Creating a pending media
	 */
	public long createPendingMedia(PendingMediaModel pendingMedia) {
		// Inserts a pending_media row with type and the two server ids; returns the new row id, or
		// -1 on failure.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, pendingMedia.getType());
		values.put(KEY_SERVER_MESSAGE_ID, pendingMedia.getServerMessageId());
		values.put(KEY_SERVER_MEDIA_ID, pendingMedia.getServerMediaId());

		// insert row
		long mediaId = db.insert(TABLE_PENDING_MEDIA, null, values);

		return mediaId;
	}

	/**
	 * Get a pending media
	 */
	public PendingMediaModel getPendingMedia(long pendingMediaId) {
		// Returns the pending_media row with this local id, or null when there is none.
		PendingMediaModel pendingMedia = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_PENDING_MEDIA + " WHERE " + KEY_ID + " = " + pendingMediaId;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			pendingMedia = new PendingMediaModel();
			pendingMedia.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			pendingMedia.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
			pendingMedia.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
			pendingMedia.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
		}

		c.close();

		return pendingMedia;
	}

	/**
	 * Updating a pending media
	 */
	public int updatePendingMedia(PendingMediaModel pendingMedia) {
		// Rewrites type and both server ids for the row with pendingMedia.getId(); returns the
		// count of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, pendingMedia.getType());
		values.put(KEY_SERVER_MESSAGE_ID, pendingMedia.getServerMessageId());
		values.put(KEY_SERVER_MEDIA_ID, pendingMedia.getServerMediaId());

		// updating row
		return db.update(TABLE_PENDING_MEDIA, values, KEY_ID + " = ?",
				new String[] { String.valueOf(pendingMedia.getId()) });
	}

	/*
	 * Deleting a pending media
	 */
	public void deletePendingMedia(long pendingMediaId) {
		// Deletes one pending_media row by its local id.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_PENDING_MEDIA, KEY_ID + " = ?", new String[] { String.valueOf(pendingMediaId) });
	}	

	/*
	 * Creating a chat message
	 */
	public long createChatMessage(ChatMessageModel chatMessage) {
		// Stores the sender name and thumbnail on the row itself, so a chat message shows what was
		// saved at insert time even if the contact changes later.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_IS_FROM_ME, chatMessage.getIsFromMe());
		values.put(KEY_NAME, chatMessage.getUserName());
		values.put(KEY_MESSAGE, chatMessage.getMessage());
		values.put(KEY_PICTURE_THUMB, chatMessage.getPictureThumb());
		values.put(KEY_CREATED_AT, chatMessage.getCreatedAt());
		values.put(KEY_SERVER_USER_ID, chatMessage.getServerUserId());
		values.put(KEY_SERVER_MESSAGE_ID, chatMessage.getServerMessageId());
		values.put(KEY_SERVER_MEDIA_ID, chatMessage.getServerMediaId());
		values.put(KEY_MEDIA_ID, chatMessage.getMediaId());
		values.put(KEY_NETWORK_IN_PROGRESS, chatMessage.getNetworkInProgress());
		
		// insert row
		long chatMessageId = db.insert(TABLE_CHAT_MESSAGE, null, values);

		return chatMessageId;
	}

	/**
	 * Get a chat message
	 */
	public ChatMessageModel getChatMessage(long chatMessageId) {
		// Looks up a chat message by local id; returns null when there is none.
		ChatMessageModel chatMessage = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_CHAT_MESSAGE + " WHERE " + KEY_ID + " = " + chatMessageId;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			chatMessage = new ChatMessageModel();
			chatMessage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			chatMessage.setIsFromMe(c.getInt(c.getColumnIndex(KEY_IS_FROM_ME)));
			chatMessage.setUserName(c.getString(c.getColumnIndex(KEY_NAME)));
			chatMessage.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
			chatMessage.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
			chatMessage.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			chatMessage.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
			chatMessage.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
			chatMessage.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
			chatMessage.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
			chatMessage.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
		}
		c.close();

		return chatMessage;
	}

	/**
	 * Get a chat message
	 */
	public ChatMessageModel getChatMessage(String keyName, long id) {
		// Overload that filters on any chat_messages column; keyName is concatenated into the SQL,
		// as is the value. For example getChatMessage(KEY_SERVER_MESSAGE_ID, 42) finds the row for
		// server message 42. Returns null when nothing matches, else the first match.
		ChatMessageModel chatMessage = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_CHAT_MESSAGE + " WHERE " + keyName + " = " + id;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			chatMessage = new ChatMessageModel();
			chatMessage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			chatMessage.setIsFromMe(c.getInt(c.getColumnIndex(KEY_IS_FROM_ME)));
			chatMessage.setUserName(c.getString(c.getColumnIndex(KEY_NAME)));
			chatMessage.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
			chatMessage.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
			chatMessage.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
			chatMessage.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
			chatMessage.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
			chatMessage.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
			chatMessage.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
			chatMessage.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));
		}
		c.close();

		return chatMessage;
	}
	
	/**
	 * Updating a chat message
	 */
	public int updateChatMessage(ChatMessageModel chatMessage) {
		// KEY_ID is included in the values, but the WHERE clause matches that same id, so the
		// primary key is written back unchanged. Returns the number of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, chatMessage.getId());
		values.put(KEY_IS_FROM_ME, chatMessage.getIsFromMe());
		values.put(KEY_NAME, chatMessage.getUserName());
		values.put(KEY_MESSAGE, chatMessage.getMessage());
		values.put(KEY_PICTURE_THUMB, chatMessage.getPictureThumb());
		values.put(KEY_CREATED_AT, chatMessage.getCreatedAt());
		values.put(KEY_SERVER_USER_ID, chatMessage.getServerUserId());
		values.put(KEY_SERVER_MESSAGE_ID, chatMessage.getServerMessageId());
		values.put(KEY_SERVER_MEDIA_ID, chatMessage.getServerMediaId());
		values.put(KEY_MEDIA_ID, chatMessage.getMediaId());
		values.put(KEY_NETWORK_IN_PROGRESS, chatMessage.getNetworkInProgress());

		// updating row
		return db.update(TABLE_CHAT_MESSAGE, values, KEY_ID + " = ?",
				new String[] { String.valueOf(chatMessage.getId()) });
	}
	
	/**
	 * The count is aliased as total_count so it can be read by name; the aggregate returns one
	 * row, and messagesCount stays 0 only if moveToFirst fails.
	 */
	public int getChatMessagesCount() {
		int messagesCount = 0;

		String selectQuery = "SELECT COUNT(*) as 'total_count' FROM " + TABLE_CHAT_MESSAGE;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			messagesCount = c.getInt(c.getColumnIndex("total_count"));
		}

		c.close();

		return messagesCount;
	}
		
	/**
	 * Getting the last chat messages
	 * */
	public List<ChatMessageModel> getAllChatMessages() {
		// Reads the total row count first, then asks for the last MESSAGES_PER_VIEW rows by
		// offset. With no ORDER BY, which rows count as last follows SQLite's default row order.
		int messagesCount = getChatMessagesCount();
		
		Log.i("APP", "APP: messagesCount: " + messagesCount);
		List<ChatMessageModel> messages = new ArrayList<ChatMessageModel>();
		
		// SQLite reads LIMIT a,b as offset a, count b, and evaluates a as the expression count-50.
		// Example: 120 rows give LIMIT 120-50,50, skipping 70 and returning rows 71 to 120. With
		// 30 rows the offset is -20, which SQLite treats as 0, so all 30 are returned.
		String selectQuery = "SELECT * FROM " + TABLE_CHAT_MESSAGE + " LIMIT " + messagesCount + "-" + MESSAGES_PER_VIEW +"," + MESSAGES_PER_VIEW;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessageModel chatMessage = new ChatMessageModel();
				chatMessage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				chatMessage.setIsFromMe(c.getInt(c.getColumnIndex(KEY_IS_FROM_ME)));
				chatMessage.setUserName(c.getString(c.getColumnIndex(KEY_NAME)));
				chatMessage.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				chatMessage.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
				chatMessage.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				chatMessage.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
				chatMessage.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				chatMessage.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				chatMessage.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				chatMessage.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));

				// adding to messages list
				messages.add(chatMessage);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/**
	 * Loading more messages on top (older)
	 * */
	public List<ChatMessageModel> loadMoreMessagesOnTop(Integer firstChatMessageId) {
		// Returns up to MESSAGES_PER_VIEW rows with ids below firstChatMessageId, newest first
		// because of DESC. Example: first id 200 gives ids 199 down to 150, so a caller showing
		// oldest at the top gets them in reverse. The count fetched here is only logged.
		int messagesCount = getChatMessagesCount();
		
		Log.i("APP", "APP: messagesCount: " + messagesCount);
		List<ChatMessageModel> messages = new ArrayList<ChatMessageModel>();

		String selectQuery = "SELECT * FROM " + TABLE_CHAT_MESSAGE + " WHERE " + KEY_ID + " < " + firstChatMessageId + " ORDER BY " + KEY_ID + " DESC" + " LIMIT " + MESSAGES_PER_VIEW;
		
		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessageModel chatMessage = new ChatMessageModel();
				chatMessage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				chatMessage.setIsFromMe(c.getInt(c.getColumnIndex(KEY_IS_FROM_ME)));
				chatMessage.setUserName(c.getString(c.getColumnIndex(KEY_NAME)));
				chatMessage.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				chatMessage.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
				chatMessage.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				chatMessage.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
				chatMessage.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				chatMessage.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				chatMessage.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				chatMessage.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));

				// adding to messages list
				messages.add(chatMessage);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}
	
	/**
	 * Loading more messages on bottom (newer)
	 * */
	public List<ChatMessageModel> loadMoreMessagesOnBottom(Integer lastChatMessageId) {
		// Returns up to MESSAGES_PER_VIEW rows with ids above lastChatMessageId in ascending
		// order. Example: last id 80 gives ids 81 to 130, or fewer if the table ends sooner.
		List<ChatMessageModel> messages = new ArrayList<ChatMessageModel>();

		String selectQuery = "SELECT * FROM " + TABLE_CHAT_MESSAGE + " WHERE " + KEY_ID + " > " + lastChatMessageId + " ORDER BY " + KEY_ID + " ASC" + " LIMIT " + MESSAGES_PER_VIEW;
		
		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				ChatMessageModel chatMessage = new ChatMessageModel();
				chatMessage.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				chatMessage.setIsFromMe(c.getInt(c.getColumnIndex(KEY_IS_FROM_ME)));
				chatMessage.setUserName(c.getString(c.getColumnIndex(KEY_NAME)));
				chatMessage.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
				chatMessage.setPictureThumb(c.getString(c.getColumnIndex(KEY_PICTURE_THUMB)));
				chatMessage.setCreatedAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
				chatMessage.setServerUserId(c.getInt(c.getColumnIndex(KEY_SERVER_USER_ID)));
				chatMessage.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				chatMessage.setServerMediaId(c.getInt(c.getColumnIndex(KEY_SERVER_MEDIA_ID)));
				chatMessage.setMediaId(c.getInt(c.getColumnIndex(KEY_MEDIA_ID)));
				chatMessage.setNetworkInProgress(c.getInt(c.getColumnIndex(KEY_NETWORK_IN_PROGRESS)));

				// adding to messages list
				messages.add(chatMessage);
			} while (c.moveToNext());
		}

		c.close();

		return messages;
	}

	/*
	 * Deleting a chat message
	 */
	public void deleteChatMessage(long chatMessageId) {
		// Deletes one chat message by its local id.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_CHAT_MESSAGE, KEY_ID + " = ?",
				new String[] { String.valueOf(chatMessageId) });
	}
	
	/*
	 * Deleting chat messages from a server message id onwards
	 */
	public void deleletesomeChatMessages(long serverMessageId) {
		// Removes every chat message whose server_message_id is greater than or equal to the given
		// one. Example: passing 500 deletes rows for server ids 500, 501 and up, and keeps 499 and
		// below.
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_CHAT_MESSAGE + " WHERE " + KEY_SERVER_MESSAGE_ID + " >= " + serverMessageId);
		// Closes the shared database held by this helper; the next getReadableDatabase or
		// getWritableDatabase call on it opens the file again.
		db.close();
	}
	
	
	/**
	 * Creating a pending ack
	 */
	public long createPendingAck(PendingAckModel pendingAck) {
		// Inserts a pending ack with its server message id, ack type and sent flag; returns the
		// new row id, or -1 on failure.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();		
		values.put(KEY_SERVER_MESSAGE_ID, pendingAck.getServerMessageId());
		values.put(KEY_ACK_TYPE, pendingAck.getAckType());
		values.put(KEY_SENT_TO_SERVER, pendingAck.getSentToServer());
		
		// insert row
		long pendingAckId = db.insert(TABLE_PENDING_ACK, null, values);

		return pendingAckId;
	}

	/**
	 * Get a pending ack
	 */
	public PendingAckModel getPendingAck(long pendingAckId) {
		// Returns the pending ack with this local id, or null when there is none.
		PendingAckModel pendingAck = null;
		SQLiteDatabase db = this.getReadableDatabase();

		String selectQuery = "SELECT  * FROM " + TABLE_PENDING_ACK + " WHERE " + KEY_ID + " = " + pendingAckId;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		if (c.getCount() != 0) {
			if (c != null)
				c.moveToFirst();

			pendingAck = new PendingAckModel();
			pendingAck.setId(c.getInt(c.getColumnIndex(KEY_ID)));
			pendingAck.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
			pendingAck.setAckType(c.getInt(c.getColumnIndex(KEY_ACK_TYPE)));
			pendingAck.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));
		}
		c.close();

		return pendingAck;
	}

	/**
	 * Updating a pending ack
	 */
	public int updatePendingAck(PendingAckModel pendingAck) {
		// Like updateChatMessage, writes the id back unchanged along with the other columns, and
		// returns the number of rows changed.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_ID, pendingAck.getId());
		values.put(KEY_SERVER_MESSAGE_ID, pendingAck.getServerMessageId());
		values.put(KEY_ACK_TYPE, pendingAck.getAckType());
		values.put(KEY_SENT_TO_SERVER, pendingAck.getSentToServer());

		// updating row
		return db.update(TABLE_PENDING_ACK, values, KEY_ID + " = ?",
				new String[] { String.valueOf(pendingAck.getId()) });
	}
	
	/**
	 * Getting all pending acks to send to server
	 * */
	public List<PendingAckModel> getAllPendingAcksToServer() {
		// Collects acks with sent_to_server = 0. The column defaults to 0, so rows inserted
		// without that value are picked up too.
		List<PendingAckModel> pendingAcks = new ArrayList<PendingAckModel>();

		String selectQuery = "SELECT  * FROM " + TABLE_PENDING_ACK + " WHERE " + KEY_SENT_TO_SERVER + " = 0"; // not sent yet

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				PendingAckModel pendingAck = new PendingAckModel();
				pendingAck.setId(c.getInt(c.getColumnIndex(KEY_ID)));
				pendingAck.setServerMessageId(c.getInt(c.getColumnIndex(KEY_SERVER_MESSAGE_ID)));
				pendingAck.setAckType(c.getInt(c.getColumnIndex(KEY_ACK_TYPE)));
				pendingAck.setSentToServer(c.getInt(c.getColumnIndex(KEY_SENT_TO_SERVER)));	

				// adding to pending acks list
				pendingAcks.add(pendingAck);
			} while (c.moveToNext());
		}

		c.close();

		return pendingAcks;
	}
	
	
	
	/*
	 * Deleting a pending ack
	 */
	public void deletePendingAck(long pendingAckId) {
		// Deletes one pending ack by its local id.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_PENDING_ACK, KEY_ID + " = ?",
				new String[] { String.valueOf(pendingAckId) });
	}

	/**
	 * Removes rows whose id is 1 or more, which covers every id SQLite assigns automatically,
	 * since those start at 1. The table name is concatenated into the statement, so it must be one
	 * of the TABLE_* names.
	 */
	public void truncate(String table) {
		Integer id = 1;
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(table, KEY_ID + " >= ?", new String[] { String.valueOf(id) });
	}

	/**
	 * getReadableDatabase opens the database if it is closed, and the check then closes it.
	 * Because the helper is shared, this closes it for every caller; later calls through the
	 * helper open it again.
	 */
	public void closeDB() {
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}
}
