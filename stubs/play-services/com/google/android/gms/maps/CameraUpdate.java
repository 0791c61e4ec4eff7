// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate
// (play-services-maps): a new camera target, with a new zoom or NaN to keep the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
	final LatLng m_target;
	final float m_zoom;

	CameraUpdate(LatLng target, float zoom)
	{
		m_target = target;
		m_zoom = zoom;
	}
}
