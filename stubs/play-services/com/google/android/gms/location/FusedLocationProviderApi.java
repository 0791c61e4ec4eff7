// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (play-services-location). Without the fused provider it hands on to Android's LocationManager
// and returns the most recent last-known fix of the enabled providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi
{
	FusedLocationProviderApi()
	{
	}

	// Null when the client is not connected, or no enabled provider with permission has a fix.
	public Location getLastLocation(GoogleApiClient client)
	{
		if (!client.isConnected())
			return null;
		LocationManager manager = (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (null == manager)
			return null;
		Location latest = null;
		for (String provider: manager.getProviders(true))
		{
			try
			{
				Location location = manager.getLastKnownLocation(provider);
				if (null != location && (null == latest || location.getTime() > latest.getTime()))
					latest = location;
			}
			catch (SecurityException | IllegalArgumentException e)
			{
				// no permission for this provider, or it went away
			}
		}
		return latest;
	}
}
