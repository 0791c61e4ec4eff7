// Not a Play services class: the plain view SupportMapFragment shows in place of Google's map
// renderer. It draws the map's polylines and markers on a plain background, placed by a linear
// projection around the camera target (256 dp per 360 degrees at zoom 0, doubling with each zoom
// step), and turns touches into the map's click and drag callbacks.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressLint("ViewConstructor")
final class MapSurfaceView extends View
{
	private static final int BACKGROUND_COLOR = 0xFFE8E4D8;
	private static final float MARKER_RADIUS_DP = 12.0f;
	private static final float HIT_RADIUS_DP = 24.0f;

	private final GoogleMap m_map;
	private final float m_density;
	private final int m_touchSlop;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// the touch in progress
	private float m_downX, m_downY;
	private Marker m_touchedMarker;
	private PointF m_grabOffset;
	private boolean m_moved;
	private boolean m_dragging;

	MapSurfaceView(Context context, GoogleMap map)
	{
		super(context);
		m_map = map;
		m_map.m_view = this;
		m_density = context.getResources().getDisplayMetrics().density;
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private double pixelsPerDegree()
	{
		return 256.0 * m_density * Math.pow(2.0, m_map.m_cameraZoom) / 360.0;
	}

	/**
	 * This projection is linear in both latitude and longitude, unlike the Web Mercator projection
	 * of Google's map, so points away from the equator are drawn at other places than there.
	 */
	PointF toScreen(LatLng point)
	{
		double scale = pixelsPerDegree();
		return new PointF(
			(float)(getWidth() / 2.0 + (point.longitude - m_map.m_cameraTarget.longitude) * scale),
			(float)(getHeight() / 2.0 - (point.latitude - m_map.m_cameraTarget.latitude) * scale));
	}

	LatLng fromScreen(float x, float y)
	{
		double scale = pixelsPerDegree();
		return new LatLng(
			m_map.m_cameraTarget.latitude - (y - getHeight() / 2.0) / scale,
			m_map.m_cameraTarget.longitude + (x - getWidth() / 2.0) / scale);
	}

	// Markers from bottom to top: by z-index, and later ones above earlier ones.
	private List<Marker> markersInDrawingOrder()
	{
		List<Marker> markers = new ArrayList<>(m_map.m_markers);
		markers.sort(Comparator.comparingDouble(Marker::getZIndex));
		return markers;
	}

	// The topmost marker whose position lies within the hit radius of (x, y), or null.
	private Marker markerAt(float x, float y)
	{
		List<Marker> markers = markersInDrawingOrder();
		float hitRadius = HIT_RADIUS_DP * m_density;
		for (int i = markers.size() - 1; i >= 0; --i)
		{
			PointF point = toScreen(markers.get(i).getPosition());
			if (Math.hypot(point.x - x, point.y - y) <= hitRadius)
				return markers.get(i);
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(BACKGROUND_COLOR);
		m_paint.setStyle(Paint.Style.STROKE);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline polyline: m_map.m_polylines)
		{
			m_paint.setColor(polyline.getColor());
			m_paint.setStrokeWidth(polyline.getWidth());
			List<LatLng> points = polyline.getPoints();
			for (int i = 1; i < points.size(); ++i)
			{
				PointF from = toScreen(points.get(i - 1));
				PointF to = toScreen(points.get(i));
				canvas.drawLine(from.x, from.y, to.x, to.y, m_paint);
			}
		}
		for (Marker marker: markersInDrawingOrder())
		{
			PointF point = toScreen(marker.getPosition());
			marker.draw(canvas, point.x, point.y, MARKER_RADIUS_DP * m_density, m_paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				m_downX = x;
				m_downY = y;
				m_moved = false;
				m_dragging = false;
				m_touchedMarker = markerAt(x, y);
				if (null != m_touchedMarker)
				{
					PointF point = toScreen(m_touchedMarker.getPosition());
					m_grabOffset = new PointF(x - point.x, y - point.y);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				// A marker drag starts as soon as the finger moves past the touch slop, whereas
				// Google's map needs a long press. Moving a finger over empty map never pans the
				// camera, unlike there.
				if (!m_moved && Math.hypot(x - m_downX, y - m_downY) > m_touchSlop)
				{
					m_moved = true;
					if (null != m_touchedMarker && m_touchedMarker.isDraggable())
					{
						m_dragging = true;
						if (null != m_map.m_onMarkerDragListener)
							m_map.m_onMarkerDragListener.onMarkerDragStart(m_touchedMarker);
					}
				}
				if (m_dragging)
				{
					m_touchedMarker.setPosition(fromScreen(x - m_grabOffset.x, y - m_grabOffset.y));
					if (null != m_map.m_onMarkerDragListener)
						m_map.m_onMarkerDragListener.onMarkerDrag(m_touchedMarker);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (m_dragging)
				{
					m_touchedMarker.setPosition(fromScreen(x - m_grabOffset.x, y - m_grabOffset.y));
					if (null != m_map.m_onMarkerDragListener)
						m_map.m_onMarkerDragListener.onMarkerDragEnd(m_touchedMarker);
				}
				else if (!m_moved)
				{
					performClick();
					if (null != m_touchedMarker)
					{
						// The listener's return value is ignored. When it returns false, Google's
						// map also centres the camera on the marker and opens its info window;
						// here nothing more happens.
						if (null != m_map.m_onMarkerClickListener)
							m_map.m_onMarkerClickListener.onMarkerClick(m_touchedMarker);
					}
					else if (null != m_map.m_onMapClickListener)
						m_map.m_onMapClickListener.onMapClick(fromScreen(x, y));
				}
				m_touchedMarker = null;
				m_dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (m_dragging && null != m_map.m_onMarkerDragListener)
					m_map.m_onMarkerDragListener.onMarkerDragEnd(m_touchedMarker);
				m_touchedMarker = null;
				m_dragging = false;
				return true;
		}
		return super.onTouchEvent(event);
	}
}
