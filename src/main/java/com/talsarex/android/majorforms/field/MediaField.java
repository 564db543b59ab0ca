/*
 * Shows a field's media: the adapter gives each item an ImageView whose bitmap is fetched from its
 * uri on a background thread, and onViewMedia hands a uri to any activity that views images.
 */
package com.talsarex.android.majorforms.field;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.util.Log;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.net.*;
import java.util.ArrayList;

public class MediaField
{
	public static class SampleImagesAdapter extends ArrayAdapter<MediaFieldData>
	{
		public SampleImagesAdapter(Activity activity, ArrayList<MediaFieldData> uris)
		{
			super(activity, 0, uris);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call makes a fresh view, and the thread posts the bitmap back so setImageBitmap
			// runs on the UI thread; if the load fails, the view stays blank.
			final ImageView ret = new ImageView(getContext());
			final String uri = getItem(position).uri;
			new Thread(() ->
			{
				try (InputStream in = new URL(uri).openStream())
				{
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					ret.post(() -> ret.setImageBitmap(bitmap));
				}
				catch (Exception e)
				{
					Log.e("", "", e);
				}
			}).start();
			return ret;
		}
	}

	public static void onViewMedia(MediaFieldData media, Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(media.uri), "image/*"));
	}
}
