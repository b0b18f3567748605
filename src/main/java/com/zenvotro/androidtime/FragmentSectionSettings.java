/*
 * Shows and edits the time-card settings page. onCreateView unpacks every setting from the
 * fragment arguments, using flat keys and indexed keys, then fills the widgets and wires click,
 * radio, spinner and dialog listeners that write each choice straight into fields. Durations are
 * kept in milliseconds and shown as hours to two decimals, whole days or whole minutes; each
 * dialog callback converts back and refreshes its button. When the page is paused, stopped, or
 * hidden while resumed, SaveIfNeededAndExit packs the fields and the live text boxes into a Bundle
 * and hands it to AndroidTimeCard.loadSettings. Side paths reorder export fields in another
 * activity, open system settings for the default share app, and show or remove notifications for
 * running timers.
 */
package com.zenvotro.androidtime;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvotro.common.CustomDialog;
import com.zenvotro.common.HoursInputDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class FragmentSectionSettings extends Fragment
{
	/**
	 * Name of the rate picked in the hourly-rate spinner. It is filled from the arguments and
	 * replaced by whatever item the spinner reports as selected.
	 */
	private String DefaultRateName;
	/**
	 * TempPassword holds the first entry of the two-step password dialog until the confirmation
	 * arrives. Password is the value shown masked and saved back.
	 */
	String TempPassword, Password;
	/**
	 * Parallel arrays: index i of ListOfDateFormats is the stored format string, and index i of
	 * ListOfDateFormatsDisplay is the text the spinner shows for it.
	 */
	private static String[] ListOfDateFormats, ListOfDateFormatsDisplay;
	/**
	 * Read from the arguments, handed to the field list activity, replaced by its result and saved
	 * back under the same key.
	 */
	private int[] FLM;
	private String[] FieldLabels;
	private String[] DefaultFieldLabels;
	/**
	 * 0 checks the same-person radio and 1 checks the different-people radio. Other values leave
	 * both radios unchecked.
	 */
	private int OvertimeCalcPolicy;
	/**
	 * Multiplier shown to two decimals. It is edited through an hours/minutes dialog whose minutes
	 * part carries the hundredths.
	 */
	private double OvertimeRatio;
	private double DoubletimeRatio;
	
	/**
	 * Milliseconds, as is MinTimeBeforeAutoLunch and AutoLunchLength below.
	 */
	private long MinimumTime;
	private String DateFormatString;
	
	private long MinTimeBeforeAutoLunch;
	private long AutoLunchLength;
	private String CurrencyChar;

	/**
	 * Static, so it is shared by every instance and rebuilt on each onCreateView.
	 */
	private static ChargeOutCode[] ListOfRates;
	
	/**
	 * Scroll position saved before the field list activity opens and restored after it returns.
	 */
	private int ScrollViewScrollY;
	
	/**
	 * Running and stopped work items rebuilt from the arguments. The notification checkbox walks
	 * this list to show or remove notifications.
	 */
	private static ArrayList<WorkInProgress> WIP;
	
	/**
	 * Index into WIP of the timer whose notification is shown when NotificationStyle is 1.
	 */
	int TmrToDisp;
	
	/**
	 * The most recently created view's fragment, returned by getThis.
	 */
	static FragmentSectionSettings settingsThis;
	
	/**
	 * Codes for the four consolidation radios. The chosen code is kept in ConsolidateValue and
	 * saved under AndroidTimeCardConsolidateValue.
	 */
	private final static int CONSOLIDATE_NAMEDAYDESCRIPTION=8;
	private final static int CONSOLIDATE_NAMEDAY=9;
	private final static int CONSOLIDATE_NAME=10;
	private final static int CONSOLIDATE_NONE=11;
	
	private int ConsolidateValue;
	
	
	String AndroidTimeCardtxtJobName;
	String AndroidTimeCardsettingsEmailText;
	String AndroidTimeCardsettingsConsolidateCharText;
	boolean AndroidTimeCardNotificationIconEnabled;
	/**
	 * 1 means export direct. Any other value is treated as SD card, both when the radio is checked
	 * and in the radio listener.
	 */
	int AndroidTimeCardExportWhere;
	int AndroidTimeCardConsolidateValue;
	/**
	 * Rounding step in milliseconds. It is displayed and edited in whole minutes.
	 */
	long AndroidTimeCardsettingsRoundingValue;
	boolean ShowAds;
	int NotificationStyle;
	int settingsExportFormat;
	long settingsRoundingValue;
	
	/**
	 * Start of the work segment in epoch milliseconds. WorkSegmentLength is a whole number of days
	 * in milliseconds.
	 */
	long WorkSegmentBeginning;
	long WorkSegmentLength;
	/**
	 * Hours before overtime and double time, in milliseconds. A value of 0 means the threshold is
	 * off.
	 */
	long OTLengthMillis;
	long DTLengthMillis;
	
/**
 * While Cancelling is true, SaveIfNeededAndExit skips building the bundle. AlreadySaved only stops
 * onStop from saving a second time.
 */
private boolean Cancelling =false;
private boolean AlreadySaved=false;
	
	/**
	 * Set on the first focus change of the notification checkbox, so the second change can drop
	 * its touch focusability.
	 */
	boolean focusChangedOnce=false;
	
	/**
	 * Request code for the field list activity, matched in onActivityResult.
	 */
	static final int FIELD_LIST = 46;
	
	
	/**
	 * A single date dialog instance is reused for every tap on the segment-beginning button.
	 */
	final DialogDate exportStartDialog = new DialogDate();
	
	/**
	 * Rebinds mBeginDateListener on the shared date dialog when a broadcast with the same action
	 * string arrives. That action is also handed to the dialog as its listenerAction argument.
	 */
	public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ComConstants.ACTION_SETTINGSPAGE_GET_DATESTARTEXPORT_LISTENER.equals(intent.getAction())) {
				exportStartDialog.setOnDateSetListener(mBeginDateListener);
			}
		}	
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(ComConstants.ACTION_SETTINGSPAGE_GET_DATESTARTEXPORT_LISTENER);
		// Registered on the application context, not the activity. The unregister in onDestroy
		// must use the same context.
		getActivity().getApplicationContext().registerReceiver(mMessageReceiver,intentFilter);
	}

	Button btnRoundingValue;
	
	Button btnPasswordSet;
	TextView txtPassword;
	EditText settingsEmailText;
	EditText settingsConsolidateCharText;
	Spinner settingsHourlyRate,settingsDateFormat;
	Button settingsSegmentBeginning,settingsSegmentLength, settingsBeforeOT;
	Button settingsBeforeDT, settingsAutoLunch, settingsMinimumJobLength, settingsMinTimeBeforeAutoLunch, settingsOTRatioButton, settingsDTRatioButton;
	RadioButton radio_ExportDirect,radio_ExportSDCard,radio_ExportCSV,radio_ExportHTML,radio_NotificationStyleAll,radio_NotificationStyleOne,radio_OTCalcPolicySamePerson,radio_OTCalcPolicyDifferentPeople;
	RadioButton radio_none,radio_name,radio_nameandday,radio_namedayanddescription;
	ImageView btnExportFields;
	Button btnExportAppName;
	TextView lblExportFields;
	ScrollView settingScroll;
	
	EditText settingsCurrencyCharText;
	CheckBox chkNotificationIconEnabled;
	CheckBox chkUseSDCardEnabled;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater,container,savedInstanceState);
		final View rootView = inflater.inflate(R.layout.settingspage, container, false);
		
		// Publish this instance for getThis before any other setup runs.
		settingsThis = this;
		
