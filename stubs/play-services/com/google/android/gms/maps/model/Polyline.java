// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline
// (play-services-maps). A polyline is made by GoogleMap.addPolyline, lives in the map's polyline
// list and redraws the map when its points change or it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline
{
	private final List<Polyline> m_owner;
	private final Runnable m_onChange;
	private final float m_width;
	private final int m_color;
	private List<LatLng> m_points;

	public Polyline(PolylineOptions options, List<Polyline> owner, Runnable onChange)
	{
		m_owner = owner;
		m_onChange = onChange;
		m_width = options.m_width;
		m_color = options.m_color;
		m_points = new ArrayList<>(options.m_points);
	}

	// A copy: changing it changes the line only once it is passed to setPoints.
	public List<LatLng> getPoints()
	{
		return new ArrayList<>(m_points);
	}

	public void setPoints(List<LatLng> points)
	{
		m_points = new ArrayList<>(points);
		m_onChange.run();
	}

	public float getWidth()
	{
		return m_width;
	}

	public int getColor()
	{
		return m_color;
	}

	public void remove()
	{
		m_owner.remove(this);
		m_onChange.run();
	}
}
