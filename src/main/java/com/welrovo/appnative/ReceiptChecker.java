/*
 * Checks a purchase receipt against a remote server on a background AsyncTask, one check at a
 * time. begin Base64-encodes the receipt and URL-encodes it with the signature and payload into a
 * GET query, then stores and starts the task in sCurrent. The task reads the response body, and
 * onPostExecute maps it to one Listener callback and clears sCurrent. cancel or onCancelled clear
 * it as well. sCurrent is a plain static with no locking, so these calls rely on running on the
 * main thread, where AsyncTask requires execute to be called.
 */
package com.welrovo.appnative;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.welrovo.appnative.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

final class ReceiptChecker {

	/**
	 * Also gates the stack traces printed by error() and the rejection log in begin.
	 */
	private static final boolean ENABLE_DEBUG_LOG = true;

	private static final String URL_FORMAT = "http://receipt.example/app/receipt_verify.php?receipt=%s&signature=%s&devpayload=%s";

	private static final String VERIFIED = "1";
	private static final String INCORRECT_SIGNATURE = "-1";
	private static final String ERROR_ON_SIGNATURE = "-2";
	private static final String INCORRECT_PAYLOAD = "-3";
	private static final String INCORRECT_PRODUCT_ID = "-4";

	interface Listener {
		void onSuccess();
		void onFailure(String message);
		void onError(String message);
	}


	/**
	 * The task in flight. While it is non-null, begin refuses new checks, until onPostExecute,
	 * onCancelled or cancel sets it back to null.
	 */
	private static VerifyTask sCurrent;

	static void begin(String productId, String receipt, String signature, String payload, Listener listener) {
		if (sCurrent != null) {
			if (ENABLE_DEBUG_LOG) {
				Log.e("ReceiptChecker", "Cannot run multiple flows at same time.");
			}
			return;
		}

		// The receipt's bytes use the platform default charset. Uri.encode then escapes the '+',
		// '/' and '=' that Base64 output can contain, so they survive the query string.
		receipt = Base64.encode(receipt.getBytes());
		String url = String.format(
				Locale.US, URL_FORMAT,
				Uri.encode(receipt),
				Uri.encode(signature),
				Uri.encode(payload));

		sCurrent = new VerifyTask(listener);
		sCurrent.execute(url);
	}

	/**
	 * cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, so the listener is
	 * never told. sCurrent is cleared at once so a new begin can start.
	 */
	static void cancel() {
		if (sCurrent != null) {
			sCurrent.cancel(true);
			sCurrent = null;
		}
	}

	private static class VerifyTask extends AsyncTask<String, String, String> {

		private final Listener mListener;
		private HttpURLConnection mConn = null;
		/**
		 * Starts as IncompleteTask. Each failing step overwrites it through error(), and the
		 * completed path sets TaskCompletedWithNoError.
		 */
		private InternalError mError = InternalError.IncompleteTask;

		private enum InternalError{
			IncompleteTask,
			MalformedUrl,
			CannotOpenConnection,
			CannotConnectToServer,
			CannotGetResponse,
			ResponseIsNotOk,
			IOError,
			TaskCompletedWithNoError,
		}

		private VerifyTask(Listener listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection conn = makeConnection(params[0]);
			// makeConnection has already recorded MalformedUrl or CannotOpenConnection. A null
			// result sends onPostExecute to its failure branch.
			if (conn == null) {
				return null;
			}
			mConn = conn;

			mConn.setConnectTimeout(5000); // 5000ms = 5sec.
			mConn.setReadTimeout(5000); // 5000ms = 5sec.

			// cache情報を捨てて通信する
			mConn.setUseCaches(false);
			mConn.addRequestProperty("Cache-Control", "no-cache, no-store");

			// The -1 and -2 sentinels from openConnection never equal HTTP_OK, so connect failures
			// also land here and end up recorded as ResponseIsNotOk.
			int code = openConnection(mConn);
			if (code != HttpURLConnection.HTTP_OK) {
				mConn.disconnect();
				mError = InternalError.ResponseIsNotOk;
				return null;
			}
			String body = readBody(mConn);
			mConn.disconnect();
			mError = InternalError.TaskCompletedWithNoError;
			return body;
		}

		private HttpURLConnection makeConnection(String urlSource) {
			URL url;
			try {
				url = new URL(urlSource);
			} catch (MalformedURLException e) {
				error(e, InternalError.MalformedUrl);
				return null;
			}
			HttpURLConnection conn;
			try {
				conn = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				error(e, InternalError.CannotOpenConnection);
				return null;
			}
			return conn;
		}

		/**
		 * Returns the HTTP status code, -1 if connecting failed, or -2 if no status could be read.
		 * These negative values cannot collide with real status codes.
		 */
		private int openConnection(HttpURLConnection conn) {
			try {
				conn.connect();
			} catch (IOException e) {
				error(e, InternalError.CannotConnectToServer);
				return -1;
			}
			int code;
			try {
				code = conn.getResponseCode();
			} catch (IOException e) {
				error(e, InternalError.CannotGetResponse);
				return -2;
			}
			return code;
		}

		/**
		 * Puts the separator only between lines, so a one-line reply "1" stays exactly "1" and
		 * matches VERIFIED. On a read error it returns whatever text was gathered so far.
		 */
		private String readBody(HttpURLConnection conn) {
			InputStream stream;
			try {
				stream = conn.getInputStream();
			} catch (IOException e) {
				error(e, InternalError.IOError);
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			StringBuilder sb = new StringBuilder();
			try {
				for (;;) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					if (sb.length() > 0) {
						sb.append("¥n");
					}
					sb.append(line);
				}
			} catch (IOException e) {
				error(e, InternalError.IOError);
			}
			try {
				reader.close();
			} catch (IOException e) {
				error(e, InternalError.IOError);
			}
			return sb.toString();
		}

		private void error(Exception e, InternalError error) {
			if (ENABLE_DEBUG_LOG) {
				e.printStackTrace();
			}
			mError = error;
		}

		/**
		 * Runs on the main thread. The body must equal a code exactly, so a reply like "1 " or
		 * with a second line falls to UNKNOWN_RESPONSE through onError. Transport problems reach
		 * onFailure with the enum name, such as "ResponseIsNotOk".
		 */
		@Override
		protected void onPostExecute(String result) {
			if (mError == InternalError.TaskCompletedWithNoError) {
				if (VERIFIED.equals(result)) {
					mListener.onSuccess();

				} else if (INCORRECT_SIGNATURE.equals(result)) {
					mListener.onFailure("INCORRECT_SIGNATURE");

				} else if (ERROR_ON_SIGNATURE.equals(result)) {
					mListener.onError("ERROR_ON_SIGNATURE");

				} else if (INCORRECT_PAYLOAD.equals(result)) {
					mListener.onFailure("INCORRECT_PAYLOAD");

				} else {
					mListener.onError("UNKNOWN_RESPONSE");
				}

			} else {
				mListener.onFailure(mError.name());
			}
			ReceiptChecker.sCurrent = null;
		}

		/**
		 * Disconnects the connection if doInBackground got that far, then frees the slot for the
		 * next begin.
		 */
		@Override
		protected void onCancelled() {
			if (mConn != null) {
				mConn.disconnect();
			}
			ReceiptChecker.sCurrent = null;
		}
	}

	private ReceiptChecker() {}
}
