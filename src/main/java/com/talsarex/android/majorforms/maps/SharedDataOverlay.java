/*
 * Shows shared map items fetched from a server for the visible map area and the chosen layers, and
 * opens a details dialog when one is tapped. Drag-end and zoom callbacks call loadFromNetwork,
 * which sends the viewport and layer ids through Server.sendRequestAsync along with a
 * single-thread executor and the handler. A response rebuilds items and starts one download thread
 * per icon URL not yet cached. Each decoded icon is posted back through the handler into the icons
 * cache and the map is redrawn. ItemizedOverlay reads the list through size and createItem after
 * each populate call.
 */
package com.talsarex.android.majorforms.maps;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.talsarex.android.majorforms.activity.GoogleMapsActivity;
import com.talsarex.android.majorforms.field.MediaField;
import com.talsarex.android.majorforms.field.MediaFieldData;
import com.talsarex.android.majorforms.sync.Server;
import com.talsarex.android.majorforms.util.Util;
import com.talsarex.android.majorforms_1022.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedDataOverlay extends ItemizedOverlay<SharedDataOverlay.SharedItem> 
implements MyMapView.MapListener
{
	/**
	 * Layer entries come from activity.getLayers; only id is read here, and it is sent in the
	 * request's layers array.
	 */
	public static class Layer
	{
		public String name;
		public String id;
		public int checked;
	}
	
    /**
     * Backing list for size and createItem; it is cleared and refilled on every successful item
     * response.
     */
    ArrayList<SharedItem> items = new ArrayList<SharedItem>();
    private final MyMapView mapView;
    private final GoogleMapsActivity activity;
    /**
     * Icon cache keyed by icon URL, written only inside runnables posted to handler and read by
     * SharedItem.getMarker; entries are never removed.
     */
    private final Map<String,Drawable> icons = new HashMap<String,Drawable>();
    /**
     * Holds the last throwable caught while filling a tap dialog.
     */
    private Throwable wasError;
    /**
     * Executor for the current item request; loadFromNetwork replaces it on each call.
     */
    private ExecutorService thread;
    /**
     * Created in the constructor, so it belongs to the constructing thread; icon downloads post
     * their results back through it.
     */
    private Handler handler;

    public SharedDataOverlay(MyMapView mapView, GoogleMapsActivity activity)
    {
        // The red pin, anchored bottom-centre on its point, is the default marker for items whose
        // icon is not cached.
        super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_red)));
        this.mapView = mapView;
        this.activity = activity;
        this.thread = Executors.newSingleThreadExecutor();
        this.handler = new Handler();
        // Populating the empty list lets the overlay be drawn before the first load.
        populate();
    }

    public void loadFromNetwork() 
    {
    	// shutdownNow interrupts any task still running for the previous request, and the new
    	// executor serves this one.
    	if (thread != null)
    		thread.shutdownNow();
    	thread = Executors.newSingleThreadExecutor();
    	try {
			JSONObject req = new JSONObject();
	    	req.put("action", "get_shared_map_items");
	    	// Coordinates and spans are in microdegrees, so a centre at 51.5° is sent as 51500000.
	    	req.put("latitude_e6", mapView.getMapCenter().getLatitudeE6());
	    	req.put("longitude_e6", mapView.getMapCenter().getLongitudeE6());
	    	req.put("latitude_span_e6", mapView.getLatitudeSpan());
	    	req.put("longitude_span_e6", mapView.getLongitudeSpan());
	    	
	    	JSONArray arr = new JSONArray();
	    	List<Layer> layers = activity.getLayers(true);
	    	// With no layers returned, no request is sent and the current items stay on the map.
	    	if (layers.size() == 0)
		    	return;
	    	for (Layer layer : layers)
	    		arr.put(layer.id);
	    	req.put("layers", arr);
	    		
			Server.sendRequestAsync(req, new Server.AsyncResponseHandler(){
				public void onResponse(JSONObject response) {
					try {
						final HashSet<String> loadIcons = new HashSet<String>();
						JSONArray jsonArray = response.getJSONArray("items");
						items.clear();
						for (int i=0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							GeoPoint geoPoint = new GeoPoint(item.getInt("latitude_e6"), item.getInt("longitude_e6"));
							String id = item.getString("id");
							// Because items was cleared first, this drops an earlier entry from
							// the same response with the same id, so the last one wins: ids a, b,
							// a leave b, a.
							for (int index=0;index<items.size();index++)
							{
								if (items.get(index).id.equals(id))
								{
									items.remove(index);
									break;
								}
							}
							final String iconUrl = item.getString("icon_url");
							String info = item.optString("info", null);
							SharedItem overlayItem = new SharedItem(geoPoint, id, iconUrl, info);
							// The set fetches each uncached URL once per response, but a download
							// still running from an earlier response is not counted.
							if (!icons.containsKey(iconUrl))
								loadIcons.add(iconUrl);
							items.add(overlayItem);
						}
						for (final String iconUrl : loadIcons)
							new Thread(){
								public void run() {
									try (InputStream in = new URL(iconUrl).openStream()) {
										byte[] data = Util.inputStreamToByteArray(in);
										final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
										// Data that does not decode is ignored and the item keeps
										// the default pin.
										if (bitmap == null)
											return;
										// The cache update and redraw run through the handler
										// rather than on the download thread.
										handler.post(new Runnable(){
											public void run() {
												icons.put(iconUrl, boundCenterBottom(new BitmapDrawable(activity.getResources(), bitmap)));
												mapView.invalidate();
											};
										});
									} catch (Exception e) {
										Log.e("", "", e);
									}
								};
							}.start();
						// The focus index is reset before repopulating so an index from the old
						// list is not reused against the new one.
						setLastFocusedIndex(-1);
						populate();
						mapView.invalidate();
					} catch (JSONException e) {
						Log.e("", "", e);
					}
				}
				public void onException(Exception e) {
    				Log.e("", "", e);
				};
			}, thread, handler);
		} catch (JSONException e) {
			Log.e("", "", e);
		}
    }

    public class SharedItem extends OverlayItem 
    {
        public final String info;
		public final String id;
		private final String iconUrl;
    	
    	public SharedItem(GeoPoint geoPoint, String id, String iconUrl, String info) 
    	{
    		// Title and snippet are null; dialog text comes from info or a later request.
    		super(geoPoint, null, null);
    		this.id = id;
    		this.iconUrl = iconUrl;
    		this.info = info;
    	}
    	
    	// Called to determine the drawable displayed at this item.
    	public Drawable getMarker(int stateBitset)
    	{
    		// The cache is checked on every draw, so once an icon arrives and the map is
    		// invalidated the item switches to it without rebuilding items.
    		Drawable icon = icons.get(iconUrl);
    		if (icon == null)
    			icon = super.getMarker(stateBitset);
    		return icon;
    	}
    	
    }
    
    protected SharedItem createItem(int index) 
    {
    	SharedItem ret = items.get(index);
    	return ret;
    }

    public int size() 
    {
    	int ret = items.size();
    	return ret;
    }
    
    protected boolean onTap(int index) 
    {
    	final SharedItem item = getItem(index);
    	
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView textView = new TextView(activity);
        final Gallery gallery = new Gallery(activity);
        layout.addView(textView);
        layout.addView(gallery);
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The placeholder title remains until info is applied or the response arrives.
        builder.setTitle("Loading");
        builder.setView(layout);
        final AlertDialog alert = builder.create();
        alert.show();
    	
        // Info sent with the item list is shown directly; otherwise the details are requested by
        // item id.
        if (item.info != null)
        	alert.setTitle(item.info);
        else
        {
			JSONObject req;
			try {
				req = new JSONObject();
				req.put("action", "get_shared_map_info");
				req.put("id", item.id);

				Server.sendRequestAsync(req, new Server.AsyncResponseHandler(){
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject result = response.getJSONObject("info");
							// The dialog may have been dismissed before the reply; then nothing is
							// updated.
							if (alert.isShowing())
							{
								// Set the best title
								Calendar calendar = Util.stringToCalendar(result.getString("timestamp_str"));
								alert.setTitle(Util.calendarToLocalString(calendar));
								if (!result.isNull("name"))
									textView.setText(result.getString("name"));
								else
									textView.setText("");
								final ArrayList<MediaFieldData> uris = new ArrayList<MediaFieldData>();
								JSONArray jsonArray = result.getJSONArray("images");
								// Fill the gallery
								for (int i=0;i<jsonArray.length();i++)
								{
									final String image = jsonArray.getString(i);
									uris.add(new MediaFieldData(image));
								}
								// Each image string becomes a MediaFieldData, and tapping a
								// gallery entry opens that entry through MediaField.onViewMedia.
								gallery.setAdapter(new MediaField.SampleImagesAdapter(activity, uris));
								gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									@Override
									public void onItemClick(AdapterView<?> parentView, View view,
											int position, long id) {
										MediaField.onViewMedia(uris.get(position), activity);
									}
								});
							}
						} catch (Throwable e) {
			    			wasError = e;
							Log.e("", "", e);
						}
					}
					@Override
    				public void onException(Exception e) {
	    				Log.e("", "", e);
					}
				}, null, handler);
			} catch (JSONException e) {
				Log.e("", "", e);
			}
        }
    	// Returning true marks the tap as handled.
    	return true;
    }

	@Override
	public void onEndDrag() {
		// Dragging and zooming both change the visible area, so items are fetched again for the
		// new viewport.
		loadFromNetwork();
	}

	@Override
	public void onZoom() {
		loadFromNetwork();
	}

}
