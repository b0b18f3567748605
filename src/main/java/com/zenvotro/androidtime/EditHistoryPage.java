/*
 * Shows one time-tracking history entry for editing and passes the edited values back through a
 * save listener. onCreateView copies the entry, the pick lists and the format settings out of the
 * fragment arguments into historyEntry and static lists. It then wires each view to a dialog whose
 * callback updates historyEntry and refreshes the affected labels. Start, end and duration stay
 * linked by treating the pause as end minus start minus duration, so most edits recompute one of
 * them to keep the pause. Done, Cancel, the menu, an exit broadcast and removal in onStop all lead
 * to SaveIfNeededAndExit, which reports to the listener and pops the back stack.
 */
package com.zenvotro.androidtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenvotro.common.HoursInputDialog;
import com.zenvotro.common.MileageInputDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/// Encapsulates the edit history page
public class EditHistoryPage extends Fragment {
	public int menuInfoID;
	private String DateFormatString;
	private String defaultRateName;
	private static String[] RateNameList = null;
	public static String[] edithistoryTimerNameList = null;
	private TextView edithistoryHistoryListTime;
	private TextView edithistoryHistoryListStartTime;
	private TextView edithistoryHistoryListStartDateDate;
	private TextView edithistoryHistoryListDateTime;
	private TextView edithistoryHistoryListDateDate;
	private TextView edithistoryHistoryListMileage;
	private TextView edithistorylblRateName;
	private TextView edithistorylblTimerName;
	private TextView edithistoryPauseDuration;
	private EditText edithistorytxtJobDescription;
	private EditText edithistorytxtJobName;
	private ImageView btnAddJobName;
	/**
	 * Passed unchanged to historyEntry.getDurationTimeString each time the duration label is
	 * redrawn.
	 */
	private final int displayMode = 2;
	/**
	 * Built at field initialisation, before any value is assigned to defaultRateName; onCreateView
	 * later overwrites the entry's fields from the arguments.
	 */
	private HistoryEntry historyEntry = new HistoryEntry(defaultRateName);
	private EditText edithistorylblNote;

	/**
	 * Read by SaveIfNeededAndExit: when true, the listener gets a null bundle instead of the
	 * edited values. Set by the Done and Cancel buttons and menu items, and set to true when the
	 * fragment has no arguments.
	 */
	private boolean Cancelling = false;
	/**
	 * Set once SaveIfNeededAndExit has run, so that onStop does not report the entry a second time
	 * while the fragment is being removed.
	 */
	private boolean AlreadySaved = false;
	/**
	 * Lets the first focus change on the add-job-name button pass; from the second one on, the
	 * button stops taking focus in touch mode.
	 */
	boolean focusChangedOnce = false;
	/**
	 * Pause length captured just before a typed duration replaces the old one, so the follow-up
	 * choice can move start or end and keep that pause.
	 */
	long tempPauseTime = 0;
	FragmentActivity myContext;


