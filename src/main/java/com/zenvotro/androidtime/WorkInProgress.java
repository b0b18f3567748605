package com.zenvotro.androidtime;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Work in progress timer stuff
 */
public class WorkInProgress extends TimeEntry{
	long BeginningOfTimer;
	long PreviousTimeSegment;
	boolean isTimerRunning;
	int NotificationID;
	String TimerDefaultRateName;
	
	/**
	 * Without generateID the NotificationID is 0 until load() or the caller sets it.
	 */
	WorkInProgress(String defaultRateName, boolean generateID, ArrayList<WorkInProgress> timerList){
		super(defaultRateName);
		
		isTimerRunning = false;
		BeginningOfTimer = 0;
		PreviousTimeSegment = 0;
		TimerDefaultRateName = "";
		
		// Figure out what notification ID we should have
		if(generateID)
			NotificationID = GetNotificationID(timerList);
		else
			NotificationID = 0;
		
		TimerName = "";
		JobName = "";
		Description = "";
		Note = "";
		Duration = 0;
		EndTime = 0;
		StartTime = 0;
		RateName = defaultRateName;
		TempPay = 0;
		RateType = 0;
		MileageStart = 0;
		MileageStop = 0;
		Exported = false;
	}

	/**
	 * Find the next availible notification ID that doesn't currently exist
	 * Starts at 101 for no reason other than to use.
	 * @param timerList List of timers currently instantiated
	 * @return an integer that is free for use as an ID. Returns at least 101
	 */
	public int GetNotificationID(ArrayList<WorkInProgress> timerList){
		// This returns one more than the largest ID in use, so IDs freed by removed timers are
		// never reused. An empty list gives 101, and IDs 101 and 105 give 106.
		int id = ComConstants.WORK_NOTIFICATION_ID;
		// Find what IDs are taken
		for(int i = 0; i < timerList.size(); i++ )
			if(timerList.get(i).NotificationID > id)
				id = timerList.get(i).NotificationID;
		
		id += 1;
	
		return id;
	}
	
	void SetCurrentJob(String Job, EditText editText){
		JobName = Job;
		if(editText != null)
			 editText.setText(JobName);
	}
	
	void SetCurrentDescription(String description, EditText editText){
		Description = description;
		if(editText != null)
			editText.setText(Description);
	}
	
	/**
	 * Serialize this object
	 * @param editor SharedPreferences.Editor to save to
	 * @param i index to associate with this object
	 */
	public void save(SharedPreferences.Editor editor, int i){
		// These keys, with the index suffix, must match the ones read in load(). Saving two timers
		// at one index overwrites the first.
		editor.putLong("WIPBeginningOfTimer" + i, BeginningOfTimer);
		editor.putLong("WIPEndTime" + i, EndTime);
		editor.putLong("WIPStartTime" + i, StartTime);

		editor.putLong("WIPMileageStart" + i, MileageStart);
		editor.putLong("WIPMileageStop" + i, MileageStop);
		
		editor.putBoolean("WIPisTimerRunning" + i, isTimerRunning);
		editor.putInt("WIPNotificationID" + i, NotificationID);
		editor.putLong("WIPPreviousTimeSegment" + i, PreviousTimeSegment);
		
		editor.putString("WIPRateName" + i, RateName);
		editor.putString("WIPDescription" + i, Description);
		editor.putString("WIPJobName" + i, JobName);
		editor.putString("WIPNote" + i, Note);
		editor.putString("WIPTimerName" + i, TimerName);
		editor.putString("WIPTimerDefaultRateName" + i, TimerDefaultRateName);
	}
	
	@Override
	int GetDurationHours(){
		int timeclick = 0;
		// Elapsed time is the closed segments in PreviousTimeSegment plus, while running, the open
		// segment since BeginningOfTimer, in whole seconds. For example, 5,400,000 ms gives 5400
		// s, which is 1 hour here and 30 minutes in GetDurationMinutes.
		if(isTimerRunning)
			timeclick =(int) (((System.currentTimeMillis() - BeginningOfTimer) + PreviousTimeSegment)/1000);
		else
			timeclick =(int) (PreviousTimeSegment/1000);
		
		return timeclick/60/60;
	}
	
	@Override
	int GetDurationMinutes(){
		int timeclick = 0;
		if(isTimerRunning)
			timeclick =(int) (((System.currentTimeMillis() - BeginningOfTimer) + PreviousTimeSegment)/1000);
		else
			timeclick =(int) (PreviousTimeSegment/1000);
		
		// This is the minutes part left after whole hours, always 0 to 59. For example, 5400 s
		// gives 90 total minutes, and 90 % 60 is 30.
		return (timeclick/60)%60;
	}
	
