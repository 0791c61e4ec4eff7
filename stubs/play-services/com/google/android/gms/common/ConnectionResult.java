// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-basement). The app only names this type, as the parameter of
// GoogleApiClient.OnConnectionFailedListener.onConnectionFailed; this client never fails.
package com.google.android.gms.common;

public final class ConnectionResult
{
}
