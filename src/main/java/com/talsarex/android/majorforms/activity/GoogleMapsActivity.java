/*
 * Builds the map screen: it sets the server address, shows a MyMapView with zoom controls, and
 * adds a SharedDataOverlay that also receives the view's drag and zoom events. It then asks the
 * server for the shared layers. When the reply arrives on the main thread, it stores each layer's
 * id and checked flag, and only after the list is filled does it tell the overlay to load from the
 * network.
 */
package com.talsarex.android.majorforms.activity;

import android.app.Activity;
import android.os.*;
import android.util.Log;

import com.talsarex.android.majorforms.maps.*;
import com.talsarex.android.majorforms.maps.SharedDataOverlay.Layer;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms_1022.R;

import java.util.*;

import org.json.*;

public class GoogleMapsActivity extends Activity
{
	private final List<Layer> layers = new ArrayList<Layer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Server.url is static and read by every request, so it has to be set before the first
		// sendRequestAsync below.
		Server.url = getString(R.string.server_url);
		MyMapView mapView = new MyMapView(this, getString(R.string.maps_api_key));
		mapView.setBuiltInZoomControls(true);
		setContentView(mapView);
		final SharedDataOverlay overlay = new SharedDataOverlay(mapView, this);
		mapView.getOverlays().add(overlay);
		mapView.setMapListener(overlay);
		JSONObject req = new JSONObject(Collections.singletonMap("action", "get_shared_map_layers"));
		// A null executor gives the request its own thread, and the Handler created here in
		// onCreate sends the reply back to the main thread.
		Server.sendRequestAsync(req, new Server.AsyncResponseHandler()
		{
			public void onResponse(JSONObject response)
			{
				try
				{
					JSONArray arr = response.getJSONArray("layers");
					for (int i = 0; i < arr.length(); i++)
					{
						Layer layer = new Layer();
						layer.id = arr.getJSONObject(i).getString("id");
						layer.checked = arr.getJSONObject(i).getInt("checked");
						layers.add(layer);
					}
					overlay.loadFromNetwork();
				}
				catch (JSONException e)
				{
					// A malformed reply is only logged, and the overlay is then never loaded;
					// layers parsed before the error stay in the list.
					Log.e("", "", e);
				}
			}

			public void onException(Exception e)
			{
				Log.e("", "", e);
			}
		}, null, new Handler());
	}

	/**
	 * Builds a new list on each call; with checkedOnly, checked values 1, 0, 2 keep the first and
	 * third layers.
	 */
	public List<Layer> getLayers(boolean checkedOnly)
	{
		List<Layer> ret = new ArrayList<Layer>();
		for (Layer layer : layers)
			if (!checkedOnly || layer.checked != 0)
				ret.add(layer);
		return ret;
	}
}
