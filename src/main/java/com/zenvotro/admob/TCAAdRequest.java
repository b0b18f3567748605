/*
 * Builds one banner ad request and places banner views into a RelativeLayout. The constructor
 * stores the request in a static field shared by every instance, initialize starts the mobile ads
 * library, and loadAd creates a view that loads whichever request was built last.
 */
package com.zenvotro.admob;

import android.app.Activity;
import android.location.Location;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class TCAAdRequest {

	private static final String	MY_AD_UNIT_ID=	"ca-app-pub-0000000000000000/0000000000";
	private static final int	MY_ADVIEW_ID	=47;
	/**
	 * Replaced by each constructor call; loadAd reads it, so construct before loading.
	 */
	private static AdRequest			adRequest;

	public TCAAdRequest(Location location, Activity pActivity)
	{
		adRequest = new AdRequest.Builder().setLocation(location).build();
	}

	public static void initialize(Activity pActivity)
	{
		MobileAds.initialize(pActivity, MY_AD_UNIT_ID);
	}

	/**
	 * isShowingAd must not be null, as it is unboxed; the returned id lets callers place other
	 * views relative to the banner.
	 */
	public int loadAd(RelativeLayout layout, Activity pActivity, Boolean isShowingAd, int progressbarid)
	{
		// create the ad view
		AdView adView=new AdView(pActivity);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setId(MY_ADVIEW_ID);
		adView.loadAd(adRequest);

		// Set up layout params
		RelativeLayout.LayoutParams layoutParams =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// center to parent
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		//At the bottom of the parent, or below the given view
		if(isShowingAd)
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else
			layoutParams.addRule(RelativeLayout.BELOW,progressbarid);

		// add to the given layout
		layout.addView(adView,layoutParams);
		return adView.getId();
	}

}
