/*
 * Drives the Timer page (pager page 0): start, pause, Done, the job fields, the rate spinner and
 * the mileage dialog. Elapsed time is faked with work(), which moves the running timer's start
 * fields back and then lets a one-second tick run. Results are read from the first timer's WIP
 * keys (suffix 0), from the static HistoryList, and from the page's views after a restart.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.zenvotro.common.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerPageTest
{
	@Test
	public void startAndPauseShowTheTimeAndSaveTheRunningState()
	{
		start();
		// Start is expected to switch the button to Pause and to save the running flag right away.
		AndroidTimeCard.btnStart.performClick();
		assertEquals("Pause", AndroidTimeCard.btnStart.getText().toString());
		assertTrue(prefs().getBoolean("WIPisTimerRunning0", false));
		assertFalse(AndroidTimeCard.lblStartTime.getText().toString().isEmpty());

		// 65 seconds is shown as minutes and seconds, "1:05".
		work(Duration.ofSeconds(65));
		assertEquals("1:05", AndroidTimeCard.lblTimer.getText().toString());

		AndroidTimeCard.btnStart.performClick();
		assertEquals("Start", AndroidTimeCard.btnStart.getText().toString());
		assertFalse(prefs().getBoolean("WIPisTimerRunning0", true));
		// Pause stores the elapsed segment in milliseconds: 65000 / 1000 = 65.
		assertEquals(65, prefs().getLong("WIPPreviousTimeSegment0", 0) / 1000);
	}

	@Test
	public void doneRecordsTheSummedTimeWithTheFieldsAndResetsTheTimer()
	{
		ActivityController<AndroidTimeCard> app = start();
		addRate(app.get(), "Site", 40, 0);
		page(0);
		AndroidTimeCard.txtJobName.setText("Roof");
		AndroidTimeCard.txtJobDescription.setText("Tiles");
		AndroidTimeCard.txtNote.setText("North side");
		AndroidTimeCard.spinRate.setSelection(1);
		// Readings of 100 at start and 112 plus 5 tenths at stop give a distance of 12.5.
		AndroidTimeCard.btnMileage.performClick();
		Dialog mileage = ShadowDialog.getLatestDialog();
		((NumberPicker) mileage.findViewById(R.id.hourPickerStart)).setCurrent(100);
		((NumberPicker) mileage.findViewById(R.id.hourPickerStop)).setCurrent(112);
		((NumberPicker) mileage.findViewById(R.id.minPickerStop)).setCurrent(5);
		mileage.findViewById(R.id.dialogOkButton).performClick();
		idle();
		assertEquals("12.5", AndroidTimeCard.btnMileage.getText().toString());

		AndroidTimeCard.btnStart.performClick();
		// One hour, a pause, a resume and 30 minutes more are expected to sum to 90 minutes in the
		// entry.
		work(Duration.ofHours(1));
		AndroidTimeCard.btnStart.performClick();
		AndroidTimeCard.btnStart.performClick();
		work(Duration.ofMinutes(30));
		app.get().findViewById(R.id.btnDone).performClick();
		idle();

		app = restart(app);
		assertEquals(1, AndroidTimeCard.HistoryList.size());
		HistoryEntry entry = AndroidTimeCard.HistoryList.get(0);
		assertEquals(90 * 60, entry.Duration / 1000);
		assertEquals("Roof", entry.JobName);
		assertEquals("Tiles", entry.Description);
		assertEquals("North side", entry.Note);
		assertEquals("Site", entry.RateName);
		assertEquals(12.5, entry.getMileage(), 0.001);

		WorkInProgress timer = AndroidTimeCard.currentTimer();
		assertEquals(0, timer.PreviousTimeSegment);
		assertEquals(0, timer.StartTime);
		assertEquals("", timer.JobName);
		assertEquals("Default", timer.RateName);
		// The next job's starting mileage carries on from this entry's stop reading.
		assertEquals(entry.MileageStop, timer.MileageStart);
		assertEquals("0:00", AndroidTimeCard.lblTimer.getText().toString());
	}

	@Test
	public void fieldsAndRateAreKeptAcrossARestart()
	{
		ActivityController<AndroidTimeCard> app = start();
		addRate(app.get(), "Site", 40, 0);
		page(0);
		AndroidTimeCard.txtJobName.setText("Roof");
		AndroidTimeCard.txtNote.setText("Ladder");
		AndroidTimeCard.spinRate.setSelection(1);
		idle();

		restart(app);
		assertEquals("Roof", AndroidTimeCard.txtJobName.getText().toString());
		assertEquals("Ladder", AndroidTimeCard.txtNote.getText().toString());
		assertEquals("Site", AndroidTimeCard.spinRate.getSelectedItem());
	}

	@Test
	public void addingATimerIsRefusedInTheFreeBuild()
	{
		start();
		// Tapping the timer name opens a list whose first item, adding a timer, is refused in the
		// free build, so one timer remains.
		AndroidTimeCard.txtTimerName.performClick();
		idle();
		choose(0);
		assertEquals("Only available in the paid version", ShadowToast.getTextOfLatestToast());
		assertEquals(1, AndroidTimeCard.WIP.size());
	}

	@Test
	public void doneAppliesTheMinimumTimeAndTheAutoLunch()
	{
		ActivityController<AndroidTimeCard> app = start();
		// Minimum time of 60 minutes, and an auto lunch of 30 minutes once 5 hours are worked.
		prefs().edit().putLong("MinimumTime", 60 * 60 * 1000L).putLong("MinTimeBeforeAutoLunch", 5 * 60 * 60 * 1000L)
				.putLong("AutoLunchLength", 30 * 60 * 1000L).commit();
		// Worked and recorded minutes: 10 is raised to 60, 240 stays below the 300 limit, and 360
		// loses the 30-minute lunch, giving 330.
		long[][] workedAndRecorded = {{10, 60}, {4 * 60, 4 * 60}, {6 * 60, 5 * 60 + 30}};
		for (long[] minutes : workedAndRecorded)
		{
			AndroidTimeCard.btnStart.performClick();
			work(Duration.ofMinutes(minutes[0]));
			app.get().findViewById(R.id.btnDone).performClick();
			idle();
		}
		for (int i = 0; i < workedAndRecorded.length; i++)
		{
			// Entries are expected in the order Done was pressed.
			assertEquals(workedAndRecorded[i][1] * 60, AndroidTimeCard.HistoryList.get(i).Duration / 1000);
		}
	}
}
