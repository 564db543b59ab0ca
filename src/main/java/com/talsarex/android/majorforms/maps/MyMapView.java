/*
 * Turns raw map events into two callbacks: onEndDrag when a touch is released away from where it
 * went down, and onZoom when a draw finds the zoom level changed since the last one seen.
 */
package com.talsarex.android.majorforms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyMapView extends MapView
{
	public interface MapListener
	{
		void onEndDrag();
		void onZoom();
	}

	private MapListener listener;
	/**
	 * Compared exactly, so a release on the very pixel of the press counts as a tap, not a drag.
	 */
	private float downX, downY;
	private int lastZoom = getZoomLevel();

	public MyMapView(Context context, String apiKey)
	{
		super(context, apiKey);
	}

	public void setMapListener(MapListener listener)
	{
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			downX = e.getX();
			downY = e.getY();
		}
		else if (e.getAction() == MotionEvent.ACTION_UP && (e.getX() != downX || e.getY() != downY))
			listener.onEndDrag();
		return super.onTouchEvent(e);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (getZoomLevel() != lastZoom)
		{
			lastZoom = getZoomLevel();
			// setMapListener must be called before the first drag or zoom, since listener is used
			// here without a null check.
			listener.onZoom();
		}
	}
}
