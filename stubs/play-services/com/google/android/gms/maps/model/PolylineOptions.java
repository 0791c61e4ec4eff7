// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions
// (play-services-maps). Width is in screen pixels; the defaults are 10 px and black.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> m_points = new ArrayList<>();
	float m_width = 10.0f;
	int m_color = Color.BLACK;

	public PolylineOptions add(LatLng point)
	{
		m_points.add(point);
		return this;
	}

	public PolylineOptions width(float width)
	{
		m_width = width;
		return this;
	}

	public PolylineOptions color(int color)
	{
		m_color = color;
		return this;
	}
}
