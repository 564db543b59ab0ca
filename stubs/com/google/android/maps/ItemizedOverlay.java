// Stand-in for the Google Maps v1 library's overlay of markers.
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay<Item extends OverlayItem>
{
	private final Drawable defaultMarker;

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker)
	{
		int w = marker.getIntrinsicWidth();
		marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected void populate()
	{
	}

	/**
	 * This stub calls createItem on every call, unlike the library, where populate builds the
	 * items once and getItem returns those.
	 */
	public final Item getItem(int index)
	{
		return createItem(index);
	}

	protected void setLastFocusedIndex(int index)
	{
	}

	protected boolean onTap(int index)
	{
		return false;
	}

	public boolean onTap(GeoPoint tap, MapView mapView)
	{
		Point t = mapView.toPixels(tap);
		for (int i = size() - 1; i >= 0; i--)
		{
			Point p = mapView.toPixels(getItem(i).getPoint());
			Drawable marker = getItem(i).getMarker(0);
			if ((marker != null ? marker : defaultMarker).getBounds().contains(t.x - p.x, t.y - p.y))
				return onTap(i);
		}
		return false;
	}
}