final	Bundle myBundle = getArguments();
		
		// Keys must match the ones AndroidTimeCard puts into the arguments. Missing numeric keys
		// read as 0 or false, and missing strings read as null.
		AndroidTimeCardtxtJobName = myBundle.getString("AndroidTimeCardtxtJobName");
		AndroidTimeCardsettingsEmailText = myBundle.getString("AndroidTimeCardsettingsEmailText");
		AndroidTimeCardsettingsConsolidateCharText = myBundle.getString("AndroidTimeCardsettingsConsolidateCharText");
		AndroidTimeCardNotificationIconEnabled = myBundle.getBoolean("AndroidTimeCardNotificationIconEnabled");
		AndroidTimeCardExportWhere = myBundle.getInt("AndroidTimeCardWriteExportWhere");
		AndroidTimeCardConsolidateValue = myBundle.getInt("AndroidTimeCardConsolidateValue");
		AndroidTimeCardsettingsRoundingValue = myBundle.getLong("AndroidTimeCardsettingsRoundingValue");
		WorkSegmentBeginning = myBundle.getLong("WorkSegmentBeginning");
		WorkSegmentLength = myBundle.getLong("WorkSegmentLength");
		OTLengthMillis = myBundle.getLong("OTLengthMillis");
		DTLengthMillis = myBundle.getLong("DTLengthMillis");
		settingsExportFormat = myBundle.getInt("settingsExportFormat");
		Password = myBundle.getString("Password");
		NotificationStyle = myBundle.getInt("NotificationStyle");
		ShowAds = myBundle.getBoolean("ShowAds");
		settingsRoundingValue = myBundle.getLong("settingsRoundingValue");
		CurrencyChar = myBundle.getString("CurrencyChar");
		AutoLunchLength = myBundle.getLong("AutoLunchLength");
		MinTimeBeforeAutoLunch = myBundle.getLong("MinTimeBeforeAutoLunch");
		MinimumTime = myBundle.getLong("MinimumTime");
		DateFormatString = myBundle.getString("DateFormatString");
		OvertimeRatio = myBundle.getFloat("OvertimeRatio");
		DoubletimeRatio = myBundle.getFloat("DoubletimeRatio");
		OvertimeCalcPolicy = myBundle.getInt("OvertimeCalcPolicy");
		
		// A missing length key reads as 0 and gives empty arrays. Entries are then read from
		// indexed keys such as ListOfDateFormats0, ListOfDateFormats1, and so on.
		ListOfDateFormats = new String[myBundle.getInt("ListOfDateFormatsLen")];
		ListOfDateFormatsDisplay = new String[myBundle.getInt("ListOfDateFormatsLen")];
		
		for (int i=0; i< ListOfDateFormats.length;i++)
		{
			ListOfDateFormats[i] = myBundle.getString("ListOfDateFormats" + i);
			ListOfDateFormatsDisplay[i] = myBundle.getString("ListOfDateFormatsDisplay" + i);
		}
		
		
		// Each work item arrives as a set of indexed keys, for example WIPStartTime2 for the third
		// item. WIPLen gives the count and defaults to 0.
		WIP = new ArrayList<WorkInProgress>(0);
		for (int j=0;j<myBundle.getInt("WIPLen",0);j++)
		{
			// DefaultRateName is assigned from the bundle only further down. RateName is
			// overwritten from WIPRateName right after construction.
			WorkInProgress newWIP = new WorkInProgress(DefaultRateName,false, null);
			
			newWIP.BeginningOfTimer = myBundle.getLong("WIPBeginningOfTimer" + j);
			newWIP.EndTime = myBundle.getLong("WIPEndTime" + j);
			newWIP.StartTime = myBundle.getLong("WIPStartTime" + j);
			newWIP.MileageStart = myBundle.getLong("WIPMileageStart" + j);
			newWIP.MileageStop = myBundle.getLong("WIPMileageStop" + j);
			newWIP.isTimerRunning = myBundle.getBoolean("WIPisTimerRunning" + j);
			newWIP.NotificationID = myBundle.getInt("WIPNotificationID" + j);
			newWIP.PreviousTimeSegment = myBundle.getLong("WIPPreviousTimeSegment" + j);
			newWIP.RateName = myBundle.getString("WIPRateName" + j);
			newWIP.Note = myBundle.getString("WIPNote" + j);
			newWIP.TimerName = myBundle.getString("WIPTimerName" + j);
			newWIP.Description = myBundle.getString("WIPDescription" + j);
			newWIP.JobName = myBundle.getString("WIPJobName" + j);
			
			WIP.add(newWIP);
		}
		
		TmrToDisp = myBundle.getInt("TmrToDisp",0);

		// Rates arrive as indexed name/rate pairs. Each rate float is stored into the
		// ChargeOutCode.
		ListOfRates = new ChargeOutCode[myBundle.getInt("ListOfRatesLen")];
		for (int i=0;i<ListOfRates.length;i++)
		{
			ListOfRates[i] = new ChargeOutCode();
			ListOfRates[i].Name = myBundle.getString("ListOfRatesName" + i);
			ListOfRates[i].Rate = myBundle.getFloat("ListOfRatesRate" + i);
		}

		DefaultRateName = myBundle.getString("DefaultRateName");
		
		
		FLM = myBundle.getIntArray("FLM");
		FieldLabels = myBundle.getStringArray("FieldLabels");
		DefaultFieldLabels = myBundle.getStringArray("DefaultFieldLabels");
		
		settingsSegmentBeginning = (Button) rootView.findViewById(R.id.settingsSegmentBeginning);
		settingsSegmentLength = (Button) rootView.findViewById(R.id.settingsSegmentLength);
		settingsBeforeOT = (Button) rootView.findViewById(R.id.settingsBeforeOT);
		settingsBeforeDT = (Button) rootView.findViewById(R.id.settingsBeforeDT);
		btnPasswordSet = (Button) rootView.findViewById(R.id.PasswordSet);
		txtPassword = (TextView) rootView.findViewById(R.id.Password);
		// Must run after txtPassword is found, because it writes the masked password into that
		// view.
		UpdatePassword();
		btnRoundingValue = (Button) rootView.findViewById(R.id.settingsbtnRoundingValue);
		
		
		settingsEmailText = (EditText) rootView.findViewById(R.id.settingsEmailText);
		settingsConsolidateCharText = (EditText) rootView.findViewById(R.id.settingsConsolidateCharText);
		radio_namedayanddescription = (RadioButton) rootView.findViewById(R.id.radio_namedayanddescription);
		radio_NotificationStyleAll = (RadioButton) rootView.findViewById(R.id.radio_NotifStyleAll);
		radio_NotificationStyleOne = (RadioButton) rootView.findViewById(R.id.radio_NotifStyleOne);
		radio_nameandday = (RadioButton) rootView.findViewById(R.id.radio_nameandday);
		radio_name = (RadioButton) rootView.findViewById(R.id.radio_name);
		radio_none = (RadioButton) rootView.findViewById(R.id.radio_none);
		
		radio_ExportCSV = (RadioButton) rootView.findViewById(R.id.radio_ExportCSV);
		radio_ExportHTML = (RadioButton) rootView.findViewById(R.id.radio_ExportHTML);
		radio_ExportSDCard = (RadioButton) rootView.findViewById(R.id.radio_ExportSDCard);
		radio_ExportDirect = (RadioButton) rootView.findViewById(R.id.radio_ExportDirect);
		chkNotificationIconEnabled = (CheckBox) rootView.findViewById(R.id.settingschkNotificationIconEnabled);
		
		
		 
		Calendar myCal = Calendar.getInstance();
		myCal.setTimeInMillis((WorkSegmentBeginning));
		// Always shown as month/day/year. Calendar.MONTH is zero-based, hence the +1, and the
		// chosen date format is not applied here.
		settingsSegmentBeginning.setText((myCal.get(Calendar.MONTH)+1) + "/" + myCal.get(Calendar.DAY_OF_MONTH) + "/" + myCal.get(Calendar.YEAR));
		// Whole days by integer division; for example, 1209600000 ms / 1000 / 60 / 60 / 24 = 14.
		settingsSegmentLength.setText(((Long) (WorkSegmentLength / 1000 / 60 / 60 / 24)).toString() );
		
		settingsCurrencyCharText = (EditText) rootView.findViewById(R.id.settingsCurrencyCharText);
		settingsMinimumJobLength = (Button) rootView.findViewById(R.id.settingsMinimumJobLength);
		settingsAutoLunch = (Button) rootView.findViewById(R.id.settingsAutoLunch);
		settingsMinTimeBeforeAutoLunch = (Button) rootView.findViewById(R.id.settingsMinTimeBeforeAutoLunch);
		settingsDateFormat = (Spinner) rootView.findViewById(R.id.settingsDateFormat);
		settingsOTRatioButton = (Button) rootView.findViewById(R.id.settingsOTRatioButton);
		settingsDTRatioButton = (Button) rootView.findViewById(R.id.settingsDTRatioButton);
		radio_OTCalcPolicySamePerson = (RadioButton) rootView.findViewById(R.id.radio_OTCalcPolicySamePerson);
		radio_OTCalcPolicyDifferentPeople = (RadioButton) rootView.findViewById(R.id.radio_OTCalcPolicyDifferentPeople);
		btnExportFields = (ImageView) rootView.findViewById(R.id.btnExportFields);
		lblExportFields = (TextView) rootView.findViewById(R.id.lblExportFields);
		settingScroll = (ScrollView) rootView.findViewById(R.id.SettingScroll);
		
		settingsHourlyRate = (Spinner) rootView.findViewById(R.id.settingsHourlyRate);
		
		settingsCurrencyCharText.setText(CurrencyChar);
		// Milliseconds to hours rounded to two decimals. For example, 5400000 ms gives 1.5 h,
		// which becomes 150 after the ×100, rounds to 150, then /100.0 gives 1.5.
		Double num = Math.round(MinimumTime / 60.0/60.0/1000.0*100)/100.0;
		settingsMinimumJobLength.setText(num.toString() );
		num = Math.round(AutoLunchLength / 60.0/60.0/1000.0*100)/100.0;
		settingsAutoLunch.setText(num.toString() );
		
		num = Math.round(MinTimeBeforeAutoLunch / 60.0/60.0/1000.0*100)/100.0;
		settingsMinTimeBeforeAutoLunch.setText(num.toString() );
		
		//Spinner for date format
		PopulateDateFormatSpinner();
		settingsDateFormat.setOnItemSelectedListener(new MyDateFormatSelectedListener());
		// Select the spinner row whose stored format equals DateFormatString. Setting i to the
		// length ends the loop, and if the last entry does not match either, row 0 is chosen. With
		// an empty list no selection is made.
		for (int i=0;i<ListOfDateFormats.length;i++)
		{
			if (DateFormatString.equals(ListOfDateFormats[i]))
			{
				settingsDateFormat.setSelection(i); //found it
				i = ListOfDateFormats.length; //end loop
			}
			else
			{
				// If last iteration and not found...
				if (i == (ListOfDateFormats.length - 1))
				{
					settingsDateFormat.setSelection(0); //didn't find it so select the default first position of spinner
				}
			}
		}
		
		
		// The icon and its label open the same field list page.
		btnExportFields.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ShowFieldListPage();
			}
		});
		
		lblExportFields.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ShowFieldListPage();
			}
		});
		
		
		
		num = Math.round(OvertimeRatio * 100)/100.0;
		settingsOTRatioButton.setText(num.toString() );
		
		settingsOTRatioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// The ratio is split into a whole part and hundredths for the dialog. For example,
				// 1.5 is passed as 1 and Math.round(0.5 × 100) = 50, and OnReadyOTRatioListener
				// rebuilds 1 + 50/100.0 = 1.5. The last argument is the rounding value in whole
				// minutes.
				final HoursInputDialog dialog = new HoursInputDialog(settingsOTRatioButton.getContext(), new OnReadyOTRatioListener(), getString(R.string.settingsOvertimeRatio),
						(int) OvertimeRatio,   (int) Math.round((OvertimeRatio - ((int) OvertimeRatio))*100) ,  true , (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
		
		num = Math.round(DoubletimeRatio * 100)/100.0;
		settingsDTRatioButton.setText(num.toString());
		
		
		settingsDTRatioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Same split as the overtime ratio: the whole part goes in the first field and the
				// hundredths go in the second.
				final HoursInputDialog dialog = new HoursInputDialog(settingsDTRatioButton.getContext(), new OnReadyDTRatioListener(), getString(R.string.settingsDoubletimeRatio),
						(int) DoubletimeRatio,   (int) Math.round((DoubletimeRatio - ((int) DoubletimeRatio))*100) ,  true , (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
							
		
		switch (OvertimeCalcPolicy)
		{
			case 0: radio_OTCalcPolicySamePerson.setChecked(true); break;
			case 1: radio_OTCalcPolicyDifferentPeople.setChecked(true); break;
		}
		
		num = Math.round(OTLengthMillis / 60.0/60.0/1000.0*100)/100.0;
		// Anything under 999 ms is shown as Off rather than a number of hours.
		if (OTLengthMillis<999)
		{
			settingsBeforeOT.setText(getString(R.string.Off));
		}
		else
		{
			settingsBeforeOT.setText(num.toString() );
		}
		
		num = Math.round(DTLengthMillis / 60.0/60.0/1000.0*100)/100.0;
		if (DTLengthMillis<999)
		{
			settingsBeforeDT.setText(getString(R.string.Off));
		}
		else
		{
			settingsBeforeDT.setText(num.toString() );
		}
		
		settingsMinimumJobLength.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Milliseconds become whole minutes and then hours and minutes. For example,
				// 5400000 ms gives 5400 s, which is 90 min, passed as 1 h 30 min.
				int TotalSelectedMinutes = (int) (MinimumTime / 1000) / 60;
				int Hours = TotalSelectedMinutes / 60;
				int Minutes = TotalSelectedMinutes % 60;
				final HoursInputDialog dialog = new HoursInputDialog(settingsMinimumJobLength.getContext(), mMinTimeSetListener, getString(R.string.settingsMinimumTimeLabel),
						Hours, Minutes, false, (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
	
		settingsAutoLunch.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int TotalSelectedMinutes = (int) (AutoLunchLength / 1000) / 60;
				int Hours = TotalSelectedMinutes / 60;
				int Minutes = TotalSelectedMinutes % 60;
				final HoursInputDialog dialog = new HoursInputDialog(settingsAutoLunch.getContext(), mAutoLunchTimeSetListener, getString(R.string.AutoLunchLabel),
						Hours, Minutes, false, (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
		
		
		settingsMinTimeBeforeAutoLunch.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int TotalSelectedMinutes = (int) (MinTimeBeforeAutoLunch / 1000) / 60;
				int Hours = TotalSelectedMinutes / 60;
				int Minutes = TotalSelectedMinutes % 60;
				final HoursInputDialog dialog = new HoursInputDialog(settingsMinTimeBeforeAutoLunch.getContext(), mMinTimeBeforeAutoLunchTimeSetListener, getString(R.string.MinTimeBeforeAutoLunch),
						Hours, Minutes, false, (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});

		
		settingsSegmentBeginning.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The dialog gets its title, the starting time and the broadcast action through
				// arguments. The listener is set directly as well before showing.
				Bundle bundle = new Bundle();
				bundle.putInt("title", R.string.ExportDateStart);
				bundle.putLong("initialtime", WorkSegmentBeginning);
				bundle.putString("listenerAction", ComConstants.ACTION_SETTINGSPAGE_GET_DATESTARTEXPORT_LISTENER);

				exportStartDialog.setOnDateSetListener(mBeginDateListener);
            	exportStartDialog.setArguments(bundle);
				exportStartDialog.show(getActivity().getSupportFragmentManager(), "settingsStartDateDialog");
			}
		});
	
				
		settingsSegmentLength.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Despite the name, this holds whole days, the unit mWorkSegmentLengthListener
				// expects back in its first value.
				int TotalSelectedMinutes = (int) (WorkSegmentLength / 1000 / 60 /60 / 24);
				final HoursInputDialog dialog = new HoursInputDialog(settingsSegmentLength.getContext(), mWorkSegmentLengthListener, getString(R.string.lblSegmentLengthTitle),
						TotalSelectedMinutes);
				dialog.show();
			}
		});
	
				
		settingsBeforeOT.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int TotalSelectedMinutes = (int) (OTLengthMillis / 1000) / 60;
				int Hours = TotalSelectedMinutes / 60;
				int Minutes = TotalSelectedMinutes % 60;
				final HoursInputDialog dialog = new HoursInputDialog(settingsBeforeOT.getContext(), mOTTimeSetListener, getString(R.string.lblOTPickerTitle),
						Hours, Minutes, false, (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
	
		settingsBeforeDT.setOnClickListener
		(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int TotalSelectedMinutes = (int) (DTLengthMillis / 1000) / 60;
				int Hours = TotalSelectedMinutes / 60;
				int Minutes = TotalSelectedMinutes % 60;
				final HoursInputDialog dialog = new HoursInputDialog(settingsBeforeDT.getContext(), mDTTimeSetListener,  getString(R.string.lblDTPickerTitle),
						Hours, Minutes, false, (int) (settingsRoundingValue /60.0/1000.0));
				dialog.show();
			}
		});
				
				
		
				btnPasswordSet.setOnClickListener
				(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						final CustomDialog dialog = new CustomDialog(btnPasswordSet.getContext(), "",new OnReadyPasswordListener(), getString(R.string.EnterNewPassword), "","",0);
						dialog.show();
					}
				});
				//Events handlers
				
				btnRoundingValue.setOnClickListener
				(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// The rounding dialog gets 1 as its last argument, where the other
						// duration dialogs pass the rounding value itself.
						int TotalSelectedMinutes = (int) (AndroidTimeCardsettingsRoundingValue / 1000) / 60;
						int Hours = TotalSelectedMinutes / 60;
						int Minutes = TotalSelectedMinutes % 60;
						final HoursInputDialog dialog = new HoursInputDialog(btnRoundingValue.getContext(), mRoundingTimeSetListener,  getString(R.string.lblRoundingPickerTitle),
								Hours, Minutes, false, 1);
						dialog.show();
						Toast.makeText(btnRoundingValue.getContext(),R.string.settingsRoundingInfo, Toast.LENGTH_SHORT).show();
					}
				});
				
				radio_namedayanddescription.setOnClickListener(radio_listener);
				radio_NotificationStyleAll.setOnClickListener(radio_NotificationStyle_listener);			
				radio_NotificationStyleOne.setOnClickListener(radio_NotificationStyle_listener);			
				radio_nameandday.setOnClickListener(radio_listener);							
				radio_name.setOnClickListener(radio_listener);							
				radio_none.setOnClickListener(radio_listener);							
				radio_ExportCSV.setOnClickListener(radio_Exportlistener);
				radio_ExportHTML.setOnClickListener(radio_Exportlistener);
				
				radio_OTCalcPolicySamePerson.setOnClickListener(radio_OTCalclistener);
				radio_OTCalcPolicyDifferentPeople.setOnClickListener(radio_OTCalclistener);
				
				radio_ExportSDCard.setOnClickListener(radio_ExportWherelistener);
				radio_ExportDirect.setOnClickListener(radio_ExportWherelistener);
				
				settingsEmailText.setText(AndroidTimeCardsettingsEmailText);

				settingsConsolidateCharText.setText(AndroidTimeCardsettingsConsolidateCharText);
		
				
				// Milliseconds shown as whole minutes; for example, 900000 ms shows as 15.
				btnRoundingValue.setText(((Long) (AndroidTimeCardsettingsRoundingValue / 60 / 1000)).toString() );
				
				ConsolidateValue = AndroidTimeCardConsolidateValue;
				
				// Codes outside 8–11 leave every consolidation radio unchecked.
				switch (ConsolidateValue)
				{
					case CONSOLIDATE_NAMEDAYDESCRIPTION: radio_namedayanddescription.setChecked(true); break;
					case CONSOLIDATE_NAMEDAY: radio_nameandday.setChecked(true); break;
					case CONSOLIDATE_NAME: radio_name.setChecked(true); break;
					case CONSOLIDATE_NONE: radio_none.setChecked(true); break;
				}
				
				switch (NotificationStyle)
				{
					case 0: radio_NotificationStyleAll.setChecked(true); break;
					case 1: radio_NotificationStyleOne.setChecked(true); break;
				}
				
	
				
				//Export format radio
				switch (settingsExportFormat)
				{
					case 0: radio_ExportCSV.setChecked(true); break;
					case 1: radio_ExportHTML.setChecked(true); break;
				}
		
				//Export where radio
				if (AndroidTimeCardExportWhere != 1)
				{
					radio_ExportSDCard.setChecked(true);
				}
				else
				{
					radio_ExportDirect.setChecked(true);
				}
		
				TextView lblVersion = (TextView) rootView.findViewById(R.id.settingsVersionLabel);
				try
				{
					// Shows the installed package's versionName. If the package lookup throws
					// NameNotFoundException, the label keeps its layout text.
					lblVersion.setText(getString(R.string.Version) + ": " + lblVersion.getContext().getPackageManager().getPackageInfo(lblVersion.getContext().getPackageName(),0).versionName);
				} 
				catch (PackageManager.NameNotFoundException e)
				{
					//Correct version can't be shown
				}

		chkNotificationIconEnabled.setChecked(AndroidTimeCardNotificationIconEnabled);
		
		// Checking the box shows notifications for running timers. Unchecking it asks PingService
		// to remove the notification of every work item by its NotificationID, running or not.
		chkNotificationIconEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked ) {
                	ShowTimerNotification(true);
                	
                } else {
                	//turn off all
                	for (int i=0;i<WIP.size();i++)
                	{
                		TurnOffTimerNotification(WIP.get(i).NotificationID);
                	}
                }
            }
        });
		//Spinner for hourly rate
		PopulateSpinner();
		settingsHourlyRate.setOnItemSelectedListener(new MyDefaultRateSelectedListener());
		// Same find-or-fall-back-to-row-0 search as the date format spinner, matching by rate
		// name.
		for (int i=0;i<ListOfRates.length;i++)
		{
			if (DefaultRateName.equals(ListOfRates[i].Name))
			{
				settingsHourlyRate.setSelection(i); //found it
				i = ListOfRates.length; //end loop
			}
			else
			{
				// If last iteration and not found...
				if (i == (ListOfRates.length - 1))
				{
					settingsHourlyRate.setSelection(0); //didn't find it so select the default first position of spinner
				}
			}
		}
		
		btnExportAppName = (Button) rootView.findViewById(R.id.btnExportAppName);
		btnExportAppName.setOnClickListener(changeDefaultExportApp);
		
		// Fills the export app button from the current default handler; onResume repeats this.
		updateExportToText();
		
		// requestFocus below gives the checkbox focus, and that first change only sets the flag.
		// The next change, when focus leaves, turns off touch focusability so a later tap does not
		// refocus it.
		chkNotificationIconEnabled.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (focusChangedOnce)
				{
					chkNotificationIconEnabled.setFocusableInTouchMode(false);
				}
				else
				{
					focusChangedOnce=true;
				}
			}
		});
		chkNotificationIconEnabled.setFocusableInTouchMode(true);
		chkNotificationIconEnabled.requestFocus();
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		   // Unregister since the fragment is about to be destroyed.
		if (mMessageReceiver != null) {
			try
			{
				// Any exception here is swallowed, so a receiver that is already unregistered does
				// not stop the destroy.
				getActivity().getApplicationContext().unregisterReceiver(mMessageReceiver);
			}
			catch (Exception e)
			{
				//Failures while unregistering are ignored.
			}
		}
		    super.onDestroy();
	}
	
	
	
	/**
	 * Returns the instance set in the latest onCreateView, or null before any view is created.
	 */
	public static FragmentSectionSettings getThis()
	{
		return settingsThis;
	}
	
	/**
	 * Shared by the four consolidation radios. It reads which radio is checked after the click
	 * rather than which view was clicked.
	 */
	final View.OnClickListener radio_listener= new View.OnClickListener() {
		 public void onClick(View v)
		{
			if (radio_none.isChecked())
			{
				ConsolidateValue = CONSOLIDATE_NONE;
			}
			else if (radio_name.isChecked())
			{
				ConsolidateValue = CONSOLIDATE_NAME;
			}
			else if (radio_nameandday.isChecked())
			{
				ConsolidateValue = CONSOLIDATE_NAMEDAY;
			}
			else if (radio_namedayanddescription.isChecked())
			{
				ConsolidateValue = CONSOLIDATE_NAMEDAYDESCRIPTION;
			}
		}
	};
	
	
	/**
	 * Maps the checked style radio to 0 for all notifications or 1 for a single notification, the
	 * values ShowTimerNotification tests.
	 */
	final View.OnClickListener radio_NotificationStyle_listener= new View.OnClickListener() {
		 public void onClick(View v)
		{
			if (radio_NotificationStyleAll.isChecked())
			{
				NotificationStyle = 0;
			}
			else if (radio_NotificationStyleOne.isChecked())
			{
				NotificationStyle = 1;
			}
		}
	};
	
	
	/**
	 * Export format code: 0 for CSV and 1 for HTML, matching the switch in onCreateView.
	 */
	final View.OnClickListener radio_Exportlistener= new View.OnClickListener() {
		 public void onClick(View v)
		{
			if (radio_ExportCSV.isChecked())
			{
				settingsExportFormat = 0;
			}
			else if (radio_ExportHTML.isChecked())
			{
				settingsExportFormat = 1;
			}
		}
	};
	
	final View.OnClickListener radio_OTCalclistener= new View.OnClickListener() {
		 public void onClick(View v)
		{
			if (radio_OTCalcPolicySamePerson.isChecked())
			{
				OvertimeCalcPolicy = 0;
			}
			else if (radio_OTCalcPolicyDifferentPeople.isChecked())
			{
				OvertimeCalcPolicy = 1;
			}
		}
	};
	
	/**
	 * Export target code: 0 for SD card and 1 for direct, matching the check in onCreateView.
	 */
	final View.OnClickListener radio_ExportWherelistener= new View.OnClickListener() {
		 public void onClick(View v)
		{
			if (radio_ExportSDCard.isChecked())
			{
				AndroidTimeCardExportWhere = 0;
			}
			else if (radio_ExportDirect.isChecked())
			{
				AndroidTimeCardExportWhere = 1;
			}
		}
	};
	
	private View.OnClickListener changeDefaultExportApp = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Resolves which activity would take a multi-item text/plain share. A component in the
			// "android" package is the system chooser, meaning no single app is set as the
			// default.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("text/plain");
		    Context c = getContext();
			if (c != null)
	    	{
		    	ComponentName ri = shareIntent.resolveActivity(c.getPackageManager());
		    	if (ri == null || ri.getPackageName().equals("android"))
		    	{
		    		// With no default app there is nothing to reset, so only a toast is shown.
		    		Toast.makeText(getActivity().getApplicationContext(), R.string.DefaultAppNotSetToast, Toast.LENGTH_LONG).show();
		    	}
		    	else
		    	{
		    		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		    		builder.setMessage(R.string.DescHowToResetDefault)
		    		.setCancelable(false)
		    		.setPositiveButton(R.string.lblSet, new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    			   // Only the positive button proceeds, to the system page for the default
		    			   // app.
		    			   confirmResetDefaultApp();
		    		   }
		    		})
		    		.setNegativeButton(R.string.lblCancel, new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int id) {
		    		        dialog.cancel();
		    		   }
		    		});
		    		AlertDialog alert = builder.create();
		    		alert.show();
		    	}
	    	}
	    	else
	    	{
	    		// Reached only when the fragment has no context.
	    		btnExportAppName.setText(R.string.ErrorGettingAppName);
	    	}
	    	
	    }		 
		
	};
	
	private void updateExportToText()
	{
		// Same resolution as the export button. The button shows the default app's label,
		// AppNameNotSet when the chooser or nothing resolves, and ErrorGettingAppName when the
		// label or context cannot be read.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("text/plain");
    	Context c = getContext();
    	if (c != null)
    	{
	    	PackageManager pm = c.getPackageManager();
	    	ComponentName ri = shareIntent.resolveActivity(pm);
	    	if (ri!= null)
	    	{
			if (ri.getPackageName().equals("android"))
			{
				btnExportAppName.setText(R.string.AppNameNotSet);
			}
			else
			{
				try {
				    ApplicationInfo appInfo = pm.getApplicationInfo(ri.getPackageName(), 0);
					btnExportAppName.setText(pm.getApplicationLabel(appInfo));
				} catch (final PackageManager.NameNotFoundException e) {
					btnExportAppName.setText(R.string.ErrorGettingAppName);
				}
			}
	    	}
	    	else
	    	{
	    		btnExportAppName.setText(R.string.AppNameNotSet);
	    	}
    	}
    	else
    	{
    		btnExportAppName.setText(R.string.ErrorGettingAppName);
    	}	
	}
	
	private void confirmResetDefaultApp()
	{
		// Resolves the default again because the default may have changed since the dialog opened.
		// It opens the app-details settings page for that package only if a real app, not the
		// chooser, still resolves.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("text/plain");
		Context c = getContext();
		if (c != null)
    	{
			ComponentName ri = shareIntent.resolveActivity(c.getPackageManager());
			if (ri != null && !ri.getPackageName().equals("android"))
			{
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", ri.getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
    	}
	}
		
	
	private void ShowFieldListPage()
	{
		// Remember where the page was scrolled so it can be restored after the child activity
		// returns.
		ScrollViewScrollY = settingScroll.getScrollY();
		Intent intent = new Intent(getActivity().getApplicationContext(), DragNDropListActivity.class);
		Bundle b = new Bundle();
		b.putIntArray("FLM", FLM);
		b.putStringArray("FieldLabels", FieldLabels);
		b.putStringArray("DefaultFieldLabels", DefaultFieldLabels);
		intent.putExtras(b);
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// with request code 46.
		startActivityForResult(intent, FIELD_LIST);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which child activity is calling us back.
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == FIELD_LIST)
	    {
			// The scroll restore is posted 50 ms later rather than done at once; it scrolls back
			// to the saved Y after taking focus from touch.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
			    @Override
			        public void run() {
					settingScroll.requestFocusFromTouch();
					settingScroll.scrollTo(0,ScrollViewScrollY);
			        }
			    }, 50L);
	    	
	    }
	    if (requestCode == FIELD_LIST)
	    {
	    	Bundle extras = data.getExtras();
	    	// When ads are shown, the returned field order is discarded and a paid-version toast
	    	// is shown instead. Otherwise the new FLM and labels replace the current ones.
	    	if (ShowAds)
	    	{
	    		Toast.makeText(getActivity().getApplicationContext(), R.string.PaidVersionRequired, Toast.LENGTH_LONG).show();
	    	}
	    	else
	    	{
	    		FLM = extras.getIntArray("FLM");
	    		FieldLabels = extras.getStringArray("FieldLabels");
	    	}
	    }
	}	
			
			

	private class OnReadyOTRatioListener implements HoursInputDialog.ReadyListener
	{
		/**
		 * Hours carries the whole part and Minutes the hundredths. For example, ready(2, 25) gives
		 * 2.25.
		 */
		public void ready(int Hours, int Minutes)
		{	
			OvertimeRatio = Hours + Minutes / 100.0;
			Double num = Math.round(OvertimeRatio * 100)/100.0;
			settingsOTRatioButton.setText(num.toString() );
		}
	}

	private class OnReadyDTRatioListener implements HoursInputDialog.ReadyListener
	{
		public void ready(int Hours, int Minutes)
		{	
			DoubletimeRatio = Hours + Minutes / 100.0;
			Double num = Math.round(DoubletimeRatio * 100)/100.0;
			settingsDTRatioButton.setText(num.toString() );
		}
	}
	
	private class OnReadyPasswordListener implements CustomDialog.ReadyListener
	{
		public void ready(String ChoiceMade)
		{
			// First entry is only held here. A second dialog asks for confirmation and
			// OnReadyPasswordConfirmListener compares the two.
			TempPassword = ChoiceMade;
			final CustomDialog dialog = new CustomDialog(btnPasswordSet.getContext(), "",new OnReadyPasswordConfirmListener(), getString(R.string.ConfirmNewPassword),"","",0);
			dialog.show();
		}
	}	
	
	private class OnReadyPasswordConfirmListener implements CustomDialog.ReadyListener
	{
		public void ready(String ChoiceMade)
		{
			// On a match the password is stored and redisplayed masked. On a mismatch the old
			// password stays and a toast is shown.
			if (TempPassword.equals(ChoiceMade))
			{
				Password = ChoiceMade; 
				UpdatePassword();
			}
			else
			{	
				Toast.makeText(getActivity().getApplicationContext(), R.string.PasswordWrong, Toast.LENGTH_SHORT).show();
			}
		}
	}	
	
	
	
	private void UpdatePassword()
	{
		// An empty password shows as Inactive. Otherwise the display has one asterisk per
		// character, so "abc" shows as "***".
		if (Password.equals(""))
		{
			txtPassword.setText(getString(R.string.Inactive));
		}
		else
		{
			String temp="";
			for (int i=0;i<Password.length();i++)
			{
				temp += "*";
			}
			txtPassword.setText(temp);
		}
	}
	
	private void PopulateSpinner()
	{		
		// Spinner rows are the rate names in ListOfRates order, so row positions line up with the
		// search in onCreateView.
		String[] Names=new String[ListOfRates.length];
		for (int i=0;i<ListOfRates.length;i++)
		{
			Names[i] = ListOfRates[i].Name;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),R.layout.timer_spinner_item, Names);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		settingsHourlyRate.setAdapter(dataAdapter);
	}
	
	private void PopulateDateFormatSpinner()
	{		
		// The spinner shows the display strings, while the selection listener maps the same
		// position into ListOfDateFormats.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(),R.layout.timer_spinner_item, ListOfDateFormatsDisplay);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		settingsDateFormat.setAdapter(dataAdapter);
	}
	
	public class MyDateFormatSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, 
	            int pos, long id) {
			// Stores the format at the selected position, not the displayed text.
			DateFormatString = ListOfDateFormats[pos];
		}

		public void onNothingSelected(AdapterView<?> parent) {
	    // Do nothing.
	  }
	}
	
	public class MyDefaultRateSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, 
	            int pos, long id) {
			// Takes the selected row's text, which is the rate name.
			DefaultRateName = parent.getItemAtPosition(pos).toString();
		}

		public void onNothingSelected(AdapterView<?> parent) {
	    // Do nothing.
	  }
	}
	
    private DatePickerDialog.OnDateSetListener mBeginDateListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) 
            {
				Calendar myCal = Calendar.getInstance();
				// Sets the date with hour and minute at 0. Seconds and milliseconds keep the
				// current time's values from Calendar.getInstance.
				myCal.set(year,monthOfYear,dayOfMonth,0,0);
				WorkSegmentBeginning = myCal.getTimeInMillis();										
				settingsSegmentBeginning.setText((myCal.get(Calendar.MONTH)+1) + "/" + myCal.get(Calendar.DAY_OF_MONTH) + "/" + myCal.get(Calendar.YEAR));
            }
        };
    
    
	@Override
	public void onStop() {
		// Saves here only if onPause or setUserVisibleHint has not already saved.
		if (!AlreadySaved)
		{
			SaveIfNeededAndExit();
		}
		super.onStop();
	}
	
	@Override
	public void onPause() {
		
		// Saves on every pause, without checking AlreadySaved.
		SaveIfNeededAndExit();
		
		super.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// The pager keeps this page resumed beside the one shown, so leaving it saves as onPause does.
		if (!isVisibleToUser && isResumed())
		{
			SaveIfNeededAndExit();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onResume()
	{
		// Refreshes the export app label, since the user may return from the system app settings
		// having cleared the default.
		updateExportToText();
		
		super.onResume();
	}
	
	private void SaveIfNeededAndExit()
	{
		if (!Cancelling)
		{
			// Keys mirror the argument keys read in onCreateView, such as
			// AndroidTimeCardWriteExportWhere. The text boxes are read live rather than from
			// fields.
			Bundle b = new Bundle();
			
			b.putLong("WorkSegmentBeginning", WorkSegmentBeginning);
			b.putLong("WorkSegmentLength", WorkSegmentLength);
			b.putLong("OTLengthMillis", OTLengthMillis);
			b.putLong("DTLengthMillis", DTLengthMillis);
			
			b.putString("AndroidTimeCardsettingsEmailText", settingsEmailText.getText().toString());
			
			b.putString("AndroidTimeCardsettingsRoundingValue", btnRoundingValue.getText().toString());
			
			b.putString("AndroidTimeCardsettingsConsolidateCharText", settingsConsolidateCharText.getText().toString());
			b.putBoolean("AndroidTimeCardNotificationIconEnabled", chkNotificationIconEnabled.isChecked());
			b.putInt("AndroidTimeCardWriteExportWhere", AndroidTimeCardExportWhere );
			b.putInt("AndroidTimeCardConsolidateValue", ConsolidateValue );
			
			// Same key as the string put above. A Bundle keeps only the last value per key, so
			// this long is what the bundle carries.
			b.putLong("AndroidTimeCardsettingsRoundingValue", AndroidTimeCardsettingsRoundingValue );
			
			b.putString("DefaultRateName", DefaultRateName);
			
			b.putInt("settingsExportFormat", settingsExportFormat);
	
			
			b.putString("Password", Password);
			
			
			b.putInt("NotificationStyle", NotificationStyle);
			
			b.putString("CurrencyChar", settingsCurrencyCharText.getText().toString());
			b.putLong("AutoLunchLength", AutoLunchLength);
			b.putLong("MinTimeBeforeAutoLunch", MinTimeBeforeAutoLunch);
			b.putLong("MinimumTime", MinimumTime);
			b.putString("DateFormatString", DateFormatString);
			// Ratios are held as doubles but written as floats, matching the getFloat reads in
			// onCreateView.
			b.putFloat("OvertimeRatio", (float) OvertimeRatio);
			b.putFloat("DoubletimeRatio", (float) DoubletimeRatio);
			
			b.putInt("OvertimeCalcPolicy", OvertimeCalcPolicy);
			
			b.putIntArray("FLM", FLM);
			b.putStringArray("FieldLabels", FieldLabels);
						
			AndroidTimeCard.loadSettings(b);
		}
		// Set after every call, even when saving was skipped because Cancelling was true.
		AlreadySaved=true;
	}

	private HoursInputDialog.ReadyListener mMinTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			// Long arithmetic throughout; for example, 1 h 30 min gives 3600000 + 1800000 =
			// 5400000 ms, shown as 1.5.
			MinimumTime = (Hours*60L*60L*1000L) + (Minutes*60L*1000L);
			Double d = Math.round(MinimumTime / 60.0/60.0/1000.0*100)/100.0;
			settingsMinimumJobLength.setText(d.toString() );
		}
	};
	
	private HoursInputDialog.ReadyListener mAutoLunchTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			AutoLunchLength = (Hours*60L*60L*1000L) + (Minutes*60L*1000L);
			Double d = Math.round(AutoLunchLength / 60.0/60.0/1000.0*100)/100.0;
			settingsAutoLunch.setText(d.toString() );
		}
	};
	
	
	private HoursInputDialog.ReadyListener mMinTimeBeforeAutoLunchTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			MinTimeBeforeAutoLunch = (Hours*60L*60L*1000L) + (Minutes*60L*1000L);
			Double d = Math.round(MinTimeBeforeAutoLunch / 60.0/60.0/1000.0*100)/100.0;
			settingsMinTimeBeforeAutoLunch.setText(d.toString() );
		}
	};

	
	private HoursInputDialog.ReadyListener mOTTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{	
			// Total minutes times 60000. For example, 8 h 0 min gives 28800000 ms.
			OTLengthMillis = (Hours*60L + Minutes)*60L*1000L;
			// Keeps double time from starting before overtime. If both are on and overtime now
			// exceeds double time, double time is raised to match. For example, OT of 8 h with DT
			// of 6 h sets DT to 8 h and shows "8.0".
			if (OTLengthMillis > DTLengthMillis && OTLengthMillis != 0 && DTLengthMillis != 0)
			{
				DTLengthMillis = OTLengthMillis;
				Double num = Math.round((DTLengthMillis / 60.0/60.0/1000.0)*100)/100.0;
				settingsBeforeDT.setText(num.toString() );
				Toast.makeText(getActivity().getApplicationContext(), R.string.DTGreater, Toast.LENGTH_LONG).show();
			}
			Double num = Math.round((OTLengthMillis / 60.0/60.0/1000.0)*100)/100.0;
			// Zero means off here, while the initial display treats anything under 999 ms as off.
			if (OTLengthMillis == 0)
			{
				settingsBeforeOT.setText(getString(R.string.Off));
			}
			else
			{
				settingsBeforeOT.setText(num.toString() );
			}
		}
	};

	private HoursInputDialog.ReadyListener mDTTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			DTLengthMillis = (Hours*60L + Minutes)*60L*1000L;
			// Mirror of the overtime check. If both are on and double time now falls below
			// overtime, overtime is lowered to the new double-time value.
			if (DTLengthMillis < OTLengthMillis && OTLengthMillis != 0 && DTLengthMillis != 0)
			{
				OTLengthMillis = DTLengthMillis;
				Double num = Math.round((OTLengthMillis / 60.0/60.0/1000.0)*100)/100.0;
				settingsBeforeOT.setText(num.toString() );
				Toast.makeText(getActivity().getApplicationContext(), R.string.OTLesser, Toast.LENGTH_LONG).show();
			}
			Double num = Math.round((DTLengthMillis / 60.0/60.0/1000.0)*100)/100.0;
			if (DTLengthMillis==0)
			{
				settingsBeforeDT.setText(getString(R.string.Off));
			}
			else
			{
				settingsBeforeDT.setText(num.toString() );
			}
		}
	};
	
	
	// The first value of this dialog is a number of days.
	private HoursInputDialog.ReadyListener mWorkSegmentLengthListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			// The first value is a count of days, and 0 days is rejected with a toast, leaving the
			// old length unchanged.
			if (Hours == 0)
			{
				Toast.makeText(getActivity().getApplicationContext(),R.string.SorryMustBeAtLeastOne, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Days to milliseconds; for example, 14 days gives 1209600000 ms, displayed back
				// as 14.
				WorkSegmentLength = Hours*24L*60L*60L*1000L;
				settingsSegmentLength.setText(((Long) (WorkSegmentLength / 1000/60/60/24)).toString() );
			}
		}
	};
	
	private HoursInputDialog.ReadyListener mRoundingTimeSetListener = 
		new HoursInputDialog.ReadyListener() {
		public void ready(int Hours,int Minutes)
		{
			// Stored in milliseconds and shown in whole minutes. For example, 0 h 15 min gives
			// 900000 ms and the button shows 15.
			AndroidTimeCardsettingsRoundingValue = (Hours*60L + Minutes)*60L*1000L;
			btnRoundingValue.setText(((Long) (AndroidTimeCardsettingsRoundingValue / 1000/60)).toString() );
			
		}
	};
	
	public void ShowTimerNotification(boolean showAlways)
	{
		// Only running timers get a notification. In style 0 every running timer shows one,
		// otherwise only the timer at index TmrToDisp.
		for(int i =0; i < WIP.size(); i ++)
		{
			if (WIP.get(i).isTimerRunning)
			{
				if ((TmrToDisp == i) || (NotificationStyle == 0))
				{
					WIP.get(i).showNotification(getActivity().getApplicationContext(), NotificationStyle, ShowAds, WIP.get(i).isTimerRunning);
				}
			}
		}
	}
	
	public void TurnOffTimerNotification(int NotificationID)
	{
		// Asks PingService, through a started service intent, to remove the notification with this
		// ID.
		Bundle b = new Bundle();
		b.putInt(ComConstants.NOTIFICATION_ID, NotificationID);
		Intent intent = new Intent(getActivity().getApplicationContext(), PingService.class);
		intent.putExtras(b);
		intent.setAction(ComConstants.ACTION_REMOVE_NOTIFICATION);
		getActivity().getApplicationContext().startService(intent);

	}
	
}