	/**
	 * Registered on the application context in onCreateView for the three actions below, and
	 * unregistered in onStop.
	 */
	public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
        	// A date dialog broadcasts the action it was given under "listenerAction"; the
        	// matching date listener is then attached again to that dialog instance.
        	if (ComConstants.ACTION_EDITHISTORYPAGE_GET_DATESTARTEXPORT_LISTENER.equals(intent.getAction())) {
        		exportStartDialog.setOnDateSetListener(mStartDateListener);
			} else if (ComConstants.ACTION_EDITHISTORYPAGE_GET_DATEENDEXPORT_LISTENER.equals(intent.getAction())) {
        		exportEndDialog.setOnDateSetListener(mEndDateListener);
			} else if (ComConstants.ACTION_EDITHISTORYPAGE_EXIT_DIALOG_LISTENER.equals(intent.getAction())) {
        		// The exit action saves or cancels according to the current Cancelling value and
        		// leaves the page.
        		SaveIfNeededAndExit();
        	}
        }
    };
    



	final static int MENU_UPGRADE_NOW = 48;
	final static int START_DATE_DIALOG_ID=44;
	final static int START_TIME_DIALOG_ID=21;
	final static int END_DATE_DIALOG_ID=18;
	final static int END_TIME_DIALOG_ID=16;
	final DialogDate exportStartDialog = new DialogDate();
	final DialogDate exportEndDialog = new DialogDate();
	/**
	 * Moves only the calendar date of StartTime and keeps its time of day. Duration is then
	 * recomputed so the pause stays the same. Example: start 9:00, end 17:00, duration 7h gives a
	 * 1h pause; picking the previous day moves start back 24h, so duration becomes 32h minus 1h =
	 * 31h.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The pause must be read before StartTime changes, because it is derived from
			// StartTime.
			long oldPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(historyEntry.StartTime);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			historyEntry.StartTime = c.getTimeInMillis();
			UpdateStartDate();
			historyEntry.Duration = historyEntry.EndTime - historyEntry.StartTime - oldPauseTime; 
			UpdateDuration();
        }
    };
    /**
     * Same as the start date listener, but for EndTime: the date changes, the time of day stays,
     * and duration absorbs the shift so the pause is kept.
     */
    private DatePickerDialog.OnDateSetListener mEndDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			long oldPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(historyEntry.EndTime);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			historyEntry.EndTime = c.getTimeInMillis();
			UpdateEndDate();
			historyEntry.Duration = historyEntry.EndTime - historyEntry.StartTime - oldPauseTime; 
			UpdateDuration();
        }
    };
	/**
	 * Static, so they hold the most recently created page and its application context for every
	 * instance.
	 */
	static Fragment editHistoryThis;
	static Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is stored rather than the activity, so the static field does not
		// hold on to the activity.
		context = this.getActivity().getApplicationContext();
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filter covers the three actions handled by mMessageReceiver. The receiver must be
		// registered before any date dialog is shown, or its broadcasts go unheard.
		IntentFilter mFilter = new IntentFilter(ComConstants.ACTION_EDITHISTORYPAGE_GET_DATESTARTEXPORT_LISTENER);
		mFilter.addAction(ComConstants.ACTION_EDITHISTORYPAGE_EXIT_DIALOG_LISTENER);
		mFilter.addAction(ComConstants.ACTION_EDITHISTORYPAGE_GET_DATEENDEXPORT_LISTENER);
		this.getActivity().getApplicationContext().registerReceiver(mMessageReceiver, mFilter);
		// Announces that an edit page exists. setPackage limits delivery to receivers in this
		// app's package.
		Intent editHistoryRequestIntent = new Intent(ComConstants.ACTION_GET_EDITHISTORY_LISTENER).setPackage(ComConstants.packageName);
		this.getActivity().getApplicationContext().sendBroadcast(editHistoryRequestIntent);
		View edithistorypageView = inflater.inflate(R.layout.edithistorypage, container, false);
		editHistoryThis = this;
		Bundle bundle = getArguments();
		if (bundle!=null) {
			// The keys here mirror the ones SaveIfNeededAndExit writes, apart from the lists and
			// settings that only flow in.
			menuInfoID = bundle.getInt("menuInfoID");
			historyEntry.JobName = bundle.getString("HistoryListJobName");
			historyEntry.TimerName = bundle.getString("HistoryListTimerName");
			historyEntry.Exported = bundle.getBoolean("HistoryListExported");
			historyEntry.Description = bundle.getString("HistoryListDescription");
			historyEntry.Duration = bundle.getLong("HistoryListDuration");
			historyEntry.EndTime = bundle.getLong("HistoryListEndTime");
			historyEntry.StartTime = bundle.getLong("HistoryListStartTime");
			historyEntry.MileageStart = bundle.getLong("HistoryListMileageStart");
			historyEntry.MileageStop = bundle.getLong("HistoryListMileageStop");
			historyEntry.RateName = bundle.getString("HistoryListRateName");
			historyEntry.Note = bundle.getString("HistoryListNote");
			RateNameList = bundle.getStringArray("RateNameList");
			DateFormatString = bundle.getString("DateFormatString");
			// Rounding interval in milliseconds. The dialogs below get it as whole minutes, e.g.
			// 900000 ms / 60 / 1000 = 15.
			settingsRoundingValue = bundle.getLong("settingsRoundingValue");
			// Each list arrives as a length plus indexed keys. For example, JobNameListLen 2 means
			// JobNameListName0/SubName0 and JobNameListName1/SubName1 are read; a missing length
			// reads as 0 and gives an empty list.
			int nameListLength = bundle.getInt("JobNameListLen",0);
			edithistoryJobNameList = new ArrayList<NameAndSubName>(0);
			for (int i=0;i<nameListLength;i++) {
				NameAndSubName listItem = new NameAndSubName();
				listItem.Name = bundle.getString("JobNameListName"+i);
				listItem.SubName = bundle.getString("JobNameListSubName"+i);
				edithistoryJobNameList.add(listItem);
			}
			edithistoryTimerNameList = bundle.getStringArray("TimerNameList");

			int descriptionListLength = bundle.getInt("JobDescriptionListLen",0);
			edithistoryJobDescriptionList = new ArrayList<NameAndSubName>(0);
			for (int i=0;i<descriptionListLength;i++) {
				NameAndSubName listItem = new NameAndSubName();
				listItem.Name = bundle.getString("JobDescriptionListName"+i);
				listItem.SubName = bundle.getString("JobDescriptionListSubName"+i);
				edithistoryJobDescriptionList.add(listItem);
			}
		} else {
			// With no arguments there is nothing to edit, so the page marks itself as cancelled
			// and removes itself. The view is still built below from the default entry.
			Cancelling = true;
			this.getFragmentManager().beginTransaction().remove(this).commit();
		}
		edithistorylblNote = (EditText)edithistorypageView.findViewById(R.id.edithistorylblNote);
		edithistorylblNote.setText(historyEntry.Note);
		edithistorytxtJobName = (EditText)edithistorypageView.findViewById(R.id.edithistorytxtJobName);
		edithistorytxtJobName.setText(historyEntry.JobName);
		edithistorytxtJobDescription = (EditText)edithistorypageView.findViewById(R.id.edithistorytxtJobDescription);
		edithistorytxtJobDescription.setText(historyEntry.Description);
		edithistoryHistoryListTime = (TextView)edithistorypageView.findViewById(R.id.edithistorylblTimer);
		edithistoryHistoryListTime.setText(historyEntry.getDurationTimeString(settingsRoundingValue, displayMode));
		edithistoryHistoryListTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens on the current duration's hours and minutes. Its result goes to
				// mTimeDurationListener, which then asks whether start, end or pause should absorb
				// the change.
				HoursInputDialog hoursDialog = new HoursInputDialog(edithistoryHistoryListTime.getContext(),mTimeDurationListener,getString(R.string.lblTimePickerTitle),historyEntry.GetDurationHours(),historyEntry.GetDurationMinutes(),false, (int)(settingsRoundingValue/60.0/1000.0));
				hoursDialog.show();
			}});

		edithistoryPauseDuration = (TextView)edithistorypageView.findViewById(R.id.edithistorylblPauseDuration);
		UpdatePauseDuration();
		edithistoryPauseDuration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int PauseHours;
				int PauseMinutes;
				// Pause in whole seconds, derived as end minus start minus worked duration.
				// Example: 9:00 to 17:00 with 7h worked gives 3600 s, so 1 hour and 0 minutes.
				int PauseSeconds = (int)((historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration)/1000);
				PauseHours = PauseSeconds/60/60;
				PauseMinutes = (PauseSeconds-PauseHours*60*60)/60;
				// Hours above 24 are reduced by 24 until they are at most 24 before the dialog is
				// opened.
				while (PauseHours>24) {
					PauseHours -= 24;
				}
				HoursInputDialog hoursDialog = new HoursInputDialog(edithistoryPauseDuration.getContext(),mTimePauseListener,getString(R.string.lblPauseTimePickerTitle),PauseHours,PauseMinutes,false, (int)(settingsRoundingValue/60.0/1000.0));
				hoursDialog.show();
			}});

		edithistoryHistoryListMileage = (TextView)edithistorypageView.findViewById(R.id.edithistorytxtMileage);
		// Mileage is stored in tenths, so start 12345 and stop 12400 show as 55 / 10 = "5.5".
		edithistoryHistoryListMileage.setText(Float.valueOf((historyEntry.MileageStop - historyEntry.MileageStart)/10.0f).toString());
		edithistoryHistoryListMileage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each reading is split into whole units and a tenths digit, e.g. 12345 becomes
				// 1234 and 5. OnReadyMileageListener joins them back as high*10+low.
				MileageInputDialog mileageDialog = new MileageInputDialog(edithistoryHistoryListMileage.getContext(),OnReadyMileageListener,EditHistoryPage.this.getString(R.string.dialogMileage),historyEntry.MileageStart/10,historyEntry.MileageStart-(long)(historyEntry.MileageStart/10.0)*10,historyEntry.MileageStop/10,historyEntry.MileageStop-(long)(historyEntry.MileageStop/10.0)*10);
				mileageDialog.show();
			}});

		edithistoryHistoryListStartDateDate = (TextView)edithistorypageView.findViewById(R.id.edithistorylblStartDateDate);
		UpdateStartDate();
		edithistoryHistoryListStartDateDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		       	Bundle bundle = new Bundle();
		       	bundle.putInt("title",R.string.ExportDateStart);
	        	bundle.putLong("initialtime",historyEntry.StartTime);
	        	// The listener action travels with the dialog's arguments, so the dialog can
	        	// broadcast it and have mStartDateListener attached again by mMessageReceiver.
	        	bundle.putString("listenerAction", ComConstants.ACTION_EDITHISTORYPAGE_GET_DATESTARTEXPORT_LISTENER);
        		// The listener is set before show() so a date picked in this session goes straight
        		// to mStartDateListener.
        		exportStartDialog.setOnDateSetListener(mStartDateListener);
	        	exportStartDialog.setArguments(bundle);
	        	exportStartDialog.show(getMyContext().getSupportFragmentManager(), "exportStartDateDialog");
			}
		});

		edithistoryHistoryListDateDate = (TextView)edithistorypageView.findViewById(R.id.edithistorylblDateDate);
		UpdateEndDate();
		edithistoryHistoryListDateDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		       	Bundle bundle = new Bundle();
		       	bundle.putInt("title",R.string.ExportDateEnd);
	        	bundle.putLong("initialtime",historyEntry.EndTime);
	        	bundle.putString("listenerAction", ComConstants.ACTION_EDITHISTORYPAGE_GET_DATEENDEXPORT_LISTENER);
        		exportEndDialog.setOnDateSetListener(mEndDateListener);
	        	exportEndDialog.setArguments(bundle);
	        	exportEndDialog.show(getMyContext().getSupportFragmentManager(), "exportStartDateDialog");
			}
		});

		edithistoryHistoryListDateTime = (TextView)edithistorypageView.findViewById(R.id.edithistorylblDateTime);
		UpdateEndTime();
		edithistoryHistoryListDateTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEndTimeDialog();
			}
		});

		edithistoryHistoryListStartTime = (TextView)edithistorypageView.findViewById(R.id.edithistorylblStartTime);
		UpdateStartTime();
		edithistoryHistoryListStartTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showStartTimeDialog(edithistoryHistoryListStartTime.getContext());
			}
		});

		edithistorylblRateName = (TextView)edithistorypageView.findViewById(R.id.edithistorylblRateName);
		// The rate is picked from RateNameList only; the chosen string is written to both the
		// label and historyEntry.RateName.
		edithistorylblRateName.setText(historyEntry.RateName);
		edithistorylblRateName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//show pop-up for rate selection
				AlertDialog.Builder builder = new AlertDialog.Builder(edithistorylblRateName.getContext());
				builder.setTitle(R.string.strChooseRate);
				builder.setItems(RateNameList, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						edithistorylblRateName.setText(RateNameList[which]);
						historyEntry.RateName = RateNameList[which];
						// The 'which' argument contains the index position
						// of the selected item
						}
				    });
				builder.create().show();
			}
		});

		edithistorylblTimerName = (TextView)edithistorypageView.findViewById(R.id.edithistorylblTimerName);
		edithistorylblTimerName.setText(historyEntry.TimerName);
		edithistorylblTimerName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(edithistorylblTimerName.getContext());
				builder.setTitle(R.string.timer_prompt);
				// Row 'which' of the dialog maps straight to the same index in
				// edithistoryTimerNameList.
				builder.setItems(edithistoryTimerNameList, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						edithistorylblTimerName.setText(edithistoryTimerNameList[which]);
						historyEntry.TimerName = edithistoryTimerNameList[which];
						// The 'which' argument contains the index position
						// of the selected item
						}
				    });
				builder.create().show();
			}
		});

		Button btnFinishSettings=(Button)edithistorypageView.findViewById(R.id.edithistorybtnFinishSettings);
		btnFinishSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cancelling = false;
				SaveIfNeededAndExit();
			}
		});

		
		Button btnCancelSettings=(Button)edithistorypageView.findViewById(R.id.edithistorybtnCancelSettings);
		btnCancelSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cancelling = true;
				SaveIfNeededAndExit();
			}
		});
		btnAddJobName = (ImageView)edithistorypageView.findViewById(R.id.edithistorybtnAddJobName);
		btnAddJobName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker list is the entry "Clear" at index 0 followed by the job names, so
				// row n stands for list item n-1.
				if (edithistoryJobNameList.size()>0) { 
					String[] strItems = new String[edithistoryJobNameList.size()+1];
					strItems[0] = EditHistoryPage.this.getString(R.string.mnuClear);
					for (int i=0;i<strItems.length-1;i++) {
						strItems[i+1]=edithistoryJobNameList.get(i).Name;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(EditHistoryPage.this.getMyContext());
					builder.setTitle(R.string.strChooseJobName);
					builder.setItems(strItems, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								edithistorytxtJobName.setText("");
							} else {
								edithistorytxtJobName.setText(edithistoryJobNameList.get(which-1).Name);
								// A job's sub-name fills the description only when the sub-name is
								// non-empty and the description field is still empty; a
								// description the user typed is never overwritten.
								if ((!edithistoryJobNameList.get(which-1).SubName.equals("")) && edithistorytxtJobDescription.getText().toString().equals("")) {
									edithistorytxtJobDescription.setText(edithistoryJobNameList.get(which-1).SubName);
								}
							}
							
							}
					    });
					builder.create().show();
				} else {
					Toast.makeText(btnAddJobName.getContext(),R.string.strEmptyNameList, Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView btnAddJobDescription = (ImageView)edithistorypageView.findViewById(R.id.edithistorybtnAddJobDescription);
		btnAddJobDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Mirrors the job name picker: row 0 clears the field and later rows pick a
				// description, whose sub-name may fill an empty job name field.
				if (edithistoryJobDescriptionList.size()>0) { 
					String[] strItems = new String[edithistoryJobDescriptionList.size()+1];
					strItems[0] = EditHistoryPage.this.getString(R.string.mnuClear);
					for (int i=0;i<strItems.length-1;i++) {
						strItems[i+1]=edithistoryJobDescriptionList.get(i).Name;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(EditHistoryPage.this.getMyContext());
					builder.setTitle(R.string.strChooseJobName);
					builder.setItems(strItems, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								edithistorytxtJobDescription.setText("");
							} else {
								edithistorytxtJobDescription.setText(edithistoryJobDescriptionList.get(which-1).Name);
								if ((!edithistoryJobDescriptionList.get(which-1).SubName.equals("")) && edithistorytxtJobName.getText().toString().equals("")) {
									edithistorytxtJobName.setText(edithistoryJobDescriptionList.get(which-1).SubName);
								}
							}
							
							}
					    });
					builder.create().show();
				} else {
					Toast.makeText(btnAddJobDescription.getContext(),R.string.strEmptyDescriptionList, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The button is made focusable and given focus below, so the first focus change is
		// expected. After that, it turns off focus in touch mode so later touches do not keep
		// focus on it.
		btnAddJobName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (focusChangedOnce) {
					btnAddJobName.setFocusableInTouchMode(false);
				} else {
					focusChangedOnce = true;
				}
			}
			
		});
		btnAddJobName.setFocusableInTouchMode(true);
		btnAddJobName.requestFocus();
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
		// called.
		setHasOptionsMenu(true);
		return edithistorypageView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_edit_history, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clears every item already in the menu, including any added by the host activity, and
        // inflates this page's menu again only while attached to an activity.
        menu.clear();
		FragmentActivity act = this.getActivity();
		if(act != null){
			MenuInflater inflater = act.getMenuInflater();
	        inflater.inflate(R.menu.menu_edit_history, menu);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done and Cancel from the menu behave like the two buttons: they set Cancelling and go
        // through SaveIfNeededAndExit.
        switch (item.getItemId()) {
            case R.id.mnuDone:
    			Log.e("TCA","mnuDone");
            	Cancelling = false;
            	SaveIfNeededAndExit();
                return true;
            case R.id.mnuCancel:
    			Log.e("TCA","mnuCancel");
            	Cancelling = true;
            	SaveIfNeededAndExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
	
	@Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException unless the host activity is a FragmentActivity. The
        // stored reference supplies the support fragment manager and the dialog contexts.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }
    private FragmentActivity getMyContext() {
        return myContext;
    }

	//Listener/Dialog related section
	public interface OnHistoryEntrySaveListener {
		public void OnHistoryEntrySave(Bundle HistoryListArr, boolean cancelling, Fragment editHistoryThis);
	}
	/**
	 * Static, so a listener set through any instance is the one every page reports to.
	 */
	private static OnHistoryEntrySaveListener listener;
    public void setOnHistoryEntrySaveListener(OnHistoryEntrySaveListener listener){
        EditHistoryPage.listener=listener;
    }

    long settingsRoundingValue;
	/**
	 * Opens the time dialog on the current StartTime. On confirm, only the hour and minute of
	 * StartTime change and seconds are zeroed, and duration is recomputed so the pause stays the
	 * same.
	 */
	private void showStartTimeDialog(Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt("title",R.string.lblStartTimePickerTitle);
		// The dialog gets the rounding interval in whole minutes, e.g. 15 for 900000 ms.
		bundle.putInt("settingsRoundingValue", (int)(settingsRoundingValue/60.0/1000.0));
		bundle.putLong("initialtime",historyEntry.StartTime);
		final DialogStartTime mtpd = new DialogStartTime();
		mtpd.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Callbacks are ignored while the dialog's disabled flag is set.
			if (!mtpd.disabled) {
				long oldPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(historyEntry.StartTime);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				// Before Lollipop the picker reports a step index, so it is multiplied by the
				// rounding minutes: step 3 with a 15-minute interval gives minute 45. From
				// Lollipop on, the value is used as given.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					if (settingsRoundingValue == 0) {
						c.set(Calendar.MINUTE, minute);
					}
					else {
						c.set(Calendar.MINUTE, minute*(int)(settingsRoundingValue/60.0/1000.0));//scale the picker value by the rounding interval in minutes
					}
				} else {
					c.set(Calendar.MINUTE, minute);
				}
				c.set(Calendar.SECOND, 0);
				Calendar d = Calendar.getInstance();//The other end of the range
				d.setTimeInMillis(historyEntry.EndTime);
				historyEntry.StartTime = c.getTimeInMillis();
				// End minus new start minus the pause held before the change. Example: end 17:00,
				// old pause 1h, new start 8:00 gives a duration of 8h.
				historyEntry.Duration = d.getTimeInMillis() - c.getTimeInMillis() - oldPauseTime; 
				UpdateStartTime();
				UpdateDuration();
				UpdatePauseDuration();
			}
			}
		});
		mtpd.setArguments(bundle);
		mtpd.show(getFragmentManager(), "edithistorystarttimedialog");
	}
	/**
	 * Counterpart of showEndTimeDialog's start version: changes the hour and minute of EndTime,
	 * applies the same pre-Lollipop minute scaling, and recomputes duration so the pause is kept.
	 */
	private void showEndTimeDialog() {
		Bundle bundle = new Bundle();
		bundle.putInt("title",R.string.lblTimePickerDateTimeTitle);
		bundle.putInt("settingsRoundingValue", (int)(settingsRoundingValue/60.0/1000.0));
		bundle.putLong("initialtime",historyEntry.EndTime);
		final DialogStartTime mtpd = new DialogStartTime();
		mtpd.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (!mtpd.disabled) {
				long oldPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration;
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(historyEntry.EndTime);
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				// This value is replaced in every case by the branch that follows.
				c.set(Calendar.MINUTE, minute);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					if (settingsRoundingValue == 0) {
						c.set(Calendar.MINUTE, minute);
					}
					else {
						c.set(Calendar.MINUTE, minute*(int)(settingsRoundingValue/60.0/1000.0));
					}
				} else {
					c.set(Calendar.MINUTE, minute);
				}
				c.set(Calendar.SECOND, 0);
				Calendar d = Calendar.getInstance();//The other end of the range
				d.setTimeInMillis(historyEntry.StartTime);
				historyEntry.EndTime = c.getTimeInMillis();
				// Duration is the new end minus start minus the pause kept in oldPauseTime, so the
				// pause survives the time change.
				historyEntry.Duration = c.getTimeInMillis() - d.getTimeInMillis() - oldPauseTime; 
				UpdateDuration();
				UpdateEndTime();
				UpdatePauseDuration();
			}
			}
		});
		mtpd.setArguments(bundle);
		mtpd.show(getFragmentManager(), "edithistoryendtimedialog");
	}


	private MileageInputDialog.ReadyMileageListener OnReadyMileageListener = new MileageInputDialog.ReadyMileageListener() {
		@Override
		public void ready(long high1, long low1, long high2, long low2) {
			// Joins units and tenths back into tenths, e.g. 1234 and 5 become 12345; the label
			// then shows the difference divided by ten.
			historyEntry.MileageStart = high1*10+low1;
			historyEntry.MileageStop = high2*10+low2;
			edithistoryHistoryListMileage.setText(Float.valueOf((historyEntry.MileageStop - historyEntry.MileageStart)/10.0f).toString());
		}
	};
	private HoursInputDialog.ReadyListener mTimeDurationListener = new HoursInputDialog.ReadyListener() {

		@Override
		public void ready(int hours, int minutes) {
			tempPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration; 
			// Hours and minutes to milliseconds, with long arithmetic throughout: 2h30 gives
			// (2*60+30)*60*1000 = 9000000.
			historyEntry.Duration = (hours*60L+minutes)*60L*1000L;
			UpdateDuration();
			// At this point start and end are unchanged, so the pause label shows the pause
			// shrinking or growing by the duration change until the user chooses below.
			UpdatePauseDuration();
			
			//ask if change start or end time
			String[] strItems = new String[3];
			strItems[0] = EditHistoryPage.this.getString(R.string.StartTime);
			strItems[1] = EditHistoryPage.this.getString(R.string.CompletionTime);
			strItems[2] = EditHistoryPage.this.getString(R.string.PauseDurationHeader);
			AlertDialog.Builder builder = new AlertDialog.Builder(EditHistoryPage.this.getMyContext());
			builder.setTitle(R.string.historyJobAdjustDurationQuestion);
			builder.setItems(strItems, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==0) {
						// Moving start earlier or later by the duration change restores the
						// captured pause. Example: end 17:00, pause 1h, new duration 6h gives
						// start 10:00.
						historyEntry.StartTime = historyEntry.EndTime - historyEntry.Duration - tempPauseTime;
						UpdateStartTime();
						UpdateStartDate();
						UpdatePauseDuration();
					} else if (which==1) {
						// The mirror case keeps start and moves end to start plus new duration
						// plus the captured pause. Choosing the pause row (index 2) leaves start
						// and end as they are, so the pause takes up the change.
						historyEntry.EndTime = historyEntry.StartTime + historyEntry.Duration + tempPauseTime;
						UpdateEndTime();
						UpdateEndDate();
						UpdatePauseDuration();
						}
				}
		    });
			builder.create().show();
			//end dialog
		}
		
	};
	/**
	 * Start and end stay fixed and the duration absorbs the change in pause. Example: old pause 60
	 * min, new pause 30 min, so the duration grows by 30 min.
	 */
	private HoursInputDialog.ReadyListener mTimePauseListener = new HoursInputDialog.ReadyListener() {

		@Override
		public void ready(int hours, int minutes) {
			long oldPauseTime = historyEntry.EndTime - historyEntry.StartTime - historyEntry.Duration; 
			oldPauseTime -= ((hours*60L+minutes)*60L*1000L);
			historyEntry.Duration += oldPauseTime;
			UpdatePauseDuration();
			UpdateDuration();
		}
		
	};

	private void UpdateDuration() {
		edithistoryHistoryListTime.setText(historyEntry.getDurationTimeString(settingsRoundingValue, displayMode));	
	}
	private void UpdateStartTime() {
		// Time of day with seconds and an AM/PM marker in the default locale, e.g. "9:05:00AM".
		SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm:ssa", Locale.getDefault());
		Date dateTemp = new Date();
		dateTemp.setTime(historyEntry.StartTime);
		String strOutput = dateFormatter.format(dateTemp);
		edithistoryHistoryListStartTime.setText(strOutput);
	}
	/**
	 * The date text comes from historyEntry using the format string passed in the arguments, so it
	 * matches the caller's date format.
	 */
	private void UpdateStartDate() {
		edithistoryHistoryListStartDateDate.setText(historyEntry.getStartDateString(DateFormatString));
	}
	private void UpdateEndTime() {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("h:mm:ssa", Locale.getDefault());
		Date dateTemp = new Date();
		dateTemp.setTime(historyEntry.EndTime);
		String strOutput = dateFormatter.format(dateTemp);
		edithistoryHistoryListDateTime.setText(strOutput);
	}
	private void UpdateEndDate() {
		edithistoryHistoryListDateDate.setText(historyEntry.getEndDateString(DateFormatString));
	}
	private void UpdatePauseDuration() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(historyEntry.StartTime);
		Calendar d = Calendar.getInstance();//The other end of the range
		d.setTimeInMillis(historyEntry.EndTime);
		// The pause is derived, never stored. With zeroHourFlag set it shows as e.g. "0:01:30",
		// and a negative value shows with a leading minus.
		edithistoryPauseDuration.setText(FormatTimer(d.getTimeInMillis() - c.getTimeInMillis() - historyEntry.Duration, true));
	}

	@Override
	public void onStop() {
		// Leaving the page by any other route, such as back navigation, still reports the entry
		// once, using whatever Cancelling holds at that moment.
		if (this.isRemoving() && !AlreadySaved) {
			SaveIfNeededAndExit();
		}
		if (mMessageReceiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; any exception here is ignored so super.onStop still runs.
				this.getActivity().getApplicationContext().unregisterReceiver(mMessageReceiver);
			} catch (Exception e) {
			}
		}
		super.onStop();
	}
    /**
     * When Cancelling is set, the listener gets a null bundle. Otherwise job name, description and
     * note are read from the text fields, not from historyEntry. AlreadySaved is set and the back
     * stack is popped even when no listener is set.
     */
    private void SaveIfNeededAndExit() {
		if (listener!=null) {
			if (Cancelling) {
				listener.OnHistoryEntrySave(null,Cancelling,this);
			} else {
		    	Bundle b = new Bundle();
		    	b.putInt("menuInfoID", menuInfoID);
		    	b.putLong("HistoryListMileageStart", historyEntry.MileageStart);
		    	b.putLong("HistoryListMileageStop", historyEntry.MileageStop);
				b.putString("HistoryListJobName", edithistorytxtJobName.getText().toString());
				b.putString("HistoryListTimerName", historyEntry.TimerName);
		    	b.putBoolean("HistoryListExported", historyEntry.Exported);
				b.putString("HistoryListDescription", edithistorytxtJobDescription.getText().toString());
				b.putLong("HistoryListDuration", historyEntry.Duration);
		    	b.putLong("HistoryListEndTime", historyEntry.EndTime);
		    	b.putLong("HistoryListStartTime", historyEntry.StartTime);
		    	b.putString("HistoryListRateName", historyEntry.RateName);
		    	b.putString("HistoryListNote", edithistorylblNote.getText().toString());
				listener.OnHistoryEntrySave(b,Cancelling,this);
			}
		}
		// From here on onStop skips its own save, because the listener has already been told.
		AlreadySaved = true;
        this.getFragmentManager().popBackStack();
	}
