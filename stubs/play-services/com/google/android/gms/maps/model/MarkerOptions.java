// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions
// (play-services-maps). Without an icon a marker is drawn as a plain filled circle.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng m_position;
	String m_title;
	BitmapDescriptor m_icon;
	float m_anchorU = 0.5f;
	float m_anchorV = 1.0f;
	float m_zIndex = 0.0f;
	boolean m_draggable = false;

	public MarkerOptions position(LatLng position)
	{
		m_position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		m_title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		m_icon = icon;
		return this;
	}

	// The point of the icon, in fractions of its width and height, that sits on the position.
	public MarkerOptions anchor(float u, float v)
	{
		m_anchorU = u;
		m_anchorV = v;
		return this;
	}

	public MarkerOptions zIndex(float zIndex)
	{
		m_zIndex = zIndex;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		m_draggable = draggable;
		return this;
	}
}
