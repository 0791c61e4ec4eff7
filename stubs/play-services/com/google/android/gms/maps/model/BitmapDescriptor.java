// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor
// (play-services-maps): the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
	final Bitmap m_bitmap;

	BitmapDescriptor(Bitmap bitmap)
	{
		m_bitmap = bitmap;
	}
}
