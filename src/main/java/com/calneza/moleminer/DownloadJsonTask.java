/*
 * Fetches a JSON payload over HTTP GET in the background and hands it to a subclass to parse.
 * doInBackground ignores its URL arguments and builds the address from UserPrefs.levelDesignerURL
 * plus getUri(). It reads the whole UTF-8 body, passes it to processServerResponse and returns
 * that result for onPostExecute. Any exception, including a JSON parse failure, is logged and
 * turned into a null result.
 */
package com.calneza.moleminer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public abstract class DownloadJsonTask<T> extends AsyncTask<URL, Integer, T>
{
	private static final String TAG = "DownloadJsonTask";
					
	@Override
	protected T doInBackground(URL... urls)
	{
		HttpURLConnection con = null;
		try
		{
			URL url = new URL(UserPrefs.levelDesignerURL+getUri());
			con = (HttpURLConnection) url.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.connect();

			// read the whole response body as a string
			InputStreamReader reader = new InputStreamReader(con.getInputStream(), "UTF-8");
			StringBuilder body = new StringBuilder();
			char[] buffer = new char[4096];
			for (;;)
			{
				int nRead = reader.read(buffer, 0, buffer.length);
				if (nRead < 0)
					break;
				body.append(buffer, 0, nRead);
			}
			String payload = body.toString();
			reader.close();
			return processServerResponse(payload);
		}
		catch (Exception e)
		{
			Log.e(TAG,"Exception thrown during level browser background download");
			e.printStackTrace();
		}
		finally
		{
			// this also closes the response stream, which a failed read leaves open
			if (con != null)
				con.disconnect();
		}
		// This is reached only after a caught exception, so a subclass's onPostExecute must accept
		// null.
		return null;
	}
	
	abstract String getUri();
	abstract T processServerResponse(String payload) throws JSONException;
}
