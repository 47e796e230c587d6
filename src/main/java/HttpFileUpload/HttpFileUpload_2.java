/*
 * Writes a multipart/form-data POST body by hand over an HttpURLConnection, with the text fields
 * first and then the file streamed in, and reads the whole reply into memory to check it. Each
 * call opens, writes, reads and disconnects its own connection, so one instance can send several
 * uploads to the same URL.
 */
package HttpFileUpload;

import android.util.Log;

import com.talralor.chat.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a file as multipart/form-data: field uid, field server_media_id when given, and the
 * file part "uploadedfile". Success is a reply body of "OK".
 */
public class HttpFileUpload_2 {

	/**
	 * Every part opens with two dashes plus this value, and the body closes with the same string
	 * followed by two more dashes. This matches the boundary declared in the Content-Type header.
	 */
	private static final String BOUNDARY = "*****";
	private static final String CRLF = "\r\n";

	String url;
	String uid;
	String serverMediaId;

	public HttpFileUpload_2(String urlString, String title, String description, String uid) {
		this(urlString, title, description, uid, null);
	}

	/**
	 * With a null serverMediaId the body carries no server_media_id part.
	 */
	public HttpFileUpload_2(String urlString, String title, String description, String uid, String serverMediaId) {
		this.url = urlString;
		this.uid = uid;
		this.serverMediaId = serverMediaId;
	}

	/**
	 * Returns true only when the reply body, decoded as UTF-8, is exactly OK. Any exception,
	 * including the IOException that getInputStream raises for an error status, is logged and
	 * gives false.
	 */
	public boolean Send_Now(FileInputStream fileInputStream) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", MainActivity.userAgent);
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			writeField(dos, "uid", uid);
			if (serverMediaId != null)
				writeField(dos, "server_media_id", serverMediaId);

			dos.writeBytes("--" + BOUNDARY + CRLF);
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"uploadedfile.jpg\"" + CRLF);
			dos.writeBytes("Content-Type: application/octet-stream" + CRLF + CRLF);
			// The same 4096-byte buffer is used again later to read the reply.
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(buffer)) != -1)
				dos.write(buffer, 0, bytesRead);
			// This CRLF ends the file data before the closing delimiter, so the file part ends
			// exactly at the last byte read.
			dos.writeBytes(CRLF + "--" + BOUNDARY + "--" + CRLF);
			fileInputStream.close();
			dos.flush();
			dos.close();

			// Asking for the response stream sends the request and surfaces the server's status.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			while ((bytesRead = is.read(buffer)) != -1)
				reply.write(buffer, 0, bytesRead);
			is.close();
			String response = reply.toString("UTF-8");
			Log.i("APP", "APP: upload response: " + response);
			return response.equals("OK");
		} catch (Exception e) {
			Log.e("APP", "APP: upload error: " + e);
			return false;
		} finally {
			// disconnect runs on success and on failure, so the socket is released in both cases.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Writes one text part: the delimiter, the disposition header, the blank line that ends the
	 * headers, then the value as UTF-8 and a CRLF. writeBytes keeps only the low byte of each
	 * char, so names must be ASCII, while the value goes through getBytes so non-ASCII text stays
	 * intact.
	 */
	private void writeField(DataOutputStream dos, String name, String value) throws java.io.IOException {
		dos.writeBytes("--" + BOUNDARY + CRLF);
		dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
		dos.write(value.getBytes("UTF-8"));
		dos.writeBytes(CRLF);
	}
}
