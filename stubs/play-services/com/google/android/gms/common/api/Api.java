// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base):
// the type of an API a GoogleApiClient is built with, such as LocationServices.API.
package com.google.android.gms.common.api;

public final class Api
{
}
