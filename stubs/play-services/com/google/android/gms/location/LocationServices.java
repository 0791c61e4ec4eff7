// Stand-in for Google Play services' com.google.android.gms.location.LocationServices
// (play-services-location): the location API handle and the fused location provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices
{
	public static final Api API = new Api();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices()
	{
	}
}
