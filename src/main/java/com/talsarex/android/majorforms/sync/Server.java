/*
 * Posts a JSON request to the static url as UTF-8 and reads the whole reply as JSON on a worker
 * thread. It then delivers either the reply or the exception to the callback on the Handler's
 * thread.
 */
package com.talsarex.android.majorforms.sync;

import android.os.Handler;

import com.talsarex.android.majorforms.util.Util;

import java.net.*;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class Server
{
	public static String url;

	public interface AsyncResponseHandler
	{
		void onResponse(JSONObject response);
		void onException(Exception e);
	}

	public static void sendRequestAsync(final JSONObject request, final AsyncResponseHandler handler,
			final ExecutorService executor, final Handler callbackHandler)
	{
		Runnable task = () ->
		{
			// Holds either the parsed reply or the caught exception, so a single post can deliver
			// either outcome.
			Object ret;
			try
			{
				URLConnection connection = new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.getOutputStream().write(request.toString().getBytes("UTF-8"));
				ret = new JSONObject(new String(Util.inputStreamToByteArray(connection.getInputStream()), "UTF-8"));
			}
			catch (Exception e)
			{
				ret = e;
			}
			final Object result = ret;
			callbackHandler.post(() ->
			{
				// Once the caller shuts its executor down, results are dropped and neither
				// callback runs; with no executor they are always delivered.
				if (executor != null && executor.isShutdown())
					return;
				if (result instanceof Exception)
					handler.onException((Exception) result);
				else
					handler.onResponse((JSONObject) result);
			});
		};
		// Without an executor, each request starts its own thread.
		if (executor == null)
			new Thread(task).start();
		else
			executor.execute(task);
	}
}
