// Stand-in for the Google Maps v1 library's map: no tiles, no drawing.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.*;
import android.widget.*;

import java.util.*;

public class MapView extends FrameLayout
{
	private final List<ItemizedOverlay<?>> overlays = new ArrayList<ItemizedOverlay<?>>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private float lastX, lastY;
	private boolean moved;

	public MapView(Context context, String apiKey)
	{
		super(context);
	}

	public GeoPoint getMapCenter()
	{
		return center;
	}

	public int getZoomLevel()
	{
		return zoom;
	}

	/**
	 * The stub's span depends only on zoom and halves per level from the whole globe at zoom 1,
	 * while the library reports the span actually visible.
	 */
	public int getLatitudeSpan()
	{
		return 180000000 >> (zoom - 1);
	}

	public int getLongitudeSpan()
	{
		return 360000000 >> (zoom - 1);
	}

	public List<ItemizedOverlay<?>> getOverlays()
	{
		return overlays;
	}

	/**
	 * This stub adds plain + and - buttons as the first children, instead of the library's zoom
	 * controls.
	 */
	public void setBuiltInZoomControls(boolean on)
	{
		for (final int step : on ? new int[] {1, -1} : new int[0])
		{
			Button button = new Button(getContext());
			button.setText(step > 0 ? "+" : "-");
			button.setOnClickListener(v ->
			{
				zoom = Math.max(1, zoom + step);
				invalidate();
			});
			addView(button, new LayoutParams(-2, -2, Gravity.BOTTOM | (step > 0 ? Gravity.LEFT : Gravity.RIGHT)));
		}
	}

	Point toPixels(GeoPoint p)
	{
		return new Point((int) (getWidth() * (0.5 + (p.getLongitudeE6() - center.getLongitudeE6()) / (double) getLongitudeSpan())),
				(int) (getHeight() * (0.5 - (p.getLatitudeE6() - center.getLatitudeE6()) / (double) getLatitudeSpan())));
	}

	private GeoPoint fromPixels(float x, float y)
	{
		return new GeoPoint(center.getLatitudeE6() + (int) ((0.5 - y / getHeight()) * getLatitudeSpan()),
				center.getLongitudeE6() + (int) ((x / getWidth() - 0.5) * getLongitudeSpan()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			moved = false;
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			center = fromPixels(getWidth() / 2f + lastX - e.getX(), getHeight() / 2f + lastY - e.getY());
			moved = true;
		}
		else if (e.getAction() == MotionEvent.ACTION_UP && !moved)
			for (ItemizedOverlay<?> overlay : overlays)
				if (overlay.onTap(fromPixels(e.getX(), e.getY()), this))
					break;
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}
}
