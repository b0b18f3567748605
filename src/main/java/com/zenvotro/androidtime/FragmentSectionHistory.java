/*
 * Supplies a fragment whose view is built by AndroidTimeCard's static
 * createFragmentSectionHistory; onResume adds nothing to the default behaviour.
 */
package com.zenvotro.androidtime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentSectionHistory extends Fragment
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return AndroidTimeCard.createFragmentSectionHistory();
	}

	public void onResume() 
	{
		super.onResume();
	}
}
