/*
 * Drives the history export both through the History page's dialogs and straight through
 * AndroidTimeCard.exportHistory, then reads the written file back. Each test first writes history
 * rows, a Site rate of $40 an hour and the export column choice into the shared preferences, then
 * restarts the activity. Some tests change one more preference before exporting. The tests cover
 * the date range, the Exported flag, CSV and HTML output, consolidation, overtime pay and the send
 * intent.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
	private static final long HOUR = 3600000L;

	private static long day(int day, int hour)
	{
		Calendar c = Calendar.getInstance();
		// Clearing first drops the seconds and milliseconds that getInstance takes from the
		// current time, so equal arguments always give equal millis.
		c.clear();
		c.set(2026, Calendar.MARCH, day, hour, 0);
		return c.getTimeInMillis();
	}

	/** History of timer/job/description/day/start hour/minutes rows, at the Site rate of $40, then a restart. */
	private static ActivityController<AndroidTimeCard> withEntries(ActivityController<AndroidTimeCard> app, Object[][] rows, int... flm)
	{
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < rows.length; i++)
		{
			// Minutes become milliseconds; each entry is saved under index i, matching the
			// HistoryListLen written below.
			HistoryEntry entry = new HistoryEntry(day((Integer) rows[i][3], (Integer) rows[i][4]), (Integer) rows[i][5] * 60000L,
					"Default", "Site", (String) rows[i][0]);
			entry.JobName = (String) rows[i][1];
			entry.Description = (String) rows[i][2];
			entry.save(editor, i);
		}
		editor.putInt("HistoryListLen", rows.length).putInt("ListOfRatesLen", 2).putString("ListOfRatesName1", "Site")
				.putFloat("ListOfRatesRate1", 40f).putLong("WorkSegmentBeginning", day(1, 0));
		// All twelve FLM keys are written, the passed numbers first and -1 for the rest; the
		// asserted headers show each number picks a column by its index in the first test's full
		// header, e.g. 1, 2, 8, 10 give Job name, Description, Duration, Pay.
		for (int i = 0; i < 12; i++)
		{
			editor.putInt("FLM" + i, i < flm.length ? flm[i] : -1);
		}
		editor.commit();
		return restart(app);
	}

	private static List<String> lines(File file) throws Exception
	{
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * The export button asks for two dates in turn, range start then end; this sets the open date
	 * dialog to a March 2026 day and confirms it.
	 */
	private static void pickDate(int dayOfMonth)
	{
		DialogDate.dPd.getDatePicker().updateDate(2026, Calendar.MARCH, dayOfMonth);
		DialogDate.dPd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void theHistoryPageExportsTheEntriesOfTheRangeToAFile() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {
				{"Default", "Roof", "Tiles", 2, 9, 90}, {"Default", "Fence", "", 3, 9, 30}, {"Default", "Roof", "", 3, 13, 60},
				{"Default", "Gate", "", 5, 9, 60}}, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		page(4);
		pageView(app.get(), FragmentSectionHistory.class).findViewById(R.id.btnListExport).performClick();
		idle();
		pickDate(2);
		pickDate(4);

		// The file's path is known only from the toast. The range 2 to 4 March keeps the rows of
		// the 2nd and 3rd and drops Gate on the 5th, so a header and three lines.
		String path = ShadowToast.getTextOfLatestToast().replace("Exported to ", "");
		List<String> lines = lines(new File(path));
		assertEquals("Timer,Job name,Description,Note,Start date,Start time,End date,End time,Duration,Rate name,Pay,Mileage",
				lines.get(0));
		assertEquals(4, lines.size());
		String[] roof = lines.get(1).split(",");
		assertEquals(Arrays.asList("Default", "Roof", "Tiles", "", "03/02/2026"), Arrays.asList(roof).subList(0, 5));
		// Roof ran 90 minutes at $40 an hour: 1.5 × 40 = $60.00; the next rows give 0.5 × 40 =
		// $20.00 and 1 × 40 = $40.00.
		assertEquals(Arrays.asList("1:30:00", "Site", "$60.00", "0.0"), Arrays.asList(roof).subList(8, 12));
		assertTrue(lines.get(2).contains(",Fence,") && lines.get(2).contains(",0:30:00,Site,$20.00,"));
		assertTrue(lines.get(3).contains(",Roof,") && lines.get(3).contains(",1:00:00,Site,$40.00,"));
		assertTrue(AndroidTimeCard.HistoryList.get(0).Exported);
		assertEquals(false, AndroidTimeCard.HistoryList.get(3).Exported);
	}

	@Test
	public void htmlChosenOnTheSettingsPageIsUsedByTheHistoryPageBesideIt() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {{"Default", "Roof", "", 2, 9, 60}}, 1);
		page(5);
		// The format is chosen on the Settings page but must reach the export started from the
		// History page; only the file name's ending shows it.
		pageView(app.get(), FragmentSectionSettings.class).findViewById(R.id.radio_ExportHTML).performClick();
		page(4);
		pageView(app.get(), FragmentSectionHistory.class).findViewById(R.id.btnListExport).performClick();
		idle();
		pickDate(1);
		pickDate(7);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(".html"));
	}

	@Test
	public void consolidationMergesRowsByItsSetting() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {
				{"Default", "Roof", "A", 2, 8, 60}, {"Default", "Roof", "B", 2, 10, 30}, {"Default", "Roof", "A", 2, 12, 15},
				{"Default", "Roof", "A", 3, 8, 60}, {"Default", "Fence", "", 2, 14, 30}}, 1, 2, 8, 10);
		// Rows come out by start time, so Fence (2 March 14:00) precedes the Roof row of 3 March.
		// 11 merges nothing; 10 merges all Roof rows, 60+30+15+60 = 165 minutes = 2:45:00 and
		// $110.00, joining distinct descriptions with " / "; 9 merges Roof per day, 105 minutes
		// and $70.00 on the 2nd; 8 merges by job and description per day, 60+15 = 75 minutes and
		// $50.00 for Roof A.
		int[] settings = {11, 10, 9, 8};
		String[][] expected = {
				{"Roof,A,1:00:00,$40.00", "Roof,B,0:30:00,$20.00", "Roof,A,0:15:00,$10.00", "Fence,,0:30:00,$20.00", "Roof,A,1:00:00,$40.00"},
				{"Roof,A / B,2:45:00,$110.00", "Fence,,0:30:00,$20.00"},
				{"Roof,A / B,1:45:00,$70.00", "Fence,,0:30:00,$20.00", "Roof,A,1:00:00,$40.00"},
				{"Roof,A,1:15:00,$50.00", "Roof,B,0:30:00,$20.00", "Fence,,0:30:00,$20.00", "Roof,A,1:00:00,$40.00"}};
		for (int i = 0; i < settings.length; i++)
		{
			prefs().edit().putInt("AndroidTimeCardConsolidateValue", settings[i]).commit();
			// The range runs from 1 March to 8 March midnight; the dialogs are skipped and the
			// written file is returned.
			List<String> lines = lines(AndroidTimeCard.exportHistory(day(1, 0), day(8, 0)));
			assertEquals("Job name,Description,Duration,Pay", lines.get(0));
			assertEquals(Arrays.asList(expected[i]), lines.subList(1, lines.size()));
		}
	}

	@Test
	public void overtimeAndDoubleTimeCountAllTimersOrEachTimer() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {
				{"Ann", "Roof", "", 2, 6, 360}, {"Bob", "Roof", "", 2, 12, 360}, {"Ann", "Roof", "", 9, 6, 360}}, 0, 10);
		// Overtime starts after 8 worked hours, double time after 10. The second Ann row is a week
		// later and pays 6 × 40 = $240.00 under both policies.
		prefs().edit().putLong("OTLengthMillis", 8 * HOUR).putLong("DTLengthMillis", 10 * HOUR).commit();
		// Over all timers the second 6 hours are 2 regular, 2 at 1.5 and 2 at 2; per timer all are regular.
		String[][] expected = {{"Ann,$240.00", "Bob,$360.00", "Ann,$240.00"}, {"Ann,$240.00", "Bob,$240.00", "Ann,$240.00"}};
		// Policy 0 pays Bob 2 × 40 + 2 × 60 + 2 × 80 = $360.00; policy 1 pays him 6 × 40 =
		// $240.00.
		for (int policy = 0; policy < 2; policy++)
		{
			prefs().edit().putInt("OvertimeCalcPolicy", policy).commit();
			List<String> lines = lines(AndroidTimeCard.exportHistory(day(1, 0), day(15, 0)));
			assertEquals(Arrays.asList(expected[policy]), lines.subList(1, lines.size()));
		}
	}

	@Test
	public void htmlKeepsTheFieldOrderAndEscapes() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {{"Default", "Roof & Gutter", "", 2, 9, 60}}, 9, 1);
		// Format 1 writes HTML; FLM 9, 1 puts Rate name before Job name in header and data rows,
		// and the ampersand must come out as &amp;.
		prefs().edit().putInt("settingsExportFormat", 1).commit();
		File file = AndroidTimeCard.exportHistory(day(1, 0), day(8, 0));
		assertTrue(file.getName().endsWith(".html"));
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<tr><th>Rate name</th><th>Job name</th></tr>\n<tr><td>Site</td><td>Roof &amp; Gutter</td></tr>"));
	}

	@Test
	public void sendingStartsSendMultipleWithTheFile() throws Exception
	{
		ActivityController<AndroidTimeCard> app = withEntries(start(), new Object[][] {{"Default", "Roof", "", 2, 9, 60}}, 1);
		// Destination 1 makes the export also start a send to the configured email; the file goes
		// as a content URI under the app's fileprovider authority and exports path.
		prefs().edit().putInt("AndroidTimeCardWriteExportWhere", 1).putString("AndroidTimeCardsettingsEmailText", "boss@example.com").commit();
		File file = AndroidTimeCard.exportHistory(day(1, 0), day(8, 0));
		Intent send = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("boss@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.zenvotro.androidtimecardfree.fileprovider/exports/" + file.getName(), streams.get(0).toString());
	}
}
