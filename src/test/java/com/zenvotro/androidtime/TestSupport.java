package com.zenvotro.androidtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvotro.common.NumberPicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * What the tests do as a user would: start the app, answer its dialogs, let time pass.
 */
class TestSupport
{
	static ActivityController<AndroidTimeCard> start()
	{
		ActivityController<AndroidTimeCard> app = Robolectric.buildActivity(AndroidTimeCard.class).setup();
		idle();
		return app;
	}

	static ActivityController<AndroidTimeCard> restart(ActivityController<AndroidTimeCard> app)
	{
		app.pause().stop().destroy();
		return start();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pass(Duration time)
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** As if the running timer had been started the given time earlier; a tick of its clock follows. */
	static void work(Duration time)
	{
		AndroidTimeCard.currentTimer().BeginningOfTimer -= time.toMillis();
		AndroidTimeCard.currentTimer().StartTime -= time.toMillis();
		pass(Duration.ofSeconds(1));
	}

	/** Stores history entries that start at the given times and last the given minutes, then restarts. */
	static ActivityController<AndroidTimeCard> withHistory(ActivityController<AndroidTimeCard> app, String[] jobs, long[] starts, long[] minutes)
	{
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < jobs.length; i++)
		{
			HistoryEntry entry = new HistoryEntry(starts[i], minutes[i] * 60000, "Default", "", "Default");
			entry.JobName = jobs[i];
			entry.save(editor, i);
		}
		editor.putInt("HistoryListLen", jobs.length).commit();
		return restart(app);
	}

	static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("FormStateInfo", Context.MODE_PRIVATE);
	}

	static void page(int index)
	{
		AndroidTimeCard.pager.setCurrentItem(index, false);
		idle();
	}

	/** The view of the page fragment of the given class. */
	static View pageView(AndroidTimeCard app, Class<?> page)
	{
		for (Fragment fragment : app.getSupportFragmentManager().getFragments())
		{
			if (page.isInstance(fragment))
			{
				return fragment.getView();
			}
		}
		throw new AssertionError(page.getSimpleName() + " is not shown");
	}

	/** Adds a rate on the Rates page: its name, then whole and hundredths. */
	static void addRate(AndroidTimeCard app, String name, int whole, int hundredths)
	{
		page(3);
		pageView(app, FragmentSectionRates.class).findViewById(R.id.btnListAdd).performClick();
		answer(name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setCurrent(whole);
		((NumberPicker) dialog.findViewById(R.id.minPicker)).setCurrent(hundredths);
		dialog.findViewById(R.id.dialogOkButton).performClick();
		idle();
	}

	/** Types into the open CustomDialog and presses OK. */
	static void answer(String text)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.DialogText)).setText(text);
		dialog.findViewById(R.id.dialogOkButton).performClick();
		idle();
	}

	/** Picks an item of the open list dialog. */
	static void choose(int which)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
				: ((android.app.AlertDialog) dialog).getListView();
		list.performItemClick(null, which, which);
		idle();
	}
}
