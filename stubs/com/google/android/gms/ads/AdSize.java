// Stand-in for the ad SDK's AdSize, which cannot be had here. Not the real SDK.
package com.google.android.gms.ads;

public final class AdSize
{
	/** A banner as wide as the screen and 50dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp)
	{
		this.heightDp = heightDp;
	}
}
