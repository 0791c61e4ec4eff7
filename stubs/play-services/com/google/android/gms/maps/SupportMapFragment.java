// Stand-in for Google Play services' com.google.android.gms.maps.SupportMapFragment
// (play-services-maps): a fragment whose view is a plain MapSurfaceView instead of Google's map
// renderer, and whose GoogleMap is handed to getMapAsync callbacks on the main thread.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap m_map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new MapSurfaceView(inflater.getContext(), m_map);
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(m_map));
	}
}
