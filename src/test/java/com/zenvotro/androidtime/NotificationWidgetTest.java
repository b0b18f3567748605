/*
 * Checks the running timer's notification and the start/stop home-screen widget. Robolectric
 * records the services the app starts instead of running them, so runServices replays each
 * recorded intent through PingService, and tests call it after every action that should redraw the
 * notification or widget. The notification is looked up by the current timer's NotificationID.
 * Widgets are created on the ShadowAppWidgetManager held in a field, bound through
 * StartStopWidgetConfigure, and read back as views from the shadow. A widget's binding is kept in
 * preferences under "widgetId" plus its id.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationWidgetTest
{
	/**
	 * The application context is the one the widget shadow below is built from, and the one whose
	 * started services and notifications are read.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	/** Runs the services the app asked for, as Android would. */
	private void runServices()
	{
		Intent intent;
		// The loop runs until the queue is empty, so services started while a previous intent was
		// handled are replayed as well.
		while ((intent = shadowOf(context).getNextStartedService()) != null)
		{
			Robolectric.buildIntentService(PingService.class, intent).create().handleIntent();
			// Lets main-thread work posted by the service run before the next intent is taken.
			idle();
		}
	}

	private Notification notification()
	{
		// Gives null when no notification has that ID, which the first test expects once
		// notifications are turned off.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AndroidTimeCard.currentTimer().NotificationID);
	}

	private int configuredWidget()
	{
		// Configuring a new widget as a launcher would; choose(1) picks the second list item,
		// expected to bind the widget to the Default timer and answer RESULT_OK.
		int id = widgets.createWidget(StartStopWidget.class, R.layout.widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		StartStopWidgetConfigure activity = Robolectric.buildActivity(StartStopWidgetConfigure.class, configure).setup().get();
		choose(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return id;
	}

	@Test
	public void aStartedTimerShowsItsNotificationUntilNotificationsAreTurnedOff()
	{
		ActivityController<AndroidTimeCard> app = start();
		AndroidTimeCard.txtJobName.setText("Roof");
		AndroidTimeCard.btnStart.performClick();
		runServices();
		// contentView holds RemoteViews, so apply inflates them into a real view whose text can be
		// read; the button box is expected to be empty here.
		View shown = notification().contentView.apply(context, null);
		assertEquals("Working on Roof", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((android.view.ViewGroup) shown.findViewById(R.id.buttonBox)).getChildCount());
		// Tapping the notification is expected to send ACTION_SWITCH_TIMER carrying the timer's
		// name.
		Intent open = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(ComConstants.ACTION_SWITCH_TIMER, open.getAction());
		assertEquals("Default", open.getStringExtra(ComConstants.TIMER_NAME));

		// Page 5 is Settings; unchecking the notification icon box is expected to cancel the
		// notification once the services have run.
		page(5);
		((CheckBox) pageView(app.get(), FragmentSectionSettings.class).findViewById(R.id.settingschkNotificationIconEnabled)).setChecked(false);
		runServices();
		assertNull(notification());
	}

	@Test
	public void stoppingWithoutAggressiveNotificationsRedrawsTheNotificationAsStopped()
	{
		start();
		AndroidTimeCard.btnStart.performClick();
		runServices();
		// A running timer's notification carries FLAG_ONGOING_EVENT.
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Stops the timer through setRunning instead of the button; after the redraw the flag is
		// expected to be gone.
		AndroidTimeCard.currentTimer().setRunning(context, false, -1, null, null, null, null, null, null, true,
				AndroidTimeCard.TmrToDisp, 0, ComConstants.showAds, true, false);
		runServices();
		assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void theWidgetsPauseAndDoneRunThroughPingServiceIntoTheOpenApp()
	{
		ActivityController<AndroidTimeCard> app = start();
		int widget = configuredWidget();
		AndroidTimeCard.btnStart.performClick();
		// The timer is moved 45 minutes back and then saved to preferences, since the widget's
		// actions are checked against stored state.
		work(Duration.ofMinutes(45));
		AndroidTimeCard.saveTimers();
		runServices();

		// Pressing the widget's start/stop while running is expected to pause both the stored
		// timer and the open activity's button.
		widgets.getViewFor(widget).findViewById(R.id.widget_buttonStartStop).performClick();
		runServices();
		assertFalse(prefs().getBoolean("WIPisTimerRunning0", true));
		assertEquals("Start", AndroidTimeCard.btnStart.getText().toString());

		// Done is expected to record one 45-minute history entry (Duration is in milliseconds,
		// 2,700,000 / 60000 = 45) and clear the timer's previous segment.
		widgets.getViewFor(widget).findViewById(R.id.widget_buttonDone).performClick();
		runServices();
		assertEquals(1, prefs().getInt("HistoryListLen", 0));
		assertEquals(1, AndroidTimeCard.historyAdapter.getCount());
		assertEquals(45, AndroidTimeCard.HistoryList.get(0).Duration / 60000);
		assertEquals(0, AndroidTimeCard.currentTimer().PreviousTimeSegment);
	}

	@Test
	public void configureBindsAWidgetThatUpdateDrawsAndStaleOnesAreBlanked()
	{
		start();
		int bound = configuredWidget();
		assertEquals("Default", prefs().getString("widgetId" + bound, ""));
		int stale = widgets.createWidget(StartStopWidget.class, R.layout.widget);
		// The second widget is bound to a timer name that does not exist; onUpdate is expected to
		// draw the bound widget's name and blank the stale one.
		prefs().edit().putString("widgetId" + stale, "Gone").commit();

		new StartStopWidget().onUpdate(context, AppWidgetManager.getInstance(context), new int[] {bound, stale});
		assertEquals("Default", ((TextView) widgets.getViewFor(bound).findViewById(R.id.timerName)).getText().toString());
		assertEquals("", ((TextView) widgets.getViewFor(stale).findViewById(R.id.timerName)).getText().toString());

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stale);
		StartStopWidgetConfigure activity = Robolectric.buildActivity(StartStopWidgetConfigure.class, configure).setup().get();
		// The first item of the configure list is expected to be refused in the free build with a
		// toast and RESULT_CANCELED.
		choose(0);
		assertEquals("Only available in the paid version", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void deletingAWidgetDropsItsBinding()
	{
		start();
		int id = configuredWidget();
		// The deleted broadcast carries the widget's id; its binding key is expected to be
		// removed.
		new StartStopWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertTrue(!prefs().contains("widgetId" + id));
	}
}
