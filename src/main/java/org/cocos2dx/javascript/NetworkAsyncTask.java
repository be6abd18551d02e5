/*
 * doInBackground records the status code and declared length, reads the body in 1 KB chunks while
 * publishing percentages, and returns the text. It returns null on a non-200 status or an
 * IOException. onPostExecute uses that null to choose between onDataLoaded and onError, and hands
 * onError the recorded code and length.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a GET and hands the body, as UTF-8 text, to a listener on the UI thread.
 */
public class NetworkAsyncTask extends AsyncTask<Void, Integer, String> {

	public interface NetworkResultListener {
		public void onProgressChanged(int aProgress);

		public void onError(int aErrorCode, long aContentLength);

		public void onDataLoaded(Context aContext, String aData);
	}

	private final String mUrl;
	private final NetworkResultListener mListener;
	/**
	 * Both stay -1 when the connection fails before a status arrives, so onError then reports -1;
	 * getContentLength also gives -1 when the length is unknown.
	 */
	private int mResponseCode = -1;
	private long mContentLength = -1;

	public NetworkAsyncTask(String aUrl, NetworkResultListener aListener) {
		mUrl = aUrl;
		mListener = aListener;
	}

	@Override
	protected String doInBackground(Void... aParams) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			mResponseCode = conn.getResponseCode();
			mContentLength = conn.getContentLength();
			if (mResponseCode != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				// Progress is published only when the length is known: 512 of 2048 bytes gives
				// 100*512/2048 = 25, and the long arithmetic keeps large bodies from overflowing
				// an int.
				if (mContentLength > 0)
					publishProgress((int) (100L * out.size() / mContentLength));
			}
			is.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.d("NetworkAsyncTask", "request failed: " + mUrl, e);
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... aProgress) {
		mListener.onProgressChanged(aProgress[0]);
	}

	@Override
	protected void onPostExecute(String aData) {
		if (aData == null)
			mListener.onError(mResponseCode, mContentLength);
		else
			mListener.onDataLoaded(null, aData);
	}
}
