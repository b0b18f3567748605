/*
 * Keeps home screen widgets in step with timers stored in the FormStateInfo preferences, where
 * each widget id maps to a timer name under a key built from ComConstants.widgetId. On update and
 * on enable, the timer list is rebuilt and each timer refreshes its widgets. Widgets whose timer
 * no longer exists are removed on update. Deleting a widget erases its mapping, and deletions are
 * also caught in onReceive and routed to onDeleted explicitly.
 */
package com.zenvotro.androidtime;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenvotro.common.CustomDialog;

import java.util.ArrayList;

public class StartStopWidget extends AppWidgetProvider {
	//Static vars
	static final String FormStateInfo = "FormStateInfo";
	/**
	 * Computed once, when the class loads, from the build's dialog type.
	 */
	static final boolean ShowAds = (CustomDialog.type == CustomDialog.Type.FREE);

	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
		int[] appWidgetIds) {

		//SP
		SharedPreferences SP = context.getSharedPreferences(FormStateInfo, Context.MODE_PRIVATE);

		//Other variables
	    final String DefaultRateName = SP.getString("DefaultRateName",  context.getString(R.string.DefaultRateName));
    	ArrayListWIP WIPList = new ArrayListWIP(context, SP, DefaultRateName);
    	// Names of existing timers, used below to find widgets that point at a timer that is gone.
    	ArrayList<String> liveTimerNames=  new ArrayList<String>(0);
		for(int i=0; i<WIPList.size(); i++)
		{
			liveTimerNames.add(WIPList.get(i).TimerName);
			WIPList.get(i).updateWidgets(context);
		}
		
		for (int widgetId : appWidgetIds) {
			// A widget with no stored mapping yields an empty name, which counts as stale unless
			// some timer has that name.
			String timerName = SP.getString(ComConstants.widgetId + widgetId, "");
			if(!liveTimerNames.contains(timerName))
			{
				//Stale WIP
				WorkInProgress WIP = new WorkInProgress(DefaultRateName, false, null);
				// A temporary timer with only its name set is enough to remove that name's
				// widgets.
				WIP.TimerName = timerName;
				WIP.removeWidget(context);
				// Adding the name prevents a second removal when several widgets share the same
				// stale timer.
				liveTimerNames.add(WIP.TimerName);
			}
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// A missing or invalid id is ignored. The base class also dispatches this action, so
			// onDeleted can run twice, and removing an absent key again leaves preferences
			// unchanged.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		}
		// Finally initiate update method
		super.onReceive(context, intent);
	}

	/**
	 * Runs when the first widget is placed. It refreshes every timer's widgets but does not prune
	 * stale ones.
	 */
	@Override
	public void onEnabled(Context context)
	{
		//SP
		SharedPreferences SP = context.getSharedPreferences(FormStateInfo, Context.MODE_PRIVATE);

		//Other variables
	    final String DefaultRateName = SP.getString("DefaultRateName",  context.getString(R.string.DefaultRateName));
    	ArrayListWIP WIPList = new ArrayListWIP(context, SP, DefaultRateName);

		for(int i=0; i<WIPList.size(); i++)
		{
			WIPList.get(i).updateWidgets(context);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences SP = context.getSharedPreferences(FormStateInfo, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = SP.edit();
		
		for (int i=0; i < appWidgetIds.length; i++)
		{
			ed.remove(ComConstants.widgetId + appWidgetIds[i]);
		}
		
		// All the deleted widgets' mappings are removed in one commit.
		ed.commit();
		super.onDeleted(context, appWidgetIds);
	}

}
