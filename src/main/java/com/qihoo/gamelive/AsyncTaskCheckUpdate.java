/*
 * Fetches update information in the background: for each URL passed to execute, it opens an HTTP
 * connection and hands the response stream to the UpdateManager set by init, which parses it and
 * then saves it. init must run before execute, or responses are requested but never parsed.
 */
package com.qihoo.gamelive;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AsyncTaskCheckUpdate extends AsyncTask<URL, Integer, Long> {
	UpdateManager mUpdateManager = null;
	/**
	 * Returns this so construction, init and execute can be chained in one expression.
	 */
	public AsyncTaskCheckUpdate init(UpdateManager updateManager)
	{
		this.mUpdateManager = updateManager;
		return this;
	}
    protected Long doInBackground(URL... urls) {
        // count 任务数, 执行任务
        int count = urls.length;
        long totalSize = 0;
        for (int i = 0; i < count; i++) {
        	// Any exception for one URL, whether from connecting or parsing, is swallowed by the
        	// catch below, and the loop moves on to the next URL.
        	try {
	            URL url = urls[i];
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	            try {
	                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
	                if(mUpdateManager != null)
                	{
		                mUpdateManager.parseUpdateInfo(in);
		                mUpdateManager.saveUpdateInfo();
                	}
	            } finally {
	                // Runs even when parsing throws, so each connection is released before the
	                // next URL is tried.
	                urlConnection.disconnect();
	            }
        	}
        	catch (Exception e) {
        		
        	}
        }
        // Always 0, since nothing adds to totalSize.
        return totalSize;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Long result) {
    }
}
