// Stand-in for the ad SDK's AdRequest, which cannot be had here: it only carries the location the
// app sets. Not the real SDK.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest
{
	private final Location location;

	private AdRequest(Location location)
	{
		this.location = location;
	}

	public static class Builder
	{
		private Location location;

		public Builder setLocation(Location location)
		{
			this.location = location;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(location);
		}
	}
}