//Shows zero hour (0:MM) when zeroHourFlag is set, even if there are no hours.
    private String FormatTimer(long pausetime,boolean zeroHourFlag) {
    	// Works on the absolute value and adds the sign at the end. Example: 3725000 ms gives 3725
    	// s, 62 min, 1 h, so "1:02:05".
    	boolean isNegative = false;
		if (pausetime<0) {
			isNegative = true;
		}
		// Values within one second of zero are never shown as negative: -500 ms gives 0 whole
		// seconds and prints "0:00:00" with the flag set, not "-0:00:00".
		if (Math.abs(pausetime)<1000) {
			isNegative = false;
		}
		if (isNegative) {
			pausetime = -pausetime;
		}
		int seconds = (int)(pausetime/1000);
		int minutes = seconds/60;
		int hours = minutes/60;
		minutes = minutes%60;
		seconds = seconds%60;
		String strTimerDisplayOrder;
		String strExtraZero="";
		if (seconds < 10) {
			strExtraZero = "0";
		}
		String strSecond = ":"+strExtraZero+seconds;
		// Minutes get a leading zero only when hours are shown, or when zeroHourFlag asks for a
		// "0:" prefix. For example, 65000 ms gives "1:05" without the flag and "0:01:05" with it.
		if (hours > 0) {
			if (minutes < 10) {
				strTimerDisplayOrder = hours + ":" + "0" + minutes + strSecond ;
			} else {
				strTimerDisplayOrder = hours + ":" + minutes + strSecond ;
			}
		} else {
			strTimerDisplayOrder =  minutes + strSecond ;
			if (zeroHourFlag) {
				if (minutes < 10) {
					strTimerDisplayOrder = "0"+strTimerDisplayOrder;
				} 
				strTimerDisplayOrder = "0:"+strTimerDisplayOrder;
			}
		}
		if (isNegative) {
			strTimerDisplayOrder = "-"+strTimerDisplayOrder;
		}
		return strTimerDisplayOrder;
    }
	/**
	 * A pick-list row: Name is what the list shows and what goes into the chosen field, and
	 * SubName may fill the other field when that one is empty.
	 */
	class NameAndSubName{ 
		String Name="";
		String SubName="";
	}
	/**
	 * Static and replaced with new lists each time onCreateView reads arguments; the picker
	 * buttons read whichever lists were loaded last.
	 */
	public static ArrayList<NameAndSubName> edithistoryJobNameList;
	public static ArrayList<NameAndSubName> edithistoryJobDescriptionList;
}
