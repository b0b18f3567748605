/*
 * Keeps the list of timers, loading them from shared preferences and adding new ones by name
 * through a dialog. After each add the whole list is re-sorted by name and the new timer's index
 * is handed to a listener. Removing a timer also clears its notification and widget, using the
 * context stored by the loading constructor.
 */
package com.zenvotro.androidtime;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvotro.common.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;

public class ArrayListWIP extends ArrayList<WorkInProgress> 
{
	private Context pContext;
	private static final long serialVersionUID = -7439705021377264810L;

	public ArrayListWIP(int size)
	{
		super(size);
	}

	public ArrayListWIP(Context cntxt, SharedPreferences settings, String originalTimerName)
	{
		super(0);
		pContext = cntxt;
		// Free builds load only index 0; otherwise WIPLen gives the count, so WIPLen 3 loads
		// indices 0, 1 and 2.
		if(ComConstants.showAds)
		{// Free version only loads a single timer
			add(new WorkInProgress(originalTimerName, true,this).load(cntxt, settings,0,originalTimerName));
		}
		else
		{
			if (settings.getInt("WIPLen",0) == 0) // No stored count: just load the first one
			{ add(new WorkInProgress(originalTimerName, true,this).load(cntxt, settings,0,originalTimerName)); }
			else
			{
				int numTimers = settings.getInt("WIPLen",0);
				for(int i=0; i<numTimers; i++)
				{
					add(new WorkInProgress(originalTimerName, true,this).load(cntxt, settings,i,originalTimerName));
				}
			}
		}
	}

	public void add(final Context context,final OnTimerAddedListener callback)
	{
		CustomDialog.ReadyListener nameListener = new CustomDialog.ReadyListener()
		{
			@Override
			public void ready(final String timerName)
			{
				// A name already in the list sets goahead false, so nothing is added and the
				// callback is not called.
				boolean goahead = true;
				for(int i=0;i<ArrayListWIP.this.size();i++)
				{
					if(ArrayListWIP.this.get(i).TimerName.equals(timerName))
					{
						goahead = false;
					}
				}
	
				if(goahead)//Can't have two timers with same name
				{
					SharedPreferences settings = context.getSharedPreferences(ComConstants.SHARED_PREF_NAME,Context.MODE_PRIVATE);
					WorkInProgress wip = new WorkInProgress(settings.getString("DefaultRateName", context.getString(R.string.DefaultRateName)),true,ArrayListWIP.this);
					wip.TimerName = timerName;
	
					ArrayListWIP.this.add(wip);
					AndroidTimeCard.WIPAscNameComparator WPC = new AndroidTimeCard.WIPAscNameComparator();
					// Sorting moves the new timer, so its index is found again by name below.
					Collections.sort(ArrayListWIP.this, WPC);
					if(callback!=null)
					{
						for(int i=0;i<ArrayListWIP.this.size();i++)
						{
							if(ArrayListWIP.this.get(i).TimerName.equals(timerName))
							{
								callback.onTimerAdded(i);
								// Ends the search after the first match.
								i=ArrayListWIP.this.size();
							}
						}
					}
				}
			}
		};
		
		CustomDialog dialog = new CustomDialog(context,"",nameListener,
				context.getString(R.string.dialogTimerEntry),"","",0);
		dialog.show();	
	}

	@Override
	public WorkInProgress remove(int location)
	{
		// An out-of-range index throws here, before any cleanup.
		WorkInProgress wpc = super.remove(location);
		wpc.removeNotification(pContext);
		wpc.removeWidget(pContext);
		return wpc;
	}

	public interface OnTimerAddedListener 
	{
		public void onTimerAdded(int index);
	}

}
