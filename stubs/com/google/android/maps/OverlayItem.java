// Stand-in for the Google Maps v1 library's item.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem
{
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet)
	{
		this.point = point;
	}

	public GeoPoint getPoint()
	{
		return point;
	}

	public Drawable getMarker(int stateBitset)
	{
		return null;
	}
}
