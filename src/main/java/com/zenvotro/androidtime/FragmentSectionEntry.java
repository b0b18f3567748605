/*
 * Supplies a fragment whose view is built by AndroidTimeCard from the given inflater and
 * container, and refreshes the form through AndroidTimeCard.updateForm each time it resumes.
 */
package com.zenvotro.androidtime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentSectionEntry extends Fragment 
{
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return AndroidTimeCard.createFragmentEntry(inflater, container);
	}

	public void onResume() 
	{
		super.onResume();
		AndroidTimeCard.updateForm();//Ensure ALL UP TO DATE
	}
	
}