	/**
	 * Save the object now with sane defaults
	 * @param ctx Context
	 * @param index Index to use
	 */
	public void saveNow(Context ctx, int index){
		SharedPreferences sp = ctx.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
        save(editor, index);     
        // commit() writes synchronously, so the saved state is on disk before setRunning returns.
        editor.commit();
	}
	
	/**
	 * Load an object from SharedPreferences
	 * @param ctx Context
	 * @param sp SharedPreferences to load from
	 * @param index which index to load
	 * @param defaultRateName Rate name to use if none is found
	 * @return this object after being loaded
	 */
	public WorkInProgress load(Context ctx, SharedPreferences sp, int index, String defaultRateName){
		BeginningOfTimer = sp.getLong("WIPBeginningOfTimer" + index,0);
		EndTime = sp.getLong("WIPEndTime" + index,0);
		StartTime = sp.getLong("WIPStartTime" + index,0);
		
		MileageStart = sp.getLong("WIPMileageStart" + index,0);
		MileageStop = sp.getLong("WIPMileageStop" + index,0);
		
		isTimerRunning = sp.getBoolean("WIPisTimerRunning" + index,false);
		NotificationID = sp.getInt("WIPNotificationID" + index,0);
		PreviousTimeSegment = sp.getLong("WIPPreviousTimeSegment" + index,0);
	
		RateName = sp.getString("WIPRateName" + index, defaultRateName);
		Note = sp.getString("WIPNote" + index, "");
		// A missing timer name falls back to the default rate-name string resource. A missing rate
		// name uses the caller's defaultRateName.
		TimerName = sp.getString("WIPTimerName" + index, ctx.getString(R.string.DefaultRateName));
		Description = sp.getString("WIPDescription" + index, "");
		JobName = sp.getString("WIPJobName" + index, "");
		TimerDefaultRateName = sp.getString("WIPTimerDefaultRateName" + index, "");
		
		return this;
	}
	
	/**
	 * The start/stop button was pressed for this timer! DO EVERYTHING.
	 * @param Context Context
	 * @param Running If the timer should be running or not
	 * @param time Time of starting/stopping (Use -1 for now, or pass in the time to use).
	 * @param btn The button that was pressed
	 * @param handler Handler that will do the clock updating
	 * @param runnable Runnable posted to handler to update the clock
	 * @param timedisp Time display. MUST BE ASSOCIATED WITH handler
	 * @param timestart Job start time display. MUST BE ASSOCIATED WITH handler
	 * @param timestartdesc Time start description. MUST BE ASSOCIATED WITH handler
	 * @param btnPressed If notifications should be shown/removed
	 * @param index Index of the current object/timer
	 * @param notificationStyle Type of notification to deploy
	 * @param showAd If an ad is shown/availible
	 * @param saveState If the timer should be saved afterwards
	 * @param AggressiveNotifications If the notification is removed when the timer stops
	 */
	public void setRunning(Context Context, boolean Running, long time, Button btn, Handler handler, Runnable runnable, TextView timedisp, TextView timestart, TextView timestartdesc, boolean btnPressed, int index, int notificationStyle, boolean showAd, boolean saveState, boolean AggressiveNotifications){	
		// A time of -1 means now. Any other value is used as the start or stop instant in epoch
		// milliseconds.
		if(time == -1) time = System.currentTimeMillis();
		if(Running){
			// Set the beginning of timer
			BeginningOfTimer = time;
				
			// Only set the start time if we don't have a start time
			if(StartTime == 0){
				StartTime = time;
				
				Calendar temp = Calendar.getInstance();
		        temp.setTimeInMillis(StartTime);
		        if(timestart != null)
		        	timestart.setText(DateFormat.getTimeFormat(Context.getApplicationContext()).format(temp.getTime()));
		        if(timestartdesc != null)
		        	timestartdesc.setText(Context.getString(R.string.historyJobStartTime));
			}
			// Start the timer
			if(handler != null){
				// Removing the runnable before posting it keeps only one clock-update callback
				// pending, even if start is pressed while already running.
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, 100);
			}
			if(btn != null)
				btn.setText(R.string.btnPause);
			isTimerRunning = true;
			if(timedisp != null)
				timedisp.setText(getCurrentTimeString());
		}else{
			// We stopped now
			if(handler != null)
				handler.removeCallbacks(runnable);
				
			// Add the "end time"
			EndTime = time;

			// increase duration... Don't add to < 0 value
			if(BeginningOfTimer != 0)
				PreviousTimeSegment += time - BeginningOfTimer;
				
			if(btn != null)
				btn.setText(R.string.lblStartButton);
				
			// Reset timers
			BeginningOfTimer = 0;
			// BeginningOfTimer is set back to 0 just above, and the stop branch only adds a
			// segment when it is nonzero. So stopping twice in a row adds nothing, and neither
			// does stopping a timer that never started.
			isTimerRunning = false;
			if(timedisp != null)
				timedisp.setText(getCurrentTimeString());
		}
		
