// Stand-in for the ad SDK's MobileAds, which cannot be had here: there is no ad service to start.
// Not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String applicationCode)
	{
	}
}
