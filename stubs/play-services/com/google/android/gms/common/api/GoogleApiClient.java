// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient
// (play-services-base). There is no Play services host to bind to, so connect() succeeds at
// once and, like a connected client, reports onConnected(null) on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context m_context;
		private final List<ConnectionCallbacks> m_callbacks = new ArrayList<>();

		public Builder(Context context)
		{
			m_context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_callbacks.add(callbacks);
			return this;
		}

		// Connecting cannot fail here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		// Every API works without a host, so nothing is recorded.
		public Builder addApi(Api api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(m_context, m_callbacks);
		}
	}

	private final Context m_context;
	private final List<ConnectionCallbacks> m_callbacks;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private boolean m_connected = false;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks)
	{
		m_context = context;
		m_callbacks = new ArrayList<>(callbacks);
	}

	public Context getContext()
	{
		return m_context;
	}

	public boolean isConnected()
	{
		return m_connected;
	}

	public void connect()
	{
		if (m_connected)
			return;
		m_connected = true;
		m_handler.post(() -> {
			// A disconnect() before this runs cancels the report.
			if (!m_connected)
				return;
			for (ConnectionCallbacks callbacks: m_callbacks)
				callbacks.onConnected(null);
		});
	}

	public void disconnect()
	{
		m_connected = false;
	}
}