		// Show notifications if they are on
		if(btnPressed){
			// Starting shows the notification only for a button press. Stopping removes it only
			// when AggressiveNotifications is set. Otherwise it is redrawn as stopped.
			if(Running || !AggressiveNotifications)
				showNotification(Context, notificationStyle, showAd, Running);
			else
				removeNotification(Context);
		}
		
		// Update Widgets!
		updateWidgets(Context);
		
		// Save the file
		if(saveState)
			saveNow(Context, index);
	}
	
	/**
	 * The decider alone chooses which widgets to redraw. Each widget's bound timer name is stored
	 * under "widgetId" plus its ID, and empty means unbound.
	 */
	private void updateWidgetsSub(Context ctx, int AppWidgetID, ifFunc decider, SharedPreferences sp, AppWidgetManager manager){
		// The default notification style is 1 when ads are shown and 0 otherwise. A stored
		// preference always wins.
		boolean showAd = ComConstants.showAds;
		int notificationStyle;
		if(showAd)
			notificationStyle = sp.getInt("NotificationStyle", 1);
		else
			notificationStyle = sp.getInt("NotificationStyle", 0);

		// Depending on settings, choose these properly
		String text1;
		String text2;
		// Normal mode ignoring ads
		if(notificationStyle == 0){
			text1 = TimerName + " " + ctx.getString(R.string.notificationTicker);
			if(JobName.equals(""))
				text2 = TimerName;
			else
				text2 = TimerName + " => " + JobName;
		}else{
			// Don't show ads mode
			text1 = ctx.getString(R.string.notificationTicker);
			if(JobName.equals(""))
				text2 = ctx.getString(R.string.notificationTitleBlank);
			else
				text2 = ctx.getString(R.string.notificationTitle) + " " + JobName;
		}
		final String text3 = ctx.getString(R.string.app_name);
		
		
		// Set up the bundle
		final Bundle bundleMaster = new Bundle();
        bundleMaster.putString(ComConstants.TIMER_NAME, TimerName);
		bundleMaster.putInt(ComConstants.NOTIFICATION_ID, NotificationID);
		bundleMaster.putString("tickerText", text1);
		bundleMaster.putString("contentTitle", text2);
		bundleMaster.putString("contentText", text3);
		bundleMaster.putBoolean("ShowAds", ComConstants.showAds);
		bundleMaster.putBoolean("timerRunning", isTimerRunning);
		
		// Intent to pause OR play
        final Intent startStopService = new Intent(ctx, PingService.class);
        startStopService.putExtras(bundleMaster);
        // Actually make the pending intent
        startStopService.setAction(ComConstants.ACTION_PAUSEPLAY);
        // The request code NotificationID keeps one timer's PendingIntents separate from
        // another's. FLAG_UPDATE_CURRENT replaces the extras of an existing one. Pause/play and
        // done share the code but differ by action, so they stay two separate intents.
        final PendingIntent startStopIntent = PendingIntent.getService(ctx, NotificationID, startStopService, PendingIntent.FLAG_UPDATE_CURRENT);

		
        // Intent to end
        final Intent doneService = new Intent(ctx, PingService.class);
        doneService.putExtras(bundleMaster);
        // Actually make the pending intent
        doneService.setAction(ComConstants.ACTION_DONE);
        final PendingIntent doneIntent = PendingIntent.getService(ctx, NotificationID, doneService, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Update Widgets code
		int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(ctx, StartStopWidget.class));
        // Loop through widget ids and assign the current timer to it
        boolean edit = false;
        SharedPreferences.Editor editor = null;
        for (int widgetId : allWidgetIds) {
        	// Timer assigned to this widget
        	String named = sp.getString(ComConstants.widgetId + widgetId, "");
        	
        	// If this widget is bound to the current timer or to all timers
    		if(decider.Call(widgetId, named)){
    			
    			// Set the timer name to the widget name. Do this only if we have to because apply/commit is slow
    			if(!named.equals("") && named.equals(TimerName)){}
    			else{
    				// The editor is created only on the first change and committed only if one
    				// happened. This avoids a slow commit when every matching widget is already
    				// bound to this timer.
    				if(!edit){
    					editor = sp.edit();
    					edit = true;
    				}
    				// An unbound widget that matches is claimed by this timer here, so later calls
    				// see it as bound.
    				editor.putString(ComConstants.widgetId + widgetId, TimerName);
    			}
    			
    			// Create the widget
				RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget);
		        
		        // Edit the widget
				if(isTimerRunning)
					remoteViews.setImageViewResource(R.id.widget_buttonStartStop, R.drawable.ic_media_pause_white);
				else
					remoteViews.setImageViewResource(R.id.widget_buttonStartStop, R.drawable.ic_media_play_white);
		        // Both buttons target PingService with this timer's name and ID, so widget presses
		        // act on this timer only.
		        remoteViews.setOnClickPendingIntent(R.id.widget_buttonStartStop, startStopIntent);
		        remoteViews.setOnClickPendingIntent(R.id.widget_buttonDone, doneIntent);
		        remoteViews.setTextViewText(R.id.timerName, TimerName);
		        
		        manager.updateAppWidget(widgetId, remoteViews);
    		}
      
        }
        if(edit)
        	editor.commit();
	}
	/**
	 * Show/hide/etc shown widgets
	 */
	public void updateWidgets(Context ctx){
		// This redraws every widget bound to this timer or not yet bound to any timer.
		updateWidgetsSub(ctx, 0, new ifFunc(){
			public boolean Call(int AppWidgetID, String name){
				return (name.equals("") || name.equals(TimerName));
			}
		}, ctx.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE), AppWidgetManager.getInstance(ctx));
	}
	public void updateWidget(Context ctx, final int AppWidgetID){
		// This redraws only the given widget, whatever timer it is bound to, and binds it to this
		// timer.
		updateWidgetsSub(ctx, AppWidgetID, new ifFunc(){
			public boolean Call(int widgetId, String name){
				return (AppWidgetID == widgetId);
			}
		}, ctx.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE), AppWidgetManager.getInstance(ctx));
	}
	
	/**
	 * Assign a widget to this new Timer name
	 * @param ctx Context
	 * @param oldName Timer name the widgets were assigned to before
	 */
	public void reassignWidget(Context ctx, String oldName){
		// Call this after TimerName changes. Widgets bound to oldName, and unbound ones, are moved
		// to the new name.
		SharedPreferences sp = ctx.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Update Widgets code
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(ctx, StartStopWidget.class));
		SharedPreferences.Editor editor = null;
		boolean edit = false;
        for (int widgetId : allWidgetIds) {
        	String s = sp.getString(ComConstants.widgetId + widgetId, "");
        	
        	// If widget is assigned to the old name or is not assigned to any timer
        	if(s.equals(oldName) || s.equals("")){
        		if(!edit){
        			editor = sp.edit();
        			edit = true;
        		}
        		editor.putString(ComConstants.widgetId + widgetId, TimerName);
        	}
        }
        // The commit comes before the redraw so updateWidgetsSub reads the new bindings.
        if(edit)
        	editor.commit();
        
        updateWidgetsSub(ctx, 0, new ifFunc(){
			public boolean Call(int AppWidgetID, String name){
				return (name.equals(TimerName) || name.equals(""));
			}
		}, sp, manager);
	}
	
	/**
	 * Delete all widgets related to this timer
	 */
	public void removeWidget(Context ctx){
		// This blanks every widget bound to this timer or unbound. Both of its buttons then open
		// the configure activity instead of PingService.
		SharedPreferences sp = ctx.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// What we send to the showConfig activity
		final Bundle bundleMaster = new Bundle();
        bundleMaster.putString(ComConstants.TIMER_NAME, TimerName);
		
        // Intent to show the configuration activity
        final Intent serviceconfig = new Intent(ctx, StartStopWidgetConfigure.class);
        serviceconfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        	.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        	.putExtras(bundleMaster);
        // Actually make the pending intent
        final PendingIntent configureIntent = PendingIntent.getActivity(ctx, NotificationID, serviceconfig, PendingIntent.FLAG_UPDATE_CURRENT);
        
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		int[] allWidgetIds = manager.getAppWidgetIds(new ComponentName(ctx, StartStopWidget.class));
        // Get timer/widget relationships to see what widgets to delete
        boolean edit = false;
        SharedPreferences.Editor editor = null;
        for (int widgetId : allWidgetIds) {
        	String s = sp.getString(ComConstants.widgetId + widgetId, "");
        	if(s.equals(TimerName) || s.equals("")){
        		// Unbound widgets are bound to this timer first, so the configure activity gets
        		// the same name that is stored for them.
        		if(s.equals("")){
        			if(!edit){
        				editor = sp.edit();
        				edit = true;
        			}
        			editor.putString(ComConstants.widgetId + widgetId, TimerName);
        		}

        		// Create the widget
				RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget);
		        
		        // Edit the widget
		        remoteViews.setImageViewResource(R.id.widget_buttonStartStop, R.drawable.ic_media_play);
		        // The configure intent uses NotificationID as its request code, so each timer's
		        // widgets carry that timer's name.
		        remoteViews.setOnClickPendingIntent(R.id.widget_buttonStartStop, configureIntent);
		        remoteViews.setOnClickPendingIntent(R.id.widget_buttonDone, configureIntent);
		        remoteViews.setTextViewText(R.id.timerName, "");
		        
		        manager.updateAppWidget(widgetId, remoteViews);
        	}
        }
        // Finish off the edit if it happened
        if(edit)
        	editor.commit();
	}
	
	/**
	 * Remove the current notification
	 */
	void removeNotification(Context context){
		// The Bundle passed to the PingService that does the notifiying
		Bundle bundle = new Bundle();
		// PingService uses this ID to find the notification, so it must equal the one used in
		// showNotification.
		bundle.putInt(ComConstants.NOTIFICATION_ID, NotificationID);
				
		// Create the intent
		Intent removeNotificationIntent = new Intent(context,PingService.class);
		removeNotificationIntent.putExtras(bundle);
		removeNotificationIntent.setAction(ComConstants.ACTION_REMOVE_NOTIFICATION);
		context.startService(removeNotificationIntent);
	}
	
	/**
	 * Show/update current notification
	 */
	void showNotification(Context context, int notificationStyle, boolean showAds, boolean timerRunning){
		// Style 0 puts the timer name in the ticker and title. Any other style uses generic
		// strings plus the job name. This must stay in step with the texts built in
		// updateWidgetsSub.
		String text1;
		String text2;
		// Normal mode ignoring ads
		if(notificationStyle == 0){
			text1 = TimerName + " " + context.getString(R.string.notificationTicker);
			if(JobName.equals(""))
				text2 = TimerName;
			else
				text2 = TimerName + " => " + JobName;
		}else{
			// Don't show ads mode
			text1 = context.getString(R.string.notificationTicker);
			if(JobName.equals(""))
				text2 = context.getString(R.string.notificationTitleBlank);
			else
				text2 = context.getString(R.string.notificationTitle) + " " + JobName;
		}
		final String text3 = context.getString(R.string.app_name);
		
		// The Bundle passed to the PingService that does the notifiying
		Bundle bundle = new Bundle();
		bundle.putString(ComConstants.TIMER_NAME, TimerName);
		bundle.putInt(ComConstants.NOTIFICATION_ID, NotificationID);
		bundle.putString("tickerText", text1);
		bundle.putString("contentTitle", text2);
		bundle.putString("contentText", text3);
		bundle.putBoolean("ShowAds", showAds);
		bundle.putBoolean("timerRunning", timerRunning);
		
		// Create the intent
		Intent pingFiredIntent = new Intent(context,PingService.class);
		pingFiredIntent.putExtras(bundle);
		pingFiredIntent.setAction(ComConstants.ACTION_CREATE_NOTIFICATION);
		context.startService(pingFiredIntent);
		
		Log.w("NotificationID", "NotificationID: " + NotificationID);
	}
	
	
	/**
	 * Gets the current timer's string value
	 * @return the formatted elapsed time of this timer
	 */
	String getCurrentTimeString(){
		// This uses the same elapsed-time formula as GetDurationHours, but keeps milliseconds for
		// FormatTimer.
		if(isTimerRunning){
			return FormatTimer(PreviousTimeSegment + System.currentTimeMillis() - BeginningOfTimer);
		}
		return FormatTimer(PreviousTimeSegment);
	}
	
	/**
	 * This is the filter updateWidgetsSub uses. It gets a widget ID and that widget's stored timer
	 * name ("" if unbound) and returns whether to redraw it.
	 */
	public interface ifFunc{
		boolean Call(int AppWidgetID, String name);
	}
}
