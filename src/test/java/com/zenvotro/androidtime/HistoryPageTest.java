/*
 * Exercises the History page's list and its edit screen under Robolectric. Each test writes
 * entries through withHistory, as job names, start times and durations in minutes, then lists,
 * opens, edits, deletes or rebuilds them by clicking the real views and dialogs. It restarts the
 * activity to check what was saved, not just what is shown.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvotro.common.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest
{
	private static final long NINE = at(2026, 3, 2, 9, 0);

	private static long at(int year, int month, int day, int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar months start at 0, so month - 1 lets callers write 3 for March; clear drops the
		// current time's seconds and milliseconds.
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	private static ListView history(ActivityController<AndroidTimeCard> app)
	{
		page(4);
		return (ListView) pageView(app.get(), FragmentSectionHistory.class).findViewById(R.id.pageList);
	}

	private static View openEntry(ActivityController<AndroidTimeCard> app, int position)
	{
		// Clicking a row opens its edit screen in editHistoryContainer; that fragment's view is
		// returned for reading and setting fields.
		history(app).performItemClick(null, position, position);
		idle();
		return app.get().getSupportFragmentManager().findFragmentById(R.id.editHistoryContainer).getView();
	}

	/**
	 * Opens the dialog behind a duration label, sets its hour and minute pickers and confirms with
	 * OK.
	 */
	private static void hours(View label, int hours, int minutes)
	{
		label.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setCurrent(hours);
		((NumberPicker) dialog.findViewById(R.id.minPicker)).setCurrent(minutes);
		dialog.findViewById(R.id.dialogOkButton).performClick();
		idle();
	}

	@Test
	public void recordedEntriesAreListed()
	{
		ActivityController<AndroidTimeCard> app = start();
		AndroidTimeCard.txtJobName.setText("Roof");
		AndroidTimeCard.btnStart.performClick();
		app.get().findViewById(R.id.btnDone).performClick();
		// The list holds only the two entries written here; 90 and 30 minutes read 1:30:00 and
		// 0:30:00 after the date and "timer - job".
		app = withHistory(app, new String[] {"Roof", "Fence"}, new long[] {NINE, NINE + 3600000}, new long[] {90, 30});
		ListView list = history(app);
		assertEquals(2, list.getCount());
		assertEquals("03/02/2026  Default - Roof  1:30:00", list.getItemAtPosition(0));
		assertEquals("03/02/2026  Default - Fence  0:30:00", list.getItemAtPosition(1));
	}

	@Test
	public void anEditedEntryIsSavedAndACancelledOneIsNot()
	{
		ActivityController<AndroidTimeCard> app = withHistory(start(), new String[] {"Roof", "Fence"},
				new long[] {NINE, NINE + 3600000}, new long[] {60, 30});
		View page = openEntry(app, 0);
		((EditText) page.findViewById(R.id.edithistorytxtJobName)).setText("Gutter");
		page.findViewById(R.id.edithistorylblStartDateDate).performClick();
		idle();
		DialogDate.dPd.getDatePicker().updateDate(2026, Calendar.MARCH, 3);
		DialogDate.dPd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		page.findViewById(R.id.edithistorylblDateDate).performClick();
		idle();
		DialogDate.dPd.getDatePicker().updateDate(2026, Calendar.MARCH, 3);
		DialogDate.dPd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		page.findViewById(R.id.edithistorylblStartTime).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("03/03/2026", ((TextView) page.findViewById(R.id.edithistorylblStartDateDate)).getText().toString());
		assertEquals("0:00:00", ((TextView) page.findViewById(R.id.edithistorylblTimer)).getText().toString());
		// After the 2:00 duration, choose(1) keeps the start at 10:00 and moves the end to 12:00,
		// as the saved times show; choose(0) below moves the start instead.
		hours(page.findViewById(R.id.edithistorylblTimer), 2, 0);
		choose(1);
		assertEquals("2:00:00", ((TextView) page.findViewById(R.id.edithistorylblTimer)).getText().toString());
		page.findViewById(R.id.edithistorybtnFinishSettings).performClick();
		idle();
		assertNull(app.get().getSupportFragmentManager().findFragmentById(R.id.editHistoryContainer));

		page = openEntry(app, 1);
		((EditText) page.findViewById(R.id.edithistorytxtJobName)).setText("Gate");
		// The second entry is changed and then cancelled, so after the restart it must still read
		// Fence.
		page.findViewById(R.id.edithistorybtnCancelSettings).performClick();
		idle();

		app = restart(app);
		HistoryEntry edited = AndroidTimeCard.HistoryList.get(0);
		assertEquals("Gutter", edited.JobName);
		assertEquals(2 * 3600000L, edited.Duration);
		assertEquals(at(2026, 3, 3, 10, 0), edited.StartTime);
		assertEquals(at(2026, 3, 3, 12, 0), edited.EndTime);
		assertEquals("Fence", AndroidTimeCard.HistoryList.get(1).JobName);
	}

	@Test
	public void aLongPressDeletesAnEntry()
	{
		ActivityController<AndroidTimeCard> app = withHistory(start(), new String[] {"Roof", "Fence"},
				new long[] {NINE, NINE + 3600000}, new long[] {60, 30});
		ListView list = history(app);
		// The long-click listener is called directly for position 0; the restart shows the
		// deletion was saved and Fence moved up.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		app = restart(app);
		assertEquals(1, history(app).getCount());
		assertEquals("Fence", AndroidTimeCard.HistoryList.get(0).JobName);
	}

	@Test
	public void rebuildDropsADuplicateAndKeepsTheRestInOrder()
	{
		// Entries 0 and 2 share job, start and duration, so rebuild removes one of them and keeps
		// the rest in order.
		ActivityController<AndroidTimeCard> app = withHistory(start(), new String[] {"Roof", "Fence", "Roof", "Gate"},
				new long[] {NINE, NINE + 3600000, NINE, NINE + 7200000}, new long[] {60, 30, 60, 30});
		history(app);
		pageView(app.get(), FragmentSectionHistory.class).findViewById(R.id.btnListRebuild).performClick();
		idle();
		assertEquals("Duplicate entries removed: 1", ShadowToast.getTextOfLatestToast());
		app = restart(app);
		// The rebuilt list is saved too: HistoryListLen drops from 4 to 3.
		assertEquals(3, prefs().getInt("HistoryListLen", 0));
		String[] jobs = {"Roof", "Fence", "Gate"};
		for (int i = 0; i < jobs.length; i++)
		{
			assertEquals(jobs[i], AndroidTimeCard.HistoryList.get(i).JobName);
		}
	}

	@Test
	public void durationAndPauseEditsKeepTheOtherTimesInStep()
	{
		// 9:00 to 17:00 with 7 hours worked: a pause of 1 hour.
		ActivityController<AndroidTimeCard> app = withHistory(start(), new String[] {"Roof"}, new long[] {NINE}, new long[] {420});
		HistoryEntry entry = AndroidTimeCard.HistoryList.get(0);
		entry.EndTime = NINE + 8 * 3600000L;
		// The 17:00 end must be saved before the edit screen opens, which shows the 1 hour pause
		// derived from it.
		entry.saveNow(app.get(), 0);
		View page = openEntry(app, 0);
		TextView pause = (TextView) page.findViewById(R.id.edithistorylblPauseDuration);
		assertEquals("1:00:00", pause.getText().toString());

		// Shortening the pause keeps start and end, so worked time grows to 8:00 - 0:30 = 7:30:00.
		hours(pause, 0, 30);
		assertEquals("7:30:00", ((TextView) page.findViewById(R.id.edithistorylblTimer)).getText().toString());

		// A 6 hour duration moving the start keeps the end and the 30 minute pause.
		hours(page.findViewById(R.id.edithistorylblTimer), 6, 0);
		choose(0);
		assertEquals("0:30:00", pause.getText().toString());
		page.findViewById(R.id.edithistorybtnFinishSettings).performClick();
		idle();
		entry = AndroidTimeCard.HistoryList.get(0);
		// New start is end minus duration minus pause: 17:00 - 6:00 - 0:30 = 10:30, i.e. NINE plus
		// 90 minutes.
		assertEquals(NINE + 90 * 60000L, entry.StartTime);
		assertEquals(NINE + 8 * 3600000L, entry.EndTime);
	}
}
