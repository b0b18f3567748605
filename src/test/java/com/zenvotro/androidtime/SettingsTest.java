/*
 * Exercises the Settings page (pager page 5) and the screens it opens. Values picked in
 * NumberPicker dialogs, typed text and spinner choices are checked after a restart, both on the
 * page and in the preferences. A password set here must gate the next start through
 * PasswordEntryPage, and the export field editor is dragged with synthetic touch events. Rules
 * that adjust or refuse values are checked through their toasts. settingsPage switches pages
 * before looking up the fragment, and pick opens a button's picker dialog, sets it and presses OK.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvotro.common.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * Page 5 must be current before its fragment can be found.
	 */
	private static View settingsPage(ActivityController<AndroidTimeCard> app)
	{
		page(5);
		return pageView(app.get(), FragmentSectionSettings.class);
	}

	private static void pick(View page, int button, int hours, int minutes)
	{
		page.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.hourPicker)).setCurrent(hours);
		// Some dialogs show only the hour picker; the minutes argument is ignored for them.
		if (dialog.findViewById(R.id.minPicker) != null)
		{
			((NumberPicker) dialog.findViewById(R.id.minPicker)).setCurrent(minutes);
		}
		// Lets the dialog's OK handler finish its posted work before the test reads the page.
		dialog.findViewById(R.id.dialogOkButton).performClick();
		idle();
	}

	private static String text(View page, int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsChangedOnThePageAreThereAfterARestart()
	{
		ActivityController<AndroidTimeCard> app = start();
		addRate(app.get(), "Site", 40, 0);
		View page = settingsPage(app);
		// 0 hours and 15 minutes is stored as 15 * 60000 ms and shown as "15".
		pick(page, R.id.settingsbtnRoundingValue, 0, 15);
		// 8 hours is shown in decimal hours as "8.0".
		pick(page, R.id.settingsBeforeOT, 8, 0);
		((EditText) page.findViewById(R.id.settingsCurrencyCharText)).setText("€");
		((Spinner) page.findViewById(R.id.settingsDateFormat)).setSelection(2);
		((Spinner) page.findViewById(R.id.settingsHourlyRate)).setSelection(1);
		// Runs the spinner selection callbacks, which are posted, before the restart.
		idle();

		app = restart(app);
		assertEquals(15 * 60000L, prefs().getLong("settingsRoundingValue", 0));
		assertEquals("Site", prefs().getString("DefaultRateName", ""));
		page = settingsPage(app);
		assertEquals("15", text(page, R.id.settingsbtnRoundingValue));
		assertEquals("8.0", text(page, R.id.settingsBeforeOT));
		assertEquals("€", text(page, R.id.settingsCurrencyCharText));
		// Date format item 2 is expected to store "yyyy-MM-dd".
		assertEquals("yyyy-MM-dd", prefs().getString("DateFormatString", ""));
		// Rate item 1 is Site, after Default at 0, and is stored as DefaultRateName.
		assertEquals("Site", ((Spinner) page.findViewById(R.id.settingsHourlyRate)).getSelectedItem());
		// The new currency sign is expected to appear in the rate labels on page 3 too.
		page(3);
		assertEquals("Site  €40.00", ((ListView) pageView(app.get(), FragmentSectionRates.class).findViewById(R.id.pageList))
				.getItemAtPosition(1));
	}

	@Test
	public void aPasswordIsAskedForAtTheNextStart()
	{
		ActivityController<AndroidTimeCard> app = start();
		// The two answers are the password and its confirmation, which must match.
		settingsPage(app).findViewById(R.id.PasswordSet).performClick();
		answer("Secret");
		answer("Secret");
		app = restart(app);

		// On restart the activity is expected to launch PasswordEntryPage itself.
		Intent ask = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(PasswordEntryPage.class.getName(), ask.getComponent().getClassName());
		PasswordEntryPage entry = Robolectric.buildActivity(PasswordEntryPage.class, ask).setup().get();
		EditText password = (EditText) entry.findViewById(R.id.passwordEntry);
		password.setText("guess");
		entry.findViewById(R.id.btnTryPassword).performClick();
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());
		// "SECRET" differs in case from the stored "Secret" and is still expected to be accepted.
		password.setText("SECRET");
		entry.findViewById(R.id.btnTryPassword).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());

		// Feeding the entry page's result back: RESULT_OK lets the app go on, and RESULT_CANCELED
		// makes it finish.
		shadowOf(app.get()).receiveResult(ask, Activity.RESULT_OK, shadowOf(entry).getResultIntent());
		assertFalse(app.get().isFinishing());
		shadowOf(app.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void theFieldListEditorDragsARowAndTheFreeBuildRefusesItsResult()
	{
		ActivityController<AndroidTimeCard> app = start();
		settingsPage(app).findViewById(R.id.btnExportFields).performClick();
		Intent open = shadowOf(app.get()).getNextStartedActivity();
		DragNDropListActivity editor = Robolectric.buildActivity(DragNDropListActivity.class, open).setup().get();
		ListView list = editor.getListView();
		// x is the middle of the first row; from and to are the centres of rows 0 and 2 in list
		// coordinates.
		float x = list.getChildAt(0).getWidth() / 2f;
		float from = list.getChildAt(0).getTop() + list.getChildAt(0).getHeight() / 2f;
		float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down, two moves (halfway, then at the target) and up, 50 ms apart, drag row 0 to
		// position 2, so the expected order becomes {1, 2, 0, ...} over 12 fields.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, (from + to) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, to, 0));
		// The back key is expected to end the editor with the reordered result.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Intent result = shadowOf(editor).getResultIntent();
		assertArrayEquals(new int[] {1, 2, 0, 3, 4, 5, 6, 7, 8, 9, 10, 11}, result.getIntArrayExtra("FLM"));
		// Index 2 now holds the dragged field, labelled "Timer".
		assertEquals("Timer", result.getStringArrayExtra("FieldLabels")[2]);

		// The free build is expected to refuse the result, so after the restart the order is back
		// to identity.
		shadowOf(app.get()).receiveResult(open, Activity.RESULT_OK, result);
		idle();
		assertEquals("Only available in the paid version", ShadowToast.getTextOfLatestToast());
		restart(app);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, AndroidTimeCard.getFLM());
	}

	@Test
	public void settingsRulesRefuseOrAdjustValues()
	{
		ActivityController<AndroidTimeCard> app = start();
		View page = settingsPage(app);
		// Double time of 8 set below overtime of 10 is raised to 10; double time of 6 then lowers
		// overtime to 6, and both are stored as 6 hours in milliseconds.
		pick(page, R.id.settingsBeforeDT, 8, 0);
		pick(page, R.id.settingsBeforeOT, 10, 0);
		assertEquals("10.0", text(page, R.id.settingsBeforeDT));
		assertEquals("Double time raised to the overtime threshold", ShadowToast.getTextOfLatestToast());
		pick(page, R.id.settingsBeforeDT, 6, 0);
		assertEquals("6.0", text(page, R.id.settingsBeforeOT));
		assertEquals("Overtime lowered to the double time threshold", ShadowToast.getTextOfLatestToast());

		// A segment length of 0 is refused and the shown 7 is kept, stored as 7 days in
		// milliseconds.
		pick(page, R.id.settingsSegmentLength, 0, 0);
		assertEquals("Sorry, it must be at least one", ShadowToast.getTextOfLatestToast());
		assertEquals("7", text(page, R.id.settingsSegmentLength));

		// A confirmation that does not match is refused, leaving the password Inactive and the
		// stored value empty.
		page.findViewById(R.id.PasswordSet).performClick();
		answer("Secret");
		answer("Other");
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertEquals("Inactive", text(page, R.id.Password));

		restart(app);
		assertEquals(6 * 3600000L, prefs().getLong("OTLengthMillis", 0));
		assertEquals(6 * 3600000L, prefs().getLong("DTLengthMillis", 0));
		assertEquals(7 * 24 * 3600000L, prefs().getLong("WorkSegmentLength", 0));
		assertEquals("", prefs().getString("Password", ""));
	}
}
