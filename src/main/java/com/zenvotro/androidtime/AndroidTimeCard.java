/*
 * Runs a time card app's main screen as one activity whose state sits in static fields, so that
 * page fragments, dialogs and broadcasts can reach it. onCreate loads the timers, history, job
 * name and description lists and rates from the shared preferences into static lists and adapters.
 * It then builds the six-page ViewPager and registers a receiver, through which other components
 * ask it to reload timers or history, or to hand a listener to the history editor or to the export
 * date dialog. Timer page edits are written to the current timer at once. List changes go through
 * saveLists or saveHistory, and then refreshLists redraws every adapter. Export sorts the history
 * by end time, sums the work in each segment for overtime, merges rows as the consolidate setting
 * says and writes a CSV or HTML file.
 */
package com.zenvotro.androidtime;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotro.admob.TCAAdRequest;
import com.zenvotro.common.CustomDialog;
import com.zenvotro.common.HoursInputDialog;
import com.zenvotro.common.MileageInputDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: a ViewPager of the Timer, Names, Descriptions, Rates, History and Settings
 * pages. The page fragments and dialogs reach it through static members, so its state is static
 * too; ATCThis is the running instance. Everything is kept in the FormStateInfo preferences.
 */
public class AndroidTimeCard extends AppCompatActivity
{
	/**
	 * Set in onCreate and used as the Context by every static helper, so none of them may run
	 * before onCreate has assigned it.
	 */
	static AndroidTimeCard ATCThis;
	static SharedPreferences settings;
	/**
	 * Replaced by a new list on each loadTimers call, so a reference held across a reload still
	 * points at the old timers.
	 */
	static ArrayListWIP WIP;
	/**
	 * Index into WIP of the timer the Timer page shows, read by currentTimer and stored under the
	 * TmrToDisp preference.
	 */
	static int TmrToDisp;
	/**
	 * These four lists are cleared and refilled in place, never reassigned, so the page listeners
	 * and the long-press delete that captured them stay bound to the live data.
	 */
	static final ArrayList<HistoryEntry> HistoryList = new ArrayList<HistoryEntry>();
	static final ArrayList<ChargeOutCode> ListOfRates = new ArrayList<ChargeOutCode>();
	static final ArrayList<NameAndSubName> JobNameList = new ArrayList<NameAndSubName>();
	static final ArrayList<NameAndSubName> JobDescriptionList = new ArrayList<NameAndSubName>();

	/**
	 * Settings kept under the settings bundle's own key names. The rounding value and the
	 * notification switch are kept as settingsRoundingValue and NotificationIconEnabled, the names
	 * PingService and WorkInProgress read.
	 */
	private static final String[] LONG_SETTINGS = {"WorkSegmentBeginning", "WorkSegmentLength", "OTLengthMillis",
			"DTLengthMillis", "AutoLunchLength", "MinTimeBeforeAutoLunch", "MinimumTime"};
	/**
	 * settingsArguments copies these keys from the preferences into the bundle and loadSettings
	 * copies them back, so a key added here travels both ways; a missing preference goes out as 0,
	 * 0f or "".
	 */
	private static final String[] INT_SETTINGS = {"AndroidTimeCardWriteExportWhere", "AndroidTimeCardConsolidateValue",
			"settingsExportFormat", "NotificationStyle", "OvertimeCalcPolicy"};
	private static final String[] STRING_SETTINGS = {"AndroidTimeCardsettingsEmailText",
			"AndroidTimeCardsettingsConsolidateCharText", "DefaultRateName", "Password", "CurrencyChar", "DateFormatString"};
	private static final String[] FLOAT_SETTINGS = {"OvertimeRatio", "DoubletimeRatio"};

	/**
	 * Its order matches the position switch in SectionsPagerAdapter.getItem, and getCount returns
	 * its length, so the pager has six pages.
	 */
	private static final int[] PAGE_TITLES = {R.string.TitleTimer, R.string.TitleNames, R.string.TitleDescriptions,
			R.string.TitleRates, R.string.TitleHistory, R.string.TitleSettings};
	/**
	 * Request code that onActivityResult checks to tell the password screen's result from others.
	 */
	static final int PASSWORD_ENTRY = 1;
	/**
	 * One day in milliseconds, 86,400,000, used for segment lengths and the end of an export day.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	static ViewPager pager;
	static Handler handler;
	/**
	 * True while updateForm fills the Timer page fields, so the TextWatcher does not save
	 * half-filled values back into the timer.
	 */
	private static boolean updating = false;
	/**
	 * Assigned by createFragmentEntry each time the Timer page view is made, and null until then;
	 * updateForm checks lblTimer for that case.
	 */
	static TextView txtTimerName, lblTimer, lblStartTime, lblStartTimeDesc;
	static Button btnStart, btnMileage;
	static EditText txtJobName, txtJobDescription, txtNote;
	static Spinner spinRate;
	static ArrayAdapter<String> namesAdapter, descAdapter, ratesAdapter, historyAdapter;
	/**
	 * The date dialog now showing for export; the receiver gives it the start or end listener when
	 * it asks.
	 */
	static DialogDate exportDialog;
	/**
	 * Midnight of the start day picked in the first export dialog, kept until the end day is
	 * picked.
	 */
	static long exportFrom;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ATCThis = this;
		handler = new Handler();
		settings = getSharedPreferences(ComConstants.SHARED_PREF_NAME, MODE_PRIVATE);
		// A missing WorkSegmentLength marks the first start, since saveFirstStartDefaults always
		// writes it.
		if (!settings.contains("WorkSegmentLength"))
		{
			saveFirstStartDefaults();
		}
		// Everything is loaded before the adapters are filled, and the adapters are filled before
		// setContentView, because the pages bind these adapters as soon as the pager creates them.
		loadTimers();
		loadHistory();
		loadNameList(JobNameList, "JobNameList");
		loadNameList(JobDescriptionList, "JobDescriptionList");
		loadRates();
		namesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		descAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ratesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		refreshLists();

		setContentView(R.layout.main);
		if (ComConstants.showAds)
		{
			TCAAdRequest.initialize(this);
			// The main content is placed above whatever view id loadAd returns, so the ad does not
			// cover it.
			int adId = new TCAAdRequest(null, this).loadAd((RelativeLayout) findViewById(R.id.MainLayout), this,
					ComConstants.showAds, R.id.progressBar);
			((RelativeLayout.LayoutParams) findViewById(R.id.mainContent).getLayoutParams()).addRule(RelativeLayout.ABOVE, adId);
		}
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

		IntentFilter filter = new IntentFilter(ComConstants.ACTION_UPDATE_TIMER);
		filter.addAction(ComConstants.ACTION_LOAD_TIMERS);
		filter.addAction(ComConstants.ACTION_UPDATE_HISTORY);
		filter.addAction(ComConstants.ACTION_GET_EDITHISTORY_LISTENER);
		filter.addAction(ComConstants.ACTION_GET_DATESTARTEXPORT_LISTENER);
		filter.addAction(ComConstants.ACTION_GET_DATEENDEXPORT_LISTENER);
		// Registered on the application context, and onDestroy unregisters on that same context;
		// the two must match or unregisterReceiver throws.
		getApplicationContext().registerReceiver(mMessageReceiver, filter);

