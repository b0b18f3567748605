// Stand-in for the ad SDK's AdView, which cannot be had here: it serves no ads and shows a plain
// banner-sized placeholder once an ad is loaded. Not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(224, 224, 224));
		setTextColor(Color.rgb(33, 33, 33));
	}

	public void setAdSize(AdSize adSize)
	{
		setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request)
	{
		setText("Ad");
	}
}
