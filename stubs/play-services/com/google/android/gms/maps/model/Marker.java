// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker
// (play-services-maps). A marker is made by GoogleMap.addMarker, lives in the map's marker list
// and redraws the map when it moves or is removed. Markers are equal only to themselves.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

public final class Marker
{
	private final List<Marker> m_owner;
	private final Runnable m_onChange;
	private final Bitmap m_icon;
	private final float m_anchorU;
	private final float m_anchorV;
	private final float m_zIndex;
	private final boolean m_draggable;
	private final String m_title;
	private LatLng m_position;

	public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange)
	{
		m_owner = owner;
		m_onChange = onChange;
		m_icon = null == options.m_icon ? null : options.m_icon.m_bitmap;
		m_anchorU = options.m_anchorU;
		m_anchorV = options.m_anchorV;
		m_zIndex = options.m_zIndex;
		m_draggable = options.m_draggable;
		m_title = options.m_title;
		m_position = options.m_position;
	}

	public LatLng getPosition()
	{
		return m_position;
	}

	public String getTitle()
	{
		return m_title;
	}

	public void setPosition(LatLng position)
	{
		m_position = position;
		m_onChange.run();
	}

	public void remove()
	{
		m_owner.remove(this);
		m_onChange.run();
	}

	public boolean isDraggable()
	{
		return m_draggable;
	}

	public float getZIndex()
	{
		return m_zIndex;
	}

	// Draws the icon with its anchor on (x, y), or without an icon a red circle centred there.
	public void draw(Canvas canvas, float x, float y, float radius, Paint paint)
	{
		if (null != m_icon)
		{
			canvas.drawBitmap(m_icon, x - m_anchorU * m_icon.getWidth(), y - m_anchorV * m_icon.getHeight(), paint);
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		canvas.drawCircle(x, y, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 6);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(x, y, radius, paint);
	}
}
