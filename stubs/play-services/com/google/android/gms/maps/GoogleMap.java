// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (play-services-maps).
// It holds the camera, the polylines, the markers and the listeners; SupportMapFragment's
// MapSurfaceView draws them and calls the listeners. No tiles, no network.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener
	{
		void onMarkerDragStart(Marker marker);
		void onMarkerDrag(Marker marker);
		void onMarkerDragEnd(Marker marker);
	}

	final List<Polyline> m_polylines = new ArrayList<>();
	final List<Marker> m_markers = new ArrayList<>();
	LatLng m_cameraTarget = new LatLng(0.0, 0.0);
	float m_cameraZoom = 2.0f;
	OnMapClickListener m_onMapClickListener;
	OnMarkerClickListener m_onMarkerClickListener;
	OnMarkerDragListener m_onMarkerDragListener;
	View m_view;

	private final Runnable m_redraw = () -> {
		if (null != m_view)
			m_view.invalidate();
	};

	GoogleMap()
	{
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		m_onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		m_onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener)
	{
		m_onMarkerDragListener = listener;
	}

	public Polyline addPolyline(PolylineOptions options)
	{
		Polyline polyline = new Polyline(options, m_polylines, m_redraw);
		m_polylines.add(polyline);
		m_redraw.run();
		return polyline;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options, m_markers, m_redraw);
		m_markers.add(marker);
		m_redraw.run();
		return marker;
	}

	/**
	 * Unlike Google's map, this sets the zoom without clamping it to the map's minimum and maximum
	 * zoom levels, so any value is taken as it is.
	 */
	public void moveCamera(CameraUpdate update)
	{
		m_cameraTarget = update.m_target;
		if (!Float.isNaN(update.m_zoom))
			m_cameraZoom = update.m_zoom;
		m_redraw.run();
	}
}
