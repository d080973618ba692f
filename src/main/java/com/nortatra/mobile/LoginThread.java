/*
 * Sends login and list requests on a background thread. startLogin stores a cookie and a
 * form-encoded body, then wakes the waiting run loop. run POSTs the body and passes the reply text
 * to the MIDlet's onServerMessage, or passes an IOException to showException. Both methods share
 * the object's monitor, so a new startLogin waits until any request in progress has finished.
 */
package com.nortatra.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class LoginThread extends Thread {
	private Tourgi midlet;
	private AnimationCanvas canvas;
	private String loginUrl;
	private String requestBody;
	private String cookie;
	private boolean running;
	private boolean cancelled;

	public LoginThread(Tourgi midlet, AnimationCanvas canvas, String loginUrl) {
		this.midlet = midlet;
		this.canvas = canvas;
		this.loginUrl = loginUrl;
		this.running = true;
		this.cancelled = false;
	}

	/**
	 * wait releases the monitor until startLogin calls notify; the stored body is then sent while
	 * the monitor is held.
	 */
	public synchronized void run() {
		while (this.running) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
			if (this.running) {
				sendRequest(this.requestBody);
			}
		}
	}

	public synchronized void startLogin(String userId, String password, String contentType, String version, int requestCode, int requestOption, boolean requestFlag, String userCode, String validationCode) {
		// The cookie carries the user and validation codes from an earlier city-list reply; both
		// are empty before the first such reply arrives.
		this.cookie = ("userid=" + userCode + ";id_hash=" + validationCode);
		this.requestBody = ("id=" + encode(userId) + "&password=" + encode(password) + "&supported=" + contentType + "&version=" + version);

		notify();
	}

	// Form-encodes a value: letters and digits stay, every other byte of its UTF-8 form goes as %xx
	private static String encode(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives the unsigned byte, so the UTF-8 bytes C3 A9 of 'é' become %c3%a9
			// rather than negative numbers.
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
				encoded.append((char) b);
			} else {
				// Single hex digits are padded, so a newline (10) becomes %0a.
				encoded.append(b < 16 ? "%0" : "%").append(Integer.toHexString(b));
			}
		}
		return encoded.toString();
	}

	private void sendRequest(String body) {
		InputStream inputStream = null;
		HttpConnection connection = null;
		OutputStream outputStream = null;

		try {
			connection = (HttpConnection) Connector
					.open(this.loginUrl != null ? this.loginUrl : "http://www.tours.example/mobile/vtgvlattest1.php");
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Content-Length", "" + body.length());
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Cookie", this.cookie);
			connection.setRequestProperty("Connection", "close");
			outputStream = connection.openOutputStream();
			outputStream.write(body.getBytes());

			inputStream = connection.openInputStream();
			int length = (int) connection.getLength();
			// Unknown content length: read up to 1000 bytes
			if (length == -1) {
				length = 1000;
			}
			// Reading stops when the buffer is full or the stream ends. With a length of 300 and
			// reads of 120 and 180 bytes, read goes to 120, then 300, and the loop stops.
			byte[] buffer = new byte[length];
			int read = 0;
			int count;
			while (read < length && (count = inputStream.read(buffer, read, length - read)) != -1) {
				read += count;
			}
			inputStream.close();
			connection.close();
			outputStream.close();

			// Only the bytes actually read become text, decoded with the platform's default
			// encoding.
			this.midlet.onServerMessage(new String(buffer, 0, read));
		} catch (IOException e) {
			// Unless cancelled is set, the streams opened so far are closed and the error is
			// shown. Either way the flag is cleared for the next request.
			if (!this.cancelled) {
				try {
					if (inputStream != null)
						inputStream.close();
					if (connection != null)
						connection.close();
					if (outputStream != null)
						outputStream.close();
				} catch (IOException closeException) {
				}

				this.midlet.showException(e);
			}
			this.cancelled = false;
		}
	}
}
