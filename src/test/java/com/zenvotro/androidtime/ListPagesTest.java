/*
 * Drives the Names, Descriptions and Rates pages of the app's pager under Robolectric and checks
 * what their lists show and what survives a restart of the activity. Each test starts the
 * activity, switches pages with page(), finds the ListView inside that page's fragment view, and
 * adds entries through the page's add button and the dialogs that answer() fills. Deleting calls
 * the list's long-click listener directly. Persistence is checked by restarting the activity and
 * reading the list again, or by reading the shared preferences.
 */
package com.zenvotro.androidtime;

import static com.zenvotro.androidtime.TestSupport.*;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListPagesTest
{
	/**
	 * Switches pages first so the fragment is attached; pageView throws an AssertionError when no
	 * fragment of that class is found.
	 */
	private static ListView list(ActivityController<AndroidTimeCard> app, int page, Class<?> fragment)
	{
		page(page);
		return (ListView) pageView(app.get(), fragment).findViewById(R.id.pageList);
	}

	private static void add(ActivityController<AndroidTimeCard> app, int page, Class<?> fragment, String name, String subName)
	{
		page(page);
		pageView(app.get(), fragment).findViewById(R.id.btnListAdd).performClick();
		answer(name);
		// An empty name is expected to end the add flow after the first dialog, so no second
		// answer is given; the call with an empty name and a null sub-name relies on this.
		if (!name.isEmpty())
		{
			answer(subName);
		}
	}

	private static void longPress(ListView list, int position)
	{
		// Calls the listener itself with a null view, and the position doubles as the row id; idle
		// then runs the work the handler posted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
	}

	@Test
	public void namesAndDescriptionsAreAddedPickedKeptAndDeleted()
	{
		// Index page - 1 maps page 1 to the names fragment and page 2 to the descriptions
		// fragment.
		Class<?>[] fragments = {FragmentSectionNames.class, FragmentSectionDesc.class};
		for (int page = 1; page <= 2; page++)
		{
			Class<?> fragment = fragments[page - 1];
			ActivityController<AndroidTimeCard> app = start();
			add(app, page, fragment, "Roof", "Tiles");
			add(app, page, fragment, "Fence", "");
			add(app, page, fragment, "", null);
			ListView list = list(app, page, fragment);
			assertEquals(2, list.getCount());
			// The entry with a sub-name shows as "name - sub" and the one without shows the name
			// alone; the empty-name add stored nothing, which is why the count is 2.
			assertEquals("Roof - Tiles", list.getItemAtPosition(0));
			assertEquals("Fence", list.getItemAtPosition(1));

			app = restart(app);
			list = list(app, page, fragment);
			assertEquals(2, list.getCount());
			// Picking a row is expected to return to page 0 and put the row's name into the field
			// that belongs to this page.
			list.performItemClick(null, 1, 1);
			idle();
			assertEquals(0, AndroidTimeCard.pager.getCurrentItem());
			assertEquals("Fence", (page == 1 ? AndroidTimeCard.txtJobName : AndroidTimeCard.txtJobDescription).getText().toString());

			// Long-pressing row 0 deletes "Roof - Tiles", so after the restart only "Fence" is
			// left.
			longPress(list(app, page, fragment), 0);
			app = restart(app);
			list = list(app, page, fragment);
			assertEquals(1, list.getCount());
			assertEquals("Fence", list.getItemAtPosition(0));
			app.pause().stop().destroy();
			// Clearing the preferences lets the second pass of the loop start with empty lists.
			prefs().edit().clear().commit();
		}
	}

	@Test
	public void aSubNameFillsTheOtherFieldOnlyWhenItIsEmpty()
	{
		ActivityController<AndroidTimeCard> app = start();
		add(app, 1, FragmentSectionNames.class, "Roof", "Tiles");
		add(app, 2, FragmentSectionDesc.class, "Paint", "Walls");
		page(0);
		// The description is filled first so the test can show that a sub-name does not overwrite
		// a field that already has text.
		AndroidTimeCard.txtJobDescription.setText("Kept");

		list(app, 1, FragmentSectionNames.class).performItemClick(null, 0, 0);
		idle();
		assertEquals("Roof", AndroidTimeCard.txtJobName.getText().toString());
		assertEquals("Kept", AndroidTimeCard.txtJobDescription.getText().toString());

		// With the name empty, the description's sub-name "Walls" is expected to fill it and to be
		// saved under the first timer's WIPJobName0 key.
		AndroidTimeCard.txtJobName.setText("");
		list(app, 2, FragmentSectionDesc.class).performItemClick(null, 0, 0);
		idle();
		assertEquals("Paint", AndroidTimeCard.txtJobDescription.getText().toString());
		assertEquals("Walls", AndroidTimeCard.txtJobName.getText().toString());
		assertEquals("Walls", prefs().getString("WIPJobName0", ""));
	}

	@Test
	public void ratesAreAddedKeptOfferedAndDeleted()
	{
		ActivityController<AndroidTimeCard> app = start();
		// The rates list starts with a Default rate of zero, labelled as name, two spaces,
		// currency sign and amount.
		assertEquals("Default  $0.00", list(app, 3, FragmentSectionRates.class).getItemAtPosition(0));
		// 42 whole and 50 hundredths gives the label "Site  $42.50".
		addRate(app.get(), "Site", 42, 50);

		app = restart(app);
		ListView rates = list(app, 3, FragmentSectionRates.class);
		assertEquals(2, rates.getCount());
		assertEquals("Site  $42.50", rates.getItemAtPosition(1));
		page(0);
		assertEquals(2, AndroidTimeCard.spinRate.getCount());
		assertEquals("Site", AndroidTimeCard.spinRate.getItemAtPosition(1));
		assertEquals("Site", AndroidTimeCard.settingsArguments().getString("ListOfRatesName1"));

		// Deleting Default at row 0 leaves Site as the only row.
		longPress(list(app, 3, FragmentSectionRates.class), 0);
		app = restart(app);
		rates = list(app, 3, FragmentSectionRates.class);
		assertEquals(1, rates.getCount());
		assertEquals("Site  $42.50", rates.getItemAtPosition(0));
	}
}
