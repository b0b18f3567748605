/*
 * Fragment whose whole view comes from a static factory on the main activity, so it keeps no state
 * of its own.
 */
package com.zenvotro.androidtime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentSectionNames extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
	{
	    // Neither the inflater nor the container is used, so the view is never inflated or
	    // attached here.
	    return AndroidTimeCard.createFragmentNames();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	}
	
}