		// An activity launched with ACTION_SWITCH_TIMER opens on the named timer; any other intent
		// leaves the stored one.
		switchTimer(getIntent());
		String password = settings.getString("Password", "");
		// A null savedInstanceState means a fresh start, so rotation does not ask for the password
		// again; an empty password skips the screen.
		if (savedInstanceState == null && !password.equals(""))
		{
			startActivityForResult(new Intent(this, PasswordEntryPage.class).putExtra("Password", password), PASSWORD_ENTRY);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Anything but the right password ends the app.
		if (requestCode == PASSWORD_ENTRY && resultCode != RESULT_OK)
		{
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		switchTimer(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A timer added by the widget's configure screen is in the preferences only.
		if (settings.getBoolean("ExternallyModified", false))
		{
			// The flag is cleared before reloading, so the next onResume does not reload again
			// unless another change sets it.
			settings.edit().putBoolean("ExternallyModified", false).commit();
			loadTimers();
			updateForm();
		}
	}

	@Override
	protected void onDestroy()
	{
		getApplicationContext().unregisterReceiver(mMessageReceiver);
		// Stops the one-second tick, which would otherwise keep posting through the static handler
		// against views of a destroyed activity.
		handler.removeCallbacks(timerTick);
		super.onDestroy();
	}

	/**
	 * Dispatches the app's broadcasts by action: timer actions reload timers and redraw the Timer
	 * page, history updates also reload and redraw the lists, and the three GET_*_LISTENER actions
	 * attach a listener to the fragment or dialog that asked.
	 */
	public BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ComConstants.ACTION_UPDATE_TIMER.equals(action) || ComConstants.ACTION_LOAD_TIMERS.equals(action))
			{
				loadTimers();
				updateForm();
			}
			else if (ComConstants.ACTION_UPDATE_HISTORY.equals(action))
			{
				// PingService's done also reset the timer it recorded.
				loadTimers();
				updateForm();
				loadHistory();
				refreshLists();
			}
			else if (ComConstants.ACTION_GET_EDITHISTORY_LISTENER.equals(action))
			{
				((EditHistoryPage) EditHistoryPage.editHistoryThis).setOnHistoryEntrySaveListener(mHistorySaveListener);
			}
			else if (ComConstants.ACTION_GET_DATESTARTEXPORT_LISTENER.equals(action))
			{
				// DialogDate broadcasts the listenerAction put in its bundle by showExportDate,
				// which decides whether the start or the end listener is attached.
				exportDialog.setOnDateSetListener(mExportStartListener);
			}
			else if (ComConstants.ACTION_GET_DATEENDEXPORT_LISTENER.equals(action))
			{
				exportDialog.setOnDateSetListener(mExportEndListener);
			}
		}
	};

	/**
	 * Finds the timer by name in a freshly loaded WIP; with duplicate names the last match wins,
	 * and with no match the stored TmrToDisp stays. It then saves the choice and shows the Timer
	 * page.
	 */
	private void switchTimer(Intent intent)
	{
		if (intent != null && ComConstants.ACTION_SWITCH_TIMER.equals(intent.getAction()))
		{
			loadTimers();
			for (int i = 0; i < WIP.size(); i++)
			{
				if (WIP.get(i).TimerName.equals(intent.getStringExtra(ComConstants.TIMER_NAME)))
				{
					TmrToDisp = i;
				}
			}
			settings.edit().putInt("TmrToDisp", TmrToDisp).commit();
			pager.setCurrentItem(0);
			updateForm();
		}
	}

	private class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
				case 0: return new FragmentSectionEntry();
				case 1: return new FragmentSectionNames();
				case 2: return new FragmentSectionDesc();
				case 3: return new FragmentSectionRates();
				case 4: return new FragmentSectionHistory();
				// Position 5, the Settings page, which takes its arguments from settingsArguments.
				default:
					FragmentSectionSettings page = new FragmentSectionSettings();
					page.setArguments(settingsArguments());
					return page;
			}
		}

		@Override
		public int getCount()
		{
			return PAGE_TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return getString(PAGE_TITLES[position]);
		}
	}

	// ---- Stored state ----

	private void saveFirstStartDefaults()
	{
		// Start of the current week: the day is set to the locale's first day of the week and the
		// time to midnight, and this becomes the first work segment's beginning.
		Calendar weekStart = Calendar.getInstance();
		weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
		weekStart.set(Calendar.HOUR_OF_DAY, 0);
		weekStart.set(Calendar.MINUTE, 0);
		weekStart.set(Calendar.SECOND, 0);
		weekStart.set(Calendar.MILLISECOND, 0);
		// The field map starts as the identity, 0, 1, 2 and so on, so each export field appears in
		// its label order.
		String[] labels = getResources().getStringArray(R.array.DefaultFieldLabels);
		int[] flm = new int[labels.length];
		for (int i = 0; i < flm.length; i++)
		{
			flm[i] = i;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("WorkSegmentBeginning", weekStart.getTimeInMillis());
		editor.putLong("WorkSegmentLength", 7 * DAY);
		editor.putFloat("OvertimeRatio", 1.5f);
		editor.putFloat("DoubletimeRatio", 2f);
		editor.putString("CurrencyChar", "$");
		editor.putString("AndroidTimeCardsettingsConsolidateCharText", " / ");
		editor.putString("DateFormatString", getResources().getStringArray(R.array.DateFormats)[0]);
		editor.putString("DefaultRateName", getString(R.string.DefaultRateName));
		editor.putBoolean("NotificationIconEnabled", true);
		// NotificationStyle starts at 1 when showAds is set, else at 0.
		editor.putInt("NotificationStyle", ComConstants.showAds ? 1 : 0);
		// 11 matches none of the consolidate cases in exportHistory, so by default each entry gets
		// its own row.
		editor.putInt("AndroidTimeCardConsolidateValue", 11);
		putFieldList(editor, flm, labels);
		// One rate to start with: the default rate name at 0.
		editor.putInt("ListOfRatesLen", 1);
		editor.putString("ListOfRatesName0", getString(R.string.DefaultRateName));
		editor.putFloat("ListOfRatesRate0", 0f);
		editor.commit();
	}

	/**
	 * Writes FLM0, FieldLabels0, FLM1 and so on; fieldLabels must be at least as long as flm or
	 * the loop throws.
	 */
	private static void putFieldList(SharedPreferences.Editor editor, int[] flm, String[] fieldLabels)
	{
		for (int i = 0; i < flm.length; i++)
		{
			editor.putInt("FLM" + i, flm[i]);
			editor.putString("FieldLabels" + i, fieldLabels[i]);
		}
	}

	/**
	 * The count comes from the DefaultFieldLabels resource, and an unset FLMi reads as i, the
	 * identity order.
	 */
	static int[] getFLM()
	{
		int[] flm = new int[ATCThis.getResources().getStringArray(R.array.DefaultFieldLabels).length];
		for (int i = 0; i < flm.length; i++)
		{
			flm[i] = settings.getInt("FLM" + i, i);
		}
		return flm;
	}

	/**
	 * Takes what FragmentSectionSettings hands back when it leaves, keeps it and saves it.
	 */
	public static void loadSettings(Bundle b)
	{
		SharedPreferences.Editor editor = settings.edit();
		for (String key : LONG_SETTINGS)
		{
			editor.putLong(key, b.getLong(key));
		}
		for (String key : INT_SETTINGS)
		{
			editor.putInt(key, b.getInt(key));
		}
		for (String key : STRING_SETTINGS)
		{
			editor.putString(key, b.getString(key));
		}
		for (String key : FLOAT_SETTINGS)
		{
			editor.putFloat(key, b.getFloat(key));
		}
		// The rounding value comes in under a prefixed bundle key and is stored under the plain
		// name that PingService and WorkInProgress read.
		editor.putLong("settingsRoundingValue", b.getLong("AndroidTimeCardsettingsRoundingValue"));
		editor.putBoolean("NotificationIconEnabled", b.getBoolean("AndroidTimeCardNotificationIconEnabled"));
		putFieldList(editor, b.getIntArray("FLM"), b.getStringArray("FieldLabels"));
		editor.commit();
		// Redraws the lists so the new currency, date format and rounding show at once.
		refreshLists();
	}

	/**
	 * Every key FragmentSectionSettings reads from its arguments.
	 */
	static Bundle settingsArguments()
	{
		Bundle b = new Bundle();
		for (String key : LONG_SETTINGS)
		{
			b.putLong(key, settings.getLong(key, 0));
		}
		for (String key : INT_SETTINGS)
		{
			b.putInt(key, settings.getInt(key, 0));
		}
		for (String key : STRING_SETTINGS)
		{
			b.putString(key, settings.getString(key, ""));
		}
		for (String key : FLOAT_SETTINGS)
		{
			b.putFloat(key, settings.getFloat(key, 0));
		}
		// The rounding value is put under both names, the plain one and the prefixed one that
		// loadSettings reads back.
		b.putLong("settingsRoundingValue", settings.getLong("settingsRoundingValue", 0));
		b.putLong("AndroidTimeCardsettingsRoundingValue", settings.getLong("settingsRoundingValue", 0));
		b.putBoolean("AndroidTimeCardNotificationIconEnabled", settings.getBoolean("NotificationIconEnabled", true));
		b.putBoolean("ShowAds", ComConstants.showAds);
		// Job name of the timer now shown, so currentTimer needs a loaded WIP.
		b.putString("AndroidTimeCardtxtJobName", currentTimer().JobName);

		String[] formats = ATCThis.getResources().getStringArray(R.array.DateFormats);
		String[] formatsDisplay = ATCThis.getResources().getStringArray(R.array.DateFormatsDisplay);
		// Date formats go in as indexed pairs; DateFormatsDisplay must have at least as many items
		// as DateFormats.
		b.putInt("ListOfDateFormatsLen", formats.length);
		for (int i = 0; i < formats.length; i++)
		{
			b.putString("ListOfDateFormats" + i, formats[i]);
			b.putString("ListOfDateFormatsDisplay" + i, formatsDisplay[i]);
		}

		// Each timer's fields are keyed by name plus index, such as WIPTimerName0, with WIPLen
		// giving the count.
		b.putInt("WIPLen", WIP.size());
		b.putInt("TmrToDisp", TmrToDisp);
		for (int j = 0; j < WIP.size(); j++)
		{
			WorkInProgress wip = WIP.get(j);
			b.putLong("WIPBeginningOfTimer" + j, wip.BeginningOfTimer);
			b.putLong("WIPEndTime" + j, wip.EndTime);
			b.putLong("WIPStartTime" + j, wip.StartTime);
			b.putLong("WIPMileageStart" + j, wip.MileageStart);
			b.putLong("WIPMileageStop" + j, wip.MileageStop);
			b.putBoolean("WIPisTimerRunning" + j, wip.isTimerRunning);
			b.putInt("WIPNotificationID" + j, wip.NotificationID);
			b.putLong("WIPPreviousTimeSegment" + j, wip.PreviousTimeSegment);
			b.putString("WIPRateName" + j, wip.RateName);
			b.putString("WIPNote" + j, wip.Note);
			b.putString("WIPTimerName" + j, wip.TimerName);
			b.putString("WIPDescription" + j, wip.Description);
			b.putString("WIPJobName" + j, wip.JobName);
		}

		b.putInt("ListOfRatesLen", ListOfRates.size());
		for (int i = 0; i < ListOfRates.size(); i++)
		{
			b.putString("ListOfRatesName" + i, ListOfRates.get(i).Name);
			b.putFloat("ListOfRatesRate" + i, ListOfRates.get(i).Rate);
		}

		// Labels not yet renamed fall back to the resource defaults, and the defaults go in too.
		String[] labels = ATCThis.getResources().getStringArray(R.array.DefaultFieldLabels);
		String[] fieldLabels = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			fieldLabels[i] = settings.getString("FieldLabels" + i, labels[i]);
		}
		b.putIntArray("FLM", getFLM());
		b.putStringArray("FieldLabels", fieldLabels);
		b.putStringArray("DefaultFieldLabels", labels);
		return b;
	}

	static WorkInProgress currentTimer()
	{
		// Throws if WIP is empty; loadTimers keeps TmrToDisp within range whenever timers exist.
		return WIP.get(TmrToDisp);
	}

	static void loadTimers()
	{
		// Builds the timer list from the preferences, giving it the default rate name.
		WIP = new ArrayListWIP(ATCThis, settings, settings.getString("DefaultRateName", ATCThis.getString(R.string.DefaultRateName)));
		// A stored index past the end, such as 3 with two timers, falls back to 0.
		TmrToDisp = settings.getInt("TmrToDisp", 0);
		if (TmrToDisp >= WIP.size())
		{
			TmrToDisp = 0;
		}
	}

	/**
	 * Writes each timer at its index and then the count and the shown index, all in one commit.
	 */
	static void saveTimers()
	{
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < WIP.size(); i++)
		{
			WIP.get(i).save(editor, i);
		}
		editor.putInt("WIPLen", WIP.size());
		editor.putInt("TmrToDisp", TmrToDisp);
		editor.commit();
	}

	static void loadHistory()
	{
		HistoryList.clear();
		// The loaders read only the first Len entries, so keys left past a shorter list are
		// ignored.
		for (int i = 0; i < settings.getInt("HistoryListLen", 0); i++)
		{
			HistoryList.add(new HistoryEntry().load(ATCThis, settings, i));
		}
	}

	static void saveHistory()
	{
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < HistoryList.size(); i++)
		{
			HistoryList.get(i).save(editor, i);
		}
		editor.putInt("HistoryListLen", HistoryList.size());
		editor.commit();
	}

	/**
	 * Keys are the prefix plus Len, Name i and SubName i, for example JobNameListName0; a missing
	 * string reads as "".
	 */
	static void loadNameList(ArrayList<NameAndSubName> list, String prefix)
	{
		list.clear();
		for (int i = 0; i < settings.getInt(prefix + "Len", 0); i++)
		{
			list.add(new NameAndSubName(settings.getString(prefix + "Name" + i, ""), settings.getString(prefix + "SubName" + i, "")));
		}
	}

	static void loadRates()
	{
		ListOfRates.clear();
		for (int i = 0; i < settings.getInt("ListOfRatesLen", 0); i++)
		{
			ChargeOutCode rate = new ChargeOutCode();
			rate.Name = settings.getString("ListOfRatesName" + i, "");
			rate.Rate = settings.getFloat("ListOfRatesRate" + i, 0);
			ListOfRates.add(rate);
		}
	}

	/**
	 * Saves the job name, description and rate lists.
	 */
	static void saveLists()
	{
		SharedPreferences.Editor editor = settings.edit();
		putNameList(editor, null, JobNameList, "JobNameList");
		putNameList(editor, null, JobDescriptionList, "JobDescriptionList");
		editor.putInt("ListOfRatesLen", ListOfRates.size());
		for (int i = 0; i < ListOfRates.size(); i++)
		{
			editor.putString("ListOfRatesName" + i, ListOfRates.get(i).Name);
			editor.putFloat("ListOfRatesRate" + i, ListOfRates.get(i).Rate);
		}
		editor.commit();
	}

	/**
	 * Puts a list under its Len, Name and SubName keys, into the editor or else the bundle.
	 */
	private static void putNameList(SharedPreferences.Editor editor, Bundle b, ArrayList<NameAndSubName> list, String prefix)
	{
		// The editor is used whenever it is given; the bundle is used only when editor is null.
		for (int i = 0; i < list.size(); i++)
		{
			if (editor != null)
			{
				editor.putString(prefix + "Name" + i, list.get(i).Name).putString(prefix + "SubName" + i, list.get(i).SubName);
			}
			else
			{
				b.putString(prefix + "Name" + i, list.get(i).Name);
				b.putString(prefix + "SubName" + i, list.get(i).SubName);
			}
		}
		if (editor != null)
		{
			editor.putInt(prefix + "Len", list.size());
		}
		else
		{
			b.putInt(prefix + "Len", list.size());
		}
	}

	/**
	 * Names in ListOfRates order, which is the order of the Rates page and of the rate spinner.
	 */
	static String[] rateNames()
	{
		String[] names = new String[ListOfRates.size()];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = ListOfRates.get(i).Name;
		}
		return names;
	}

	/**
	 * Redraws the four list pages and hands the Settings page its arguments anew, since it reads
	 * them again each time its view is made.
	 */
	static void refreshLists()
	{
		namesAdapter.clear();
		for (NameAndSubName item : JobNameList)
		{
			namesAdapter.add(item.toString());
		}
		descAdapter.clear();
		for (NameAndSubName item : JobDescriptionList)
		{
			descAdapter.add(item.toString());
		}
		ratesAdapter.clear();
		for (ChargeOutCode rate : ListOfRates)
		{
			// A rate of 12.5 with CurrencyChar "$" shows as "Travel  $12.50"; the default locale
			// formats the decimal part here.
			ratesAdapter.add(rate.Name + "  " + settings.getString("CurrencyChar", "") + String.format("%.2f", rate.Rate));
		}
		historyAdapter.clear();
		long rounding = settings.getLong("settingsRoundingValue", 0);
		for (HistoryEntry entry : HistoryList)
		{
			// Each history row is end date, timer, " - job" when a job is set, and the duration
			// rounded by the settings value.
			historyAdapter.add(entry.getEndDateString(settings.getString("DateFormatString", "")) + "  " + entry.TimerName
					+ (entry.JobName.equals("") ? "" : " - " + entry.JobName) + "  "
					+ entry.getDurationTimeString(rounding, ComConstants.DISPLAY_NORMAL));
		}
		// The Settings page refreshes its arguments only if it exists and already has some.
		FragmentSectionSettings settingsPage = FragmentSectionSettings.getThis();
		if (settingsPage != null && settingsPage.getArguments() != null)
		{
			settingsPage.getArguments().putAll(settingsArguments());
		}
	}

	// ---- Timer page ----

	private static final Runnable timerTick = new Runnable()
	{
		public void run()
		{
			lblTimer.setText(currentTimer().getCurrentTimeString());
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Binds the Timer page views into the static fields, replacing those of any earlier view, and
	 * wires every control to write to currentTimer at once.
	 */
	public static View createFragmentEntry(LayoutInflater inflater, ViewGroup container)
	{
		View rootView = inflater.inflate(R.layout.entrypage, container, false);
		txtTimerName = (TextView) rootView.findViewById(R.id.txtTimerName);
		lblTimer = (TextView) rootView.findViewById(R.id.lblTimer);
		lblStartTime = (TextView) rootView.findViewById(R.id.lblStartTime);
		lblStartTimeDesc = (TextView) rootView.findViewById(R.id.lblStartTimeDesc);
		btnStart = (Button) rootView.findViewById(R.id.btnStart);
		btnMileage = (Button) rootView.findViewById(R.id.btnMileage);
		txtJobName = (EditText) rootView.findViewById(R.id.txtJobName);
		txtJobDescription = (EditText) rootView.findViewById(R.id.txtJobDescription);
		txtNote = (EditText) rootView.findViewById(R.id.txtNote);
		spinRate = (Spinner) rootView.findViewById(R.id.spinRate);

		txtTimerName.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				pickTimer();
			}
		});
		btnStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				WorkInProgress wip = currentTimer();
				// Toggles the current timer, handing setRunning the button, handler, tick, labels,
				// notification settings and timer index.
				wip.setRunning(ATCThis, !wip.isTimerRunning, -1, btnStart, handler, timerTick, lblTimer, lblStartTime,
						lblStartTimeDesc, settings.getBoolean("NotificationIconEnabled", true), TmrToDisp,
						settings.getInt("NotificationStyle", 0), ComConstants.showAds, true, true);
			}
		});
		((Button) rootView.findViewById(R.id.btnDone)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				timerDone();
			}
		});
		btnMileage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				WorkInProgress wip = currentTimer();
				new MileageInputDialog(ATCThis, new MileageInputDialog.ReadyMileageListener()
				{
					public void ready(long high1, long low1, long high2, long low2)
					{
						// Mileage is kept in tenths: whole part 1234 and tenth 5 give 12345, and
						// the dialog is opened with 12345 split back into 1234 and 5 by /10 and
						// %10.
						currentTimer().MileageStart = high1 * 10 + low1;
						currentTimer().MileageStop = high2 * 10 + low2;
						currentTimer().saveNow(ATCThis, TmrToDisp);
						updateForm();
					}
				}, ATCThis.getString(R.string.dialogMileage), wip.MileageStart / 10, wip.MileageStart % 10,
						wip.MileageStop / 10, wip.MileageStop % 10).show();
			}
		});
		// One watcher serves all three fields, so a change in any of them saves all three.
		TextWatcher fieldSaver = new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable s)
			{
				// updateForm fills the fields one by one; saving then would mix two timers.
				if (!updating)
				{
					WorkInProgress wip = currentTimer();
					wip.JobName = txtJobName.getText().toString();
					wip.Description = txtJobDescription.getText().toString();
					wip.Note = txtNote.getText().toString();
					wip.saveNow(ATCThis, TmrToDisp);
				}
			}
		};
		txtJobName.addTextChangedListener(fieldSaver);
		txtJobDescription.addTextChangedListener(fieldSaver);
		txtNote.addTextChangedListener(fieldSaver);
		spinRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				WorkInProgress wip = currentTimer();
				// updateForm's setSelection also fires this callback; comparing the names avoids
				// saving when nothing changed.
				if (!wip.RateName.equals(parent.getItemAtPosition(pos).toString()))
				{
					wip.RateName = parent.getItemAtPosition(pos).toString();
					wip.saveNow(ATCThis, TmrToDisp);
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		// Fills the new views from the current timer.
		updateForm();
		return rootView;
	}

	/**
	 * Shows the current timer on the Timer page.
	 */
	public static void updateForm()
	{
		// No Timer page view has been made yet, so there is nothing to fill.
		if (lblTimer == null)
		{
			return;
		}
		WorkInProgress wip = currentTimer();
		updating = true;
		txtTimerName.setText(wip.TimerName);
		lblTimer.setText(wip.getCurrentTimeString());
		// A StartTime of 0 means the timer has not started, so the start labels stay blank.
		if (wip.StartTime == 0)
		{
			lblStartTimeDesc.setText("");
			lblStartTime.setText("");
		}
		else
		{
			lblStartTimeDesc.setText(R.string.historyJobStartTime);
			lblStartTime.setText(DateFormat.getTimeFormat(ATCThis).format(new Date(wip.StartTime)));
		}
		btnStart.setText(wip.isTimerRunning ? R.string.btnPause : R.string.lblStartButton);
		txtJobName.setText(wip.JobName);
		txtJobDescription.setText(wip.Description);
		txtNote.setText(wip.Note);
		String[] names = rateNames();
		// A fresh adapter each time, since rates may have been added or removed.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ATCThis, R.layout.timer_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinRate.setAdapter(adapter);
		// indexOf gives -1 when the timer's rate no longer exists, and then the first rate is
		// shown.
		spinRate.setSelection(Math.max(0, Arrays.asList(names).indexOf(wip.RateName)));
		btnMileage.setText(String.valueOf(wip.getMileage()));
		// Removed before any repost so that a second updateForm never starts a second tick chain.
		handler.removeCallbacks(timerTick);
		if (wip.isTimerRunning)
		{
			handler.postDelayed(timerTick, 1000);
		}
		updating = false;
	}

	private static void pickTimer()
	{
		// Row 0 is Add Timer and row i + 1 is timer i, so the checked row is TmrToDisp + 1.
		String[] items = new String[WIP.size() + 1];
		items[0] = ATCThis.getString(R.string.AddTimer);
		for (int i = 0; i < WIP.size(); i++)
		{
			items[i + 1] = WIP.get(i).TimerName;
		}
		new AlertDialog.Builder(ATCThis).setTitle(R.string.timer_prompt).setSingleChoiceItems(items, TmrToDisp + 1,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						dialog.dismiss();
						if (item > 0)
						{
							TmrToDisp = item - 1;
							saveTimers();
							updateForm();
						}
						else if (ComConstants.showAds)
						{
							// The free version keeps a single timer.
							Toast.makeText(ATCThis, R.string.PaidVersionRequired, Toast.LENGTH_LONG).show();
						}
						else
						{
							// WIP.add reports the new timer's index, which becomes the one shown.
							WIP.add(ATCThis, new ArrayListWIP.OnTimerAddedListener()
							{
								public void onTimerAdded(int index)
								{
									TmrToDisp = index;
									saveTimers();
									updateForm();
								}
							});
						}
					}
				}).show();
	}

	/**
	 * Records the current timer at the end of the history, then resets it the way PingService's
	 * done does.
	 */
	static void timerDone()
	{
		WorkInProgress wip = currentTimer();
		// A running timer is first stopped through setRunning, with null start labels.
		if (wip.isTimerRunning)
		{
			wip.setRunning(ATCThis, false, -1, btnStart, handler, timerTick, lblTimer, null, null,
					settings.getBoolean("NotificationIconEnabled", true), TmrToDisp, settings.getInt("NotificationStyle", 0),
					ComConstants.showAds, false, true);
		}
		// The entry is built from the timer, with the auto-lunch and minimum time settings.
		HistoryEntry entry = new HistoryEntry(wip, settings.getLong("MinTimeBeforeAutoLunch", 0),
				settings.getLong("AutoLunchLength", 0), settings.getLong("MinimumTime", 0));
		HistoryList.add(entry);
		// Saves only the new entry, at the last index, and the new length, rather than rewriting
		// the whole list.
		entry.saveNowWithLength(ATCThis, HistoryList.size() - 1, HistoryList.size());

		wip.PreviousTimeSegment = 0;
		wip.BeginningOfTimer = 0;
		wip.StartTime = 0;
		// The rate goes back to the timer's own default, or to the app default when the timer has
		// none.
		if (wip.TimerDefaultRateName.equals(""))
			wip.RateName = settings.getString("DefaultRateName", ATCThis.getString(R.string.DefaultRateName));
		else
			wip.RateName = wip.TimerDefaultRateName;
		wip.EndTime = 0;
		// The next job starts from the last odometer reading.
		wip.MileageStart = wip.MileageStop;
		wip.Note = "";
		wip.JobName = "";
		wip.Description = "";
		wip.saveNow(ATCThis, TmrToDisp);
		updateForm();
		// Shows the new history row.
		refreshLists();
	}

	// ---- Names, Descriptions and Rates pages ----

	static class NameAndSubName
	{
		String Name = "";
		String SubName = "";

		NameAndSubName(String name, String subName)
		{
			Name = name;
			SubName = subName;
		}

		@Override
		public String toString()
		{
			// Name "Main St" with sub-name "Repair" shows as "Main St - Repair"; an empty sub-name
			// shows the name alone.
			return SubName.equals("") ? Name : Name + " - " + SubName;
		}
	}

	public static View createFragmentNames()
	{
		return createNameListPage(JobNameList, namesAdapter, false);
	}

	public static View createFragmentDesc()
	{
		return createNameListPage(JobDescriptionList, descAdapter, true);
	}

	private static View createNameListPage(final ArrayList<NameAndSubName> list, ArrayAdapter<String> adapter, final boolean isDescription)
	{
		// Adding asks for a name and then a sub-name; an empty name stops there, while an empty
		// sub-name is kept.
		return createListPage(list, adapter, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new CustomDialog(ATCThis, "", new CustomDialog.ReadyListener()
				{
					public void ready(final String name)
					{
						if (name.equals(""))
						{
							return;
						}
						new CustomDialog(ATCThis, "", new CustomDialog.ReadyListener()
						{
							public void ready(String subName)
							{
								list.add(new NameAndSubName(name, subName));
								saveLists();
								refreshLists();
							}
						}, ATCThis.getString(R.string.dialogSubName), "", "", 0).show();
					}
				}, ATCThis.getString(R.string.dialogName), "", "", 0).show();
			}
		}, new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The name goes into its field, and the sub-name into the other one when that is
				// empty, as EditHistoryPage's pick buttons do.
				NameAndSubName item = list.get(position);
				WorkInProgress wip = currentTimer();
				if (isDescription)
				{
					wip.SetCurrentDescription(item.Name, txtJobDescription);
					if (!item.SubName.equals("") && wip.JobName.equals(""))
						wip.SetCurrentJob(item.SubName, txtJobName);
				}
				else
				{
					wip.SetCurrentJob(item.Name, txtJobName);
					if (!item.SubName.equals("") && wip.Description.equals(""))
						wip.SetCurrentDescription(item.SubName, txtJobDescription);
				}
				// Saves the timer and returns to the Timer page to show the result.
				wip.saveNow(ATCThis, TmrToDisp);
				pager.setCurrentItem(0);
			}
		});
	}

	public static View createFragmentRates()
	{
		return createListPage(ListOfRates, ratesAdapter, new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new CustomDialog(ATCThis, "", new CustomDialog.ReadyListener()
				{
					public void ready(final String name)
					{
						if (name.equals(""))
						{
							return;
						}
						// The second picker holds the hundredths of the rate.
						new HoursInputDialog(ATCThis, new HoursInputDialog.ReadyListener()
						{
							public void ready(int hours, int minutes)
							{
								ChargeOutCode rate = new ChargeOutCode();
								rate.Name = name;
								// Pickers at 12 and 50 give a rate of 12.5.
								rate.Rate = hours + minutes / 100f;
								ListOfRates.add(rate);
								saveLists();
								refreshLists();
								// Redraws the Timer page so its spinner lists the new rate.
								updateForm();
							}
						}, ATCThis.getString(R.string.dialogRate), 0, 0, true, 1).show();
					}
				}, ATCThis.getString(R.string.dialogRateName), "", "", 0).show();
			}
		}, null);
	}

	/**
	 * A list page: the Add button (or, without one, History's Export and Rebuild buttons) over the
	 * list, where a long press deletes.
	 */
	private static View createListPage(final ArrayList<?> list, ArrayAdapter<String> adapter, View.OnClickListener onAdd,
			AdapterView.OnItemClickListener onTap)
	{
		// Each page inflates the same listpage layout with no parent.
		View rootView = ATCThis.getLayoutInflater().inflate(R.layout.listpage, null);
		Button btnAdd = (Button) rootView.findViewById(R.id.btnListAdd);
		Button btnExport = (Button) rootView.findViewById(R.id.btnListExport);
		Button btnRebuild = (Button) rootView.findViewById(R.id.btnListRebuild);
		if (onAdd != null)
		{
			btnAdd.setOnClickListener(onAdd);
			btnExport.setVisibility(View.GONE);
			btnRebuild.setVisibility(View.GONE);
		}
		else if (list == HistoryList)
		{
			btnAdd.setVisibility(View.GONE);
			btnExport.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startExport();
				}
			});
			btnRebuild.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					rebuildHistory();
				}
			});
		}
		ListView listView = (ListView) rootView.findViewById(R.id.pageList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onTap);
		// A long press deletes at once, with no confirm, and the list's identity picks how it is
		// saved.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				list.remove(position);
				if (list == HistoryList)
					saveHistory();
				else
					saveLists();
				refreshLists();
				// A deleted rate also drops out of the Timer page spinner.
				updateForm();
				return true;
			}
		});
		return rootView;
	}

	// ---- History page ----

	public static View createFragmentSectionHistory()
	{
		return createListPage(HistoryList, historyAdapter, null, new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openEditHistory(position);
			}
		});
	}

	/**
	 * Copies the entry and the lists its pickers need into a bundle, then shows EditHistoryPage in
	 * editHistoryContainer on the back stack; the save comes back through mHistorySaveListener
	 * with the same menuInfoID.
	 */
	static void openEditHistory(int index)
	{
		HistoryEntry entry = HistoryList.get(index);
		Bundle b = new Bundle();
		b.putInt("menuInfoID", index);
		b.putString("HistoryListJobName", entry.JobName);
		b.putString("HistoryListTimerName", entry.TimerName);
		b.putBoolean("HistoryListExported", entry.Exported);
		b.putString("HistoryListDescription", entry.Description);
		b.putLong("HistoryListDuration", entry.Duration);
		b.putLong("HistoryListEndTime", entry.EndTime);
		b.putLong("HistoryListStartTime", entry.StartTime);
		b.putLong("HistoryListMileageStart", entry.MileageStart);
		b.putLong("HistoryListMileageStop", entry.MileageStop);
		b.putString("HistoryListRateName", entry.RateName);
		b.putString("HistoryListNote", entry.Note);
		b.putStringArray("RateNameList", rateNames());
		String[] timerNames = new String[WIP.size()];
		for (int i = 0; i < timerNames.length; i++)
		{
			timerNames[i] = WIP.get(i).TimerName;
		}
		b.putStringArray("TimerNameList", timerNames);
		putNameList(null, b, JobNameList, "JobNameList");
		putNameList(null, b, JobDescriptionList, "JobDescriptionList");
		b.putString("DateFormatString", settings.getString("DateFormatString", ""));
		b.putLong("settingsRoundingValue", settings.getLong("settingsRoundingValue", 0));
		EditHistoryPage page = new EditHistoryPage();
		page.setArguments(b);
		ATCThis.getSupportFragmentManager().beginTransaction().replace(R.id.editHistoryContainer, page)
				.addToBackStack(null).commit();
	}

	static final EditHistoryPage.OnHistoryEntrySaveListener mHistorySaveListener = new EditHistoryPage.OnHistoryEntrySaveListener()
	{
		public void OnHistoryEntrySave(Bundle b, boolean cancelling, Fragment editHistoryThis)
		{
			// A cancelled edit changes nothing.
			if (cancelling)
			{
				return;
			}
			int index = b.getInt("menuInfoID");
			HistoryEntry entry = HistoryList.get(index);
			entry.JobName = b.getString("HistoryListJobName");
			entry.TimerName = b.getString("HistoryListTimerName");
			entry.Exported = b.getBoolean("HistoryListExported");
			entry.Description = b.getString("HistoryListDescription");
			entry.Duration = b.getLong("HistoryListDuration");
			entry.EndTime = b.getLong("HistoryListEndTime");
			entry.StartTime = b.getLong("HistoryListStartTime");
			entry.MileageStart = b.getLong("HistoryListMileageStart");
			entry.MileageStop = b.getLong("HistoryListMileageStop");
			entry.RateName = b.getString("HistoryListRateName");
			entry.Note = b.getString("HistoryListNote");
			// Saves only the edited entry, at its index.
			entry.saveNow(ATCThis, index);
			refreshLists();
		}
	};

	/**
	 * Drops each entry equal to an earlier one, one entry a step so that the dialog shows the
	 * progress, then rewrites the stored list.
	 */
	static void rebuildHistory()
	{
		final DialogRebuildHistory dialog = new DialogRebuildHistory();
		Bundle args = new Bundle();
		args.putInt("title", R.string.lblRebuildHistory);
		args.putString("message", ATCThis.getString(R.string.RebuildHistoryMessage));
		args.putInt("myRebuildHistoryFileListLength", HistoryList.size());
		dialog.setArguments(args);
		dialog.show(ATCThis.getSupportFragmentManager(), "rebuildHistoryDialog");
		final ArrayList<HistoryEntry> kept = new ArrayList<HistoryEntry>();
		final String dateFormat = settings.getString("DateFormatString", "");
		final long rounding = settings.getLong("settingsRoundingValue", 0);
		// One entry is checked per posted message, so the main thread can draw the dialog's
		// progress between steps. For example, with three entries where the third equals the
		// first, two are kept and one is dropped.
		handler.post(new Runnable()
		{
			int next = 0;

			public void run()
			{
				if (next < HistoryList.size())
				{
					HistoryEntry entry = HistoryList.get(next++);
					boolean duplicate = false;
					for (HistoryEntry earlier : kept)
					{
						// Compares by isEqual with the date format and rounding, and goes on
						// through the whole kept list even after a match.
						duplicate = duplicate || entry.isEqual(ATCThis, earlier, dateFormat, rounding, ComConstants.DISPLAY_NORMAL);
					}
					if (!duplicate)
					{
						kept.add(entry);
					}
					dialog.setProgress(next);
					handler.post(this);
				}
				else
				{
					int dropped = HistoryList.size() - kept.size();
					HistoryList.clear();
					HistoryList.addAll(kept);
					saveHistory();
					refreshLists();
					dialog.dismiss();
					Toast.makeText(ATCThis, ATCThis.getString(R.string.RebuildHistoryDone, dropped), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	// ---- Export ----

	/**
	 * The start of the work segment holding the given time.
	 */
	static long segmentStart(long time)
	{
		long beginning = settings.getLong("WorkSegmentBeginning", 0);
		long length = settings.getLong("WorkSegmentLength", 7 * DAY);
		// floor works for times before the beginning too: with a 7-day length, 10 days after gives
		// beginning + 7 days, and 3 days before gives floor(-3/7) = -1, so beginning - 7 days.
		return beginning + (long) Math.floor((time - beginning) / (double) length) * length;
	}

	static void startExport()
	{
		// The start dialog opens on the first day of the current segment.
		showExportDate(R.string.ExportDateStart, segmentStart(System.currentTimeMillis()),
				ComConstants.ACTION_GET_DATESTARTEXPORT_LISTENER);
	}

	private static void showExportDate(int title, long initialTime, String listenerAction)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		bundle.putLong("initialtime", initialTime);
		bundle.putString("listenerAction", listenerAction);
		exportDialog = new DialogDate();
		exportDialog.setArguments(bundle);
		exportDialog.show(ATCThis.getSupportFragmentManager(), "exportDateDialog");
	}

	private static long dayStart(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar c = Calendar.getInstance();
		// clear drops the time fields, so the result is local midnight of that date.
		c.clear();
		c.set(year, monthOfYear, dayOfMonth);
		return c.getTimeInMillis();
	}

	static final DatePickerDialog.OnDateSetListener mExportStartListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			exportFrom = dayStart(year, monthOfYear, dayOfMonth);
			// The end dialog opens on the last millisecond of the current segment.
			showExportDate(R.string.ExportDateEnd, segmentStart(System.currentTimeMillis())
					+ settings.getLong("WorkSegmentLength", 7 * DAY) - 1, ComConstants.ACTION_GET_DATEENDEXPORT_LISTENER);
		}
	};

	static final DatePickerDialog.OnDateSetListener mExportEndListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// The range ends on the last millisecond of the chosen day, dayStart plus DAY minus 1.
			exportHistory(exportFrom, dayStart(year, monthOfYear, dayOfMonth) + DAY - 1);
		}
	};

	/**
	 * Pay for an entry of the given length that starts after 'before' worked in its segment:
	 * hours past OTLengthMillis at OvertimeRatio, past DTLengthMillis at DoubletimeRatio (0 is off).
	 */
	static double pay(long before, long duration, double rate)
	{
		// A setting of 0 becomes Long.MAX_VALUE, so that band never starts. With OT at 40 h, DT
		// off, 38 h before, 4 h worked, rate 20 and ratio 1.5: overtime is 2 h, double time 0, and
		// pay is 20 × (4 − 2 + 2 × 1.5) = 100.
		long otStart = settings.getLong("OTLengthMillis", 0) == 0 ? Long.MAX_VALUE : settings.getLong("OTLengthMillis", 0);
		long dtStart = settings.getLong("DTLengthMillis", 0) == 0 ? Long.MAX_VALUE : settings.getLong("DTLengthMillis", 0);
		long doubleTime = overlap(before, before + duration, dtStart, Long.MAX_VALUE);
		long overtime = overlap(before, before + duration, otStart, dtStart);
		return rate * (duration - overtime - doubleTime + overtime * settings.getFloat("OvertimeRatio", 1)
				+ doubleTime * settings.getFloat("DoubletimeRatio", 1)) / 3600000.0;
	}

	private static long overlap(long start1, long end1, long start2, long end2)
	{
		// Length of the shared part of two ranges, or 0 when they do not meet.
		return Math.max(0, Math.min(end1, end2) - Math.max(start1, start2));
	}

	private static String joinDistinct(String joined, String part, String joiner)
	{
		// The joiner is padded on both sides so only whole parts match: with joined "a / b" and
		// joiner " / ", part "b" leaves it as it is, "c" gives "a / b / c", and an empty part is
		// skipped.
		if (part.equals("") || (joiner + joined + joiner).contains(joiner + part + joiner))
		{
			return joined;
		}
		return joined.equals("") ? part : joined + joiner + part;
	}

	/**
	 * Writes the entries that end between from and to, as the export settings say, then saves or
	 * sends the file. Returns the file, or null when it could not be written.
	 */
	static File exportHistory(long from, long to)
	{
		long rounding = settings.getLong("settingsRoundingValue", 0);
		int consolidate = settings.getInt("AndroidTimeCardConsolidateValue", 11);
		String joiner = settings.getString("AndroidTimeCardsettingsConsolidateCharText", "");
		// OvertimeCalcPolicy 0 counts all timers as one person, 1 each timer apart.
		boolean perTimer = settings.getInt("OvertimeCalcPolicy", 0) == 1;
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);

		// In time order, so that overtime counts what was worked before each entry in its segment,
		// in range or not.
		ArrayList<HistoryEntry> sorted = new ArrayList<HistoryEntry>(HistoryList);
		Collections.sort(sorted, new Comparator<HistoryEntry>()
		{
			public int compare(HistoryEntry a, HistoryEntry b)
			{
				return Long.compare(a.EndTime, b.EndTime);
			}
		});
		// Time worked so far in each segment, keyed by the segment start plus the timer name when
		// per timer.
		HashMap<String, Long> worked = new HashMap<String, Long>();
		LinkedHashMap<String, HistoryEntry> rows = new LinkedHashMap<String, HistoryEntry>();
		ArrayList<HistoryEntry> exported = new ArrayList<HistoryEntry>();
		for (HistoryEntry entry : sorted)
		{
			long duration = entry.GetDuration(rounding);
			String segment = segmentStart(entry.EndTime) + (perTimer ? entry.TimerName : "");
			// The running total grows for every entry, including those outside the range, before
			// the range check skips them.
			long before = worked.containsKey(segment) ? worked.get(segment) : 0;
			worked.put(segment, before + duration);
			if (entry.EndTime < from || entry.EndTime > to)
			{
				continue;
			}
			double rate = 0;
			// The last rate with a matching name wins; an unknown rate name pays 0.
			for (ChargeOutCode code : ListOfRates)
			{
				if (code.Name.equals(entry.RateName))
				{
					rate = code.Rate;
				}
			}
			// 10 merges by job name, 9 by job name and day, 8 by job name, day and description.
			String key;
			switch (consolidate)
			{
				case 10: key = entry.JobName; break;
				case 9: key = entry.JobName + "\n" + day.format(new Date(entry.EndTime)); break;
				case 8: key = entry.JobName + "\n" + day.format(new Date(entry.EndTime)) + "\n" + entry.Description; break;
				// Any other value, such as the default 11, keys by the current row count, so each
				// entry gets its own row.
				default: key = String.valueOf(rows.size());
			}
			HistoryEntry row = rows.get(key);
			if (row == null)
			{
				row = new HistoryEntry();
				row.TimerName = entry.TimerName;
				row.JobName = entry.JobName;
				row.Description = entry.Description;
				row.Note = entry.Note;
				row.StartTime = entry.StartTime;
				row.EndTime = entry.EndTime;
				row.RateName = entry.RateName;
				rows.put(key, row);
			}
			else
			{
				// A merged row spans the earliest start to the latest end of its entries.
				row.StartTime = Math.min(row.StartTime, entry.StartTime);
				row.EndTime = Math.max(row.EndTime, entry.EndTime);
				row.Description = joinDistinct(row.Description, entry.Description, joiner);
				row.Note = joinDistinct(row.Note, entry.Note, joiner);
			}
			row.Duration += duration;
			// MileageStop collects each entry's distance, its stop minus its start.
			row.MileageStop += entry.MileageStop - entry.MileageStart;
			row.TempPay += pay(before, duration, rate);
			exported.add(entry);
		}

		String[] labels = ATCThis.getResources().getStringArray(R.array.DefaultFieldLabels);
		int[] flm = getFLM();
		// Format 1 writes an HTML table; any other value writes CSV.
		boolean html = settings.getInt("settingsExportFormat", 0) == 1;
		StringBuilder out = new StringBuilder(html ? "<html><body><table border=\"1\">\n" : "");
		ArrayList<String> cells = new ArrayList<String>();
		// flm gives the column order, and a negative value hides that field; flm {1, 8, -1} gives
		// the columns job and duration.
		for (int field : flm)
		{
			if (field >= 0)
			{
				cells.add(labels[field]);
			}
		}
		// Header row of field labels, in th cells for HTML.
		appendRow(out, cells, html ? "th" : null);
		for (HistoryEntry row : rows.values())
		{
			cells.clear();
			for (int field : flm)
			{
				if (field >= 0)
				{
					cells.add(fieldValue(field, row, rounding));
				}
			}
			appendRow(out, cells, html ? "td" : null);
		}
		out.append(html ? "</table></body></html>\n" : "");

		// Written to the app's external files directory under a timestamped name such as
		// TimeCard_yyyyMMdd_HHmmss.csv.
		File file = new File(ATCThis.getExternalFilesDir(null), "TimeCard_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + (html ? ".html" : ".csv"));
		try
		{
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(out.toString());
			writer.close();
		}
		catch (IOException e)
		{
			// On a write failure no entry is marked exported and the method returns null.
			Toast.makeText(ATCThis, e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
		// Entries are marked exported only after the file is written, and the whole history is
		// then saved.
		for (HistoryEntry entry : exported)
		{
			entry.Exported = true;
		}
		saveHistory();

		// A value of 1 sends the file through a FileProvider URI to the e-mail address setting;
		// anything else only reports the saved path.
		if (settings.getInt("AndroidTimeCardWriteExportWhere", 0) == 1)
		{
			ArrayList<Uri> streams = new ArrayList<Uri>();
			streams.add(FileProvider.getUriForFile(ATCThis, ATCThis.getPackageName() + ".fileprovider", file));
			Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
					.putExtra(Intent.EXTRA_EMAIL, new String[] {settings.getString("AndroidTimeCardsettingsEmailText", "")})
					.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try
			{
				ATCThis.startActivity(send);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(ATCThis, R.string.ExportNoApp, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(ATCThis, ATCThis.getString(R.string.ExportSaved, file.getPath()), Toast.LENGTH_LONG).show();
		}
		return file;
	}

	/**
	 * The value of field number 'field' of DefaultFieldLabels: timer, job, description, note,
	 * start date, start time, end date, end time, duration, rate name, pay, mileage.
	 */
	private static String fieldValue(int field, HistoryEntry row, long rounding)
	{
		String dateFormat = settings.getString("DateFormatString", "");
		switch (field)
		{
			case 0: return row.TimerName;
			case 1: return row.JobName;
			case 2: return row.Description;
			case 3: return row.Note;
			case 4: return row.getStartDateString(dateFormat);
			case 5: return row.getStartTimeString(ATCThis, rounding, ComConstants.DISPLAY_NORMAL);
			case 6: return row.getEndDateString(dateFormat);
			case 7: return row.getEndTimeString(ATCThis, rounding, ComConstants.DISPLAY_NORMAL);
			case 8: return row.getDurationTimeString(rounding, ComConstants.DISPLAY_NORMAL);
			case 9: return row.RateName;
			// Locale.US keeps a dot as the decimal mark in exports, whatever the device locale.
			case 10: return settings.getString("CurrencyChar", "") + String.format(Locale.US, "%.2f", row.TempPay);
			default: return String.valueOf(row.getMileage());
		}
	}

	/**
	 * A CSV line, or with a cell tag an HTML table row.
	 */
	private static void appendRow(StringBuilder out, List<String> cells, String tag)
	{
		for (int i = 0; i < cells.size(); i++)
		{
			String cell = cells.get(i);
			if (tag != null)
			{
				// HTML cells are escaped with htmlEncode, and the first cell opens the row.
				out.append(i == 0 ? "<tr>" : "").append("<" + tag + ">").append(TextUtils.htmlEncode(cell)).append("</" + tag + ">");
			}
			else
			{
				// CSV cells with a comma, quote or newline are quoted with their quotes doubled:
				// a,b becomes "a,b" and a"b becomes "a""b".
				boolean quote = cell.contains(",") || cell.contains("\"") || cell.contains("\n");
				out.append(i == 0 ? "" : ",").append(quote ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
			}
		}
		out.append(tag != null ? "</tr>\n" : "\n");
	}

	/**
	 * Orders timers by name, ascending.
	 */
	public static class WIPAscNameComparator implements Comparator<WorkInProgress>
	{
		public int compare(WorkInProgress a, WorkInProgress b)
		{
			// String.compareTo compares UTF-16 code units, so it is case-sensitive and "Zed" sorts
			// before "apple".
			return a.TimerName.compareTo(b.TimerName);
		}
	}
}
