/*
 * Gathers the shared preference, intent action, extra key and id values used across the app. Most
 * action names are built from packageName, so broadcasts carry the app's own prefix.
 */
package com.zenvotro.androidtime;

import com.zenvotro.common.CustomDialog;

public class ComConstants
{
	/**
	 * Also passed to Intent.setPackage when DialogDate broadcasts, limiting delivery to this
	 * package.
	 */
	public static final String  packageName      			     = "com.zenvotro.androidtimecardfree";
	/**
	 * Name of the preferences file holding timer state such as WIPLen and DefaultRateName.
	 */
	public static final String  SHARED_PREF_NAME 			= "FormStateInfo";
	public static final int 	TIME_WORKED_ID					= 14;
	
	public static final String ACTION_PAUSEPLAY					= packageName + ".ACTION_PAUSEPLAY";
	public static final String ACTION_DONE						= packageName + ".ACTION_DONE";
	public static final String ACTION_GET_DATESTARTEXPORT_LISTENER = packageName + ".ACTION_GET_DATESTARTEXPORT_LISTENER";
	public static final String ACTION_GET_DATEENDEXPORT_LISTENER   = packageName + ".ACTION_GET_DATEENDEXPORT_LISTENER";
	public static final String ACTION_EDITHISTORYPAGE_GET_DATESTARTEXPORT_LISTENER = packageName + ".EditHistoryPage.ACTION_GET_DATESTARTEXPORT_LISTENER";
	public static final String ACTION_EDITHISTORYPAGE_GET_DATEENDEXPORT_LISTENER   = packageName + ".EditHistoryPage.ACTION_GET_DATEENDEXPORT_LISTENER";
	public static final String ACTION_EDITHISTORYPAGE_EXIT_DIALOG_LISTENER = packageName + ".EditHistoryPage.ACTION_EXIT_DIALOG_LISTENER";
	public static final String ACTION_SETTINGSPAGE_GET_DATESTARTEXPORT_LISTENER = packageName + ".SettingsPage.ACTION_GET_DATESTARTEXPORT_LISTENER";
	public static final String ACTION_GET_EDITHISTORY_LISTENER = packageName + ".ACTION_GET_EDITHISTORY_LISTENER";
	/**
	 * The string ends in ACTION_UPDATE_FORM, not the constant's name; senders and receivers match
	 * on the string.
	 */
	public static final String ACTION_UPDATE_TIMER              = packageName + ".ACTION_UPDATE_FORM";
	/**
	 * Carries no package prefix, unlike the other actions.
	 */
	public static final String ACTION_LAUNCH 					= ".ACTION_LAUNCH";
	public static final String ACTION_CREATE_NOTIFICATION		= packageName + ".ACTION_CREATE_NOTIFICATION";
	public static final String ACTION_REMOVE_NOTIFICATION		= packageName + ".ACTION_REMOVE_NOTIFICATION";
	public static final String ACTION_SWITCH_TIMER              = packageName + ".ACTION_SWITCH_TIMER";
	public static final String ACTION_LOAD_TIMERS               = packageName + ".ACTION_LOAD_TIMERS";
	public static final String ACTION_UPDATE_HISTORY			= packageName + ".ACTION_UPDATE_HISTORY";
	
	/**
	 * Same value as the platform's app widget configure action.
	 */
	public static final String WIDGET_CONFIGURE                 = "android.appwidget.action.APPWIDGET_CONFIGURE";
	public static final String TIMER_NAME                       = "TIMER_NAME";
	public static final String NOTIFICATION_ID                  = "NOTIFICATION_ID";
	/**
	 * Extra keys; their values are just the key names as text.
	 */
	public static final String WIPIndex                         = "WIPIndex";
	public static final int 	WORK_NOTIFICATION_ID  			= 100;
	
	public static final int 	DISPLAY_NORMAL  			= 1;
	public static final int 	DISPLAY_FORCE_NOROUNDING  	= 2;
	
	public static final String widgetId                         = "widgetId";
	public static final String timerName 						= "timerName";
	/**
	 * Evaluated once when the class loads; true only when CustomDialog.type is FREE, and then
	 * ArrayListWIP loads a single timer.
	 */
	public static final boolean showAds                         = (CustomDialog.type == CustomDialog.Type.FREE);
	
	
}
