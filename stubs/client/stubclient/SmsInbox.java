package stubclient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's SMS inbox provider (content://sms/inbox), which a run has no device for:
 * holds the rows inserted on it and answers a query with them, in the columns GetPinActivity reads.
 */
public class SmsInbox extends ContentProvider {
	static final String[] COLUMNS = {"_id", "address", "body", "read", "date", "type"};
	final List<Object[]> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) c.addRow(row);
		return c;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Object[] row = new Object[COLUMNS.length];
		row[0] = rows.size() + 1;
		for (int i = 1; i < COLUMNS.length; i++) row[i] = values.get(COLUMNS[i]);
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
