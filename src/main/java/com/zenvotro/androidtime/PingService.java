/*
 * Handles intents fired by the timer notification's buttons. Each intent carries an action, a
 * timer name and a notification id. The remove action cancels the notification directly. Any other
 * action reloads the timer list and settings from shared preferences and finds the timer by name.
 * It then toggles the timer (pause/play), closes it into a history record (done), or just redraws
 * the notification (create). updateNotification packs the same extras into pending intents aimed
 * back at this service or the main activity, so each press re-enters onHandleIntent with the state
 * the notification was drawn with.
 */
package com.zenvotro.androidtime;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zenvotro.common.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class PingService extends IntentService {

	
	/**
	 * Display mode passed to getEndTimeString when the completion toast is formatted.
	 */
	private static final int displayMode = 1;
	/**
	 * Created while the service instance is constructed on the main thread, so work posted from
	 * onHandleIntent's worker thread runs there.
	 */
	private Handler handler = new Handler();
    /**
     * Parallel static lists in which builderNotifyId[k] is the notification id paired with
     * mBuilder[k]. They grow by one for each new id that updateNotification sees and live as long
     * as the process.
     */
    private static List<NotificationCompat.Builder> mBuilder = new ArrayList<>();
    private static List<Integer> builderNotifyId = new ArrayList<>();
    /**
     * Assigned only in onCreate on Android O and later, and left null on earlier versions.
     */
    NotificationManagerCompat nManager;
	
    public PingService() {
        super("com.zenvotro.androidtime");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers the low-importance channel that every notification here is posted to. Its
            // id must match the one used by the builders in updateNotification, and any exception
            // from creation is swallowed so the service still starts.
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.timer_channel_name);
            String description = getString(R.string.timer_channel_description);
            NotificationChannel nc = new NotificationChannel("timer_status_channel", name, NotificationManager.IMPORTANCE_LOW);
            nc.setDescription(description);
            nc.enableLights(true);
            nc.setLightColor(Color.BLUE);
            nc.enableVibration(true);
            nc.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			try {
				nm.createNotificationChannel(nc);
			} catch (Exception e) {
			}

			nManager = NotificationManagerCompat.from(this);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onHandleIntent(Intent intent) {
    	//Get variables

		final Bundle extras = intent.getExtras();
    	
		// A missing id falls back to 0.
		int notificationId = extras.getInt(ComConstants.NOTIFICATION_ID, 0);
    	String action = intent.getAction();
		Log.w("PingService", "action= " + action);

		// Removal needs no timer state, so it returns before any preferences are read.
		if(action.equals(ComConstants.ACTION_REMOVE_NOTIFICATION))
		{
			NotificationManagerCompat nm = NotificationManagerCompat.from( this );
			nm.cancel(notificationId);
			return;
		}
    	final String timerName = extras.getString(ComConstants.TIMER_NAME);

    	final SharedPreferences SP = getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	final String DefaultRateName = SP.getString("DefaultRateName",  getString(R.string.DefaultRateName));
    	// The whole timer list is rebuilt from preferences on every intent, so each press sees the
    	// latest saved state.
    	ArrayListWIP WIPList = new ArrayListWIP(this, SP, DefaultRateName);
	
    	//Find WIPIndex
    	int i;
    	// Linear search by name in which the first match wins. An unknown name shows a toast and
    	// handles nothing else.
    	int WIPIndex = -1;
    	boolean FoundIt = false;
    	for(i=0;i<WIPList.size();i++)
	    {
	       	if(WIPList.get(i).TimerName.equals(timerName))
	    	{
	       		FoundIt = true;
	    		WIPIndex = i;
	    		break;
	    	}
	    }
    	if(!FoundIt)
    	{
    		//Error - could not find timer
    		Toast.makeText(this, "wipIndex Error", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
    	//Start getting remaining variables
    	
    	final String tickerText = extras.getString("tickerText");
    	final String contentTitle = extras.getString("contentTitle");
    	final String contentText = extras.getString("contentText");
    	
    	final boolean ShowAds;
    	// Free builds send notification buttons to the activity instead of this service, and they
    	// default the notification style to 1 instead of 0.
    	if(CustomDialog.type == CustomDialog.Type.FREE)
    		ShowAds = true;
    	else
    		ShowAds = false;
    	
    	
    	// This is the running state from when the notification was drawn, not a value re-read from
    	// the loaded timer. The handlers below invert it.
    	final boolean timerRunning = extras.getBoolean("timerRunning");
    	final SharedPreferences.Editor SPE = SP.edit();

		// Fills a timer object from the slot at the index found above.
		final WorkInProgress WIP = new WorkInProgress(DefaultRateName, false, null).load(this, SP, WIPIndex, DefaultRateName);
		// The auto-lunch and minimum-time settings feed the HistoryEntry constructor. Len is the
		// next free history slot, and the rounding value only formats the toast.
		final long SettingsAutoLunchMinimumTime = SP.getLong("MinTimeBeforeAutoLunch",  0);
    	final long SettingsAutoLunchLength = SP.getLong("AutoLunchLength",  0);
    	final long SettingsMinimumTime = SP.getLong("MinimumTime",0);
    	final int Len = SP.getInt("HistoryListLen", 0);
    	final long roundingValue = SP.getLong("settingsRoundingValue", 0);    	
    	
    	final int NotificationStyle;
    	if(ShowAds)
    		NotificationStyle = SP.getInt("NotificationStyle", 1); 
    	else
    		NotificationStyle = SP.getInt("NotificationStyle", 0);
    	
    	final boolean NotificationIconEnabled = SP.getBoolean("NotificationIconEnabled", true); 
    	
    	//Act upon pressed button
	 	if(action.equals(ComConstants.ACTION_PAUSEPLAY))
		{
	 		// Each branch uses only the values it needs, and an action that matches none of the
	 		// three does nothing.
	 		pauseButtonSub(this, WIP, WIPIndex, timerRunning, NotificationIconEnabled, NotificationStyle, ShowAds, SPE, tickerText, contentTitle, contentText, timerName);

		}
		else if(action.equals(ComConstants.ACTION_DONE)) 
		{
			// Done passes true as the running flag whatever the extras say, so doneButtonSub stops
			// the timer and removes its notification before recording history.
			doneButtonSub(this, true, WIP, NotificationIconEnabled, WIPIndex, NotificationStyle, ShowAds, SPE, DefaultRateName, 
					SettingsAutoLunchMinimumTime, SettingsAutoLunchLength, SettingsMinimumTime, Len, roundingValue,
					tickerText, contentTitle, contentText, timerName);
		}
		else if(action.equals(ComConstants.ACTION_CREATE_NOTIFICATION)) 
	 	{

    		// Create only redraws, passing the running flag through unchanged.
    		updateNotification(timerRunning, WIPIndex, notificationId, tickerText, contentTitle, contentText, timerName, ShowAds);
	 	}
	}

    /**
     * Stops a running timer at the current time, saves it and removes its notification. Otherwise
     * it redraws the notification as running. In either case saveDoneStuff then moves the timer
     * into history and resets it.
     */
    private void doneButtonSub(final Context context, boolean timerRunning, final WorkInProgress WIP,
			boolean NotificationIconEnabled, final int WIPIndex, int NotificationStyle, boolean ShowAds, SharedPreferences.Editor SPE,
			String DefaultRateName, long SettingsAutoLunchMinimumTime, long SettingsAutoLunchLength, long SettingsMinimumTime,
			int Len, long roundingValue, String tickerText, String contentTitle, String contentText, String timerName) {
		if(timerRunning)
		{
			WIP.setRunning(context, !timerRunning, System.currentTimeMillis(), null, null, null, null, null, null, false, WIPIndex, NotificationStyle, ShowAds, false, true);
			WIP.saveNow(context, WIPIndex);
			WIP.removeNotification(context);
		}
		else
		{
			updateNotification(!timerRunning, WIPIndex, WIP.NotificationID, tickerText, contentTitle, contentText, timerName, ShowAds);
		}
		saveDoneStuff(context, WIP, WIPIndex, SPE, DefaultRateName, 
    			SettingsAutoLunchMinimumTime, SettingsAutoLunchLength, SettingsMinimumTime,
    			Len, roundingValue);
    	
	}

	
    
	/**
	 * Appends the timer to history and resets its per-job fields. Both the timer slot and the
	 * history entry are written in one commit, after which a history refresh is broadcast tagged
	 * with the timer index.
	 */
	private void saveDoneStuff(final Context context, final WorkInProgress WIP, final int WIPIndex, final SharedPreferences.Editor SPE, String DefaultRateName, 
			long SettingsAutoLunchMinimumTime, long SettingsAutoLunchLength, long SettingsMinimumTime,
			final int Len, long roundingValue) 
    {
		addHistoryItem(context, SPE, WIP, SettingsAutoLunchMinimumTime, SettingsAutoLunchLength, SettingsMinimumTime, Len, roundingValue);
		
		//Clear static connection with ArrayListWIP
		WIP.PreviousTimeSegment = 0;
		WIP.BeginningOfTimer = 0;

		//Update static variables
		WIP.StartTime = 0;
		// An empty per-timer default falls back to the global default rate name.
		if (WIP.TimerDefaultRateName.equals(""))
			WIP.RateName = DefaultRateName;
		else
			WIP.RateName = WIP.TimerDefaultRateName;
		
		WIP.EndTime = 0;
		// Mileage carries over from job to job, so a job that stopped at 1,250 makes the next job
		// start at 1,250.
		WIP.MileageStart = WIP.MileageStop;
		WIP.Note = "";
		WIP.JobName = "";
		WIP.Description = "";

		//Save statics
		WIP.save(SPE, WIPIndex);
    	// This single commit also writes the history entry and length staged by addHistoryItem.
    	// Without it, neither change would be stored.
    	SPE.commit();

    	//Redraw
    	context.sendBroadcast(new Intent(ComConstants.ACTION_UPDATE_HISTORY)
    	.setPackage(context.getPackageName())
    	  .putExtra(ComConstants.WIPIndex, WIPIndex));
	}

	/**
	 * Builds the entry from the timer with the auto-lunch and minimum-time settings applied,
	 * stages it in slot Len and raises the stored length. With 5 entries, it lands in slot 5 and
	 * the length becomes 6. Nothing is committed here.
	 */
	private void addHistoryItem(final Context context, SharedPreferences.Editor SPE, final WorkInProgress WIP, long SettingsAutoLunchMinimumTime, long SettingsAutoLunchLength, long SettingsMinimumTime, int Len, final long roundingValue) 
	{
		final HistoryEntry entry = new HistoryEntry(WIP, SettingsAutoLunchMinimumTime, SettingsAutoLunchLength, SettingsMinimumTime);
		
		//Save item to history
		entry.save(SPE, Len);
		Len++;
		SPE.putInt("HistoryListLen", Len);
		
		// onHandleIntent runs on a worker thread, so the toast is posted to the handler's thread
		// to be shown.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(context, getString(R.string.historyJobCompletionTime) + " " + entry.getEndTimeString(context, roundingValue, displayMode), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Inverts the running state at the current time and commits the timer slot. It then redraws
	 * the notification with the new state and broadcasts a timer refresh by name.
	 */
	private void pauseButtonSub(Context context, WorkInProgress WIP, int WIPIndex, boolean timerRunning, boolean NotificationIconEnabled, int NotificationStyle, boolean ShowAds, SharedPreferences.Editor SPE, String tickerText, String contentTitle, String contentText, String timerName)
    {
    	WIP.setRunning(context, !timerRunning, System.currentTimeMillis(), null, null, null, null, null, null, false, WIPIndex, NotificationStyle, ShowAds, false, false);
		WIP.save(SPE, WIPIndex);
    	SPE.commit();

		// The inverted flag is baked into the new pending intents, so the next press on this
		// notification inverts it back.
		updateNotification(!timerRunning, WIPIndex, WIP.NotificationID, tickerText, contentTitle, contentText, timerName, ShowAds);

    	//Post redraw
    	context.sendBroadcast(new Intent(ComConstants.ACTION_UPDATE_TIMER)
    		.setPackage(context.getPackageName()).putExtra(ComConstants.TIMER_NAME, WIP.TimerName));
    }
	
	
	/**
	 * Builds the custom notification and posts it under notificationId. Every button intent
	 * carries the same bundle, so a later press delivers the timer name, index, texts and running
	 * flag shown here.
	 */
	void updateNotification(boolean timerRunning, int WIPIndex, int notificationId, String tickerText, String contentTitle,
			String contentText, String timerName, boolean ShowAds) {
		Bundle bundle = new Bundle();
		bundle.putString(ComConstants.TIMER_NAME, timerName);
		bundle.putInt(ComConstants.NOTIFICATION_ID, notificationId);
		bundle.putInt(ComConstants.WIPIndex, WIPIndex);
		bundle.putString("tickerText", tickerText);
		bundle.putString("contentTitle", contentTitle);
		bundle.putString("contentText", contentText);
		bundle.putBoolean("timerRunning", timerRunning);

		Intent pausePlayIntent = new Intent(this, PingService.class);
		pausePlayIntent.putExtras(bundle);
		pausePlayIntent.setAction(ComConstants.ACTION_PAUSEPLAY);
		// All three pending intents use notificationId as their request code with
		// FLAG_UPDATE_CURRENT, so a redraw replaces their extras instead of adding new intents.
		// The two service intents differ by action, so they do not overwrite each other.
		PendingIntent pausePlayPendingIntent =
				PendingIntent.getService(this, notificationId, pausePlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		// Opens the main activity on this timer and reuses an instance already on top instead of
		// stacking another.
		Intent resumeIntent = new Intent(this, AndroidTimeCard.class);
		resumeIntent.putExtras(bundle)
				.setAction(ComConstants.ACTION_SWITCH_TIMER)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resumePendingIntent =
				PendingIntent.getActivity(this, notificationId, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent doneIntent = new Intent(this, PingService.class);
		doneIntent.putExtras(bundle);
		doneIntent.setAction(ComConstants.ACTION_DONE);
		PendingIntent donePendingIntent =
				PendingIntent.getService(this, notificationId, doneIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
		remoteViews.setTextViewText(R.id.title, contentTitle);
		remoteViews.setTextViewText(R.id.text, contentText);

		// The image shows only above API 15 and is hidden on older versions.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			remoteViews.setImageViewResource(R.id.image, R.drawable.notification);
		} else {
			remoteViews.setViewVisibility(R.id.image, View.GONE);
		}

		// Before API 21 the title text is forced to white.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			remoteViews.setTextColor(R.id.title, Color.parseColor("#FFFFFF"));
		}

		// Free builds clear the button box and point both button ids at the activity. Otherwise
		// the buttons call this service and the pause icon follows the running state.
		if (ShowAds) {
			remoteViews.removeAllViews(R.id.buttonBox);
			remoteViews.setOnClickPendingIntent(R.id.imageNPause, resumePendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.imageNDone, resumePendingIntent);
		} else {
			remoteViews.setOnClickPendingIntent(R.id.imageNPause, pausePlayPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.imageNDone, donePendingIntent);

			remoteViews.setImageViewResource(R.id.imageNPause, timerRunning ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
			remoteViews.setImageViewResource(R.id.imageNDone, R.drawable.ic_cab_done_holo_dark);
		}


		int notifyID;

		// Records a builder slot the first time a notification id is seen. notifyID is that slot's
		// index, so ids 7 then 3 get slots 0 and 1.
		if (!builderNotifyId.contains(notificationId)) {
			builderNotifyId.add(notificationId);
			mBuilder.add(new NotificationCompat.Builder(this, "timer_status_channel"));

			notifyID = builderNotifyId.size() - 1;
		} else notifyID = builderNotifyId.indexOf(notificationId);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification);

		// The notification is ongoing only while the timer runs, so a paused timer's notification
		// can be swiped away.
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "timer_status_channel")
						.setContentIntent(resumePendingIntent)
						.setOngoing(timerRunning)
						.setSmallIcon(R.drawable.notificon)
						.setLargeIcon(bitmap)
						.setContent(remoteViews);


		//Now build notification with channel & Send it
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting under the same id replaces this timer's earlier notification instead of adding
		// another.
		nm.notify(notificationId, notificationBuilder.build());
	}

}
