/*
 * Runs the app from its launcher activity under Robolectric and checks how the first screen is
 * built: the launcher hands over to AndroidTimeCard and finishes itself, and the main activity has
 * the free package name, a six-page pager with the listed titles, and a visible ad banner with
 * view id 47 that the main content is laid out above.
 */
package com.zenvotro.androidtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherOpensSixPagesAboveTheBanner()
	{
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The launcher's start request is only recorded, not run, so AndroidTimeCard is built here
		// from that same intent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AndroidTimeCard.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		AndroidTimeCard app = Robolectric.buildActivity(AndroidTimeCard.class, next).setup().get();
		assertEquals("com.zenvotro.androidtimecardfree", app.getPackageName());
		ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
		String[] titles = {"Timer", "Names", "Descriptions", "Rates", "History", "Settings"};
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		View banner = app.findViewById(47);
		assertTrue(banner instanceof AdView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) app.findViewById(R.id.mainContent).getLayoutParams()).getRules();
		assertEquals(47, rules[RelativeLayout.ABOVE]);
	}
}
