package com.zenvotro.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvotro.androidtime.R;

/**
 * Class to set up the mileage input dialog. Two displays for hours and minutes
 * and a ready listner to give the caller the values. 
 */
public class MileageInputDialog extends Dialog
{
	/**
	 * The values are stored as long, but the OK handler parses ints, which widen back to long for
	 * the listener.
	 */
	private long mHourStart;
	private long mMinuteStart;
	private long mHourStop;
	private long mMinuteStop;
	private String etTitle;
	NumberPicker etHoursStart;
	NumberPicker etHoursStop;
	NumberPicker etMinutesStart;
	NumberPicker etMinutesStop;

	private ReadyMileageListener readyListener;

	public interface ReadyMileageListener 
	{
		public void ready(long hoursStart, long minutesStart, long hoursStop, long minutesStop);
	}

	/**
	 * Constructor for dialog with hours and minutes for start and stop
	 * @param context the context to display the dialog 
	 * @param listener listener that acts as a call back to pass on selected values to
	 * @param Title the title of the dialog. 
	 * @param HourSt      default input hour for start
	 * @param MinSt   default input minute for start
	 * @param HourSp      default input hour for stop
	 * @param MinSp   default input minute for stop
	 */
	public MileageInputDialog(Context context, ReadyMileageListener listener, String Title, long HourSt, long MinSt, long HourSp, long MinSp)		
	{
		super(context);
		mHourStart = HourSt;
		mMinuteStart = MinSt;
		mHourStop = HourSp;
		mMinuteStop = MinSp;
		etTitle = Title;
		readyListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This must run before setContentView. The layout supplies its own title text.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.mileageinputdialog);

		ImageView DialogIcon = (ImageView)this.findViewById(R.id.DialogTitleIcon);
		// The title icon is hidden for mileage.
		DialogIcon.setVisibility(View.GONE);

		etMinutesStart = (NumberPicker)this.findViewById(R.id.minPickerStart);
		// The "minute" pickers hold a single digit, 0 to 9, for each reading.
		etMinutesStart.setRange(0, 9);
		etMinutesStart.setCurrent(mMinuteStart);
		etMinutesStop = (NumberPicker)this.findViewById(R.id.minPickerStop);
		etMinutesStop.setRange(0, 9);
		etMinutesStop.setCurrent(mMinuteStop);




		((Button) findViewById(R.id.dialogOkButton))
		.setOnClickListener(new OKListener());
		((Button) findViewById(R.id.dialogCancelButton))
		.setOnClickListener(new CancelListener());

		((TextView) this.findViewById(R.id.DialogTitleText)).setText(etTitle);

		etHoursStart = (NumberPicker)this.findViewById(R.id.hourPickerStart);
		// The upper bound 99999999 fits in an int, so the int parsing in OK can hold any value in
		// this range.
		etHoursStart.setRange(0, 99999999);
		etHoursStart.setCurrent(mHourStart);

		etHoursStop = (NumberPicker)this.findViewById(R.id.hourPickerStop);
		etHoursStop.setRange(0, 99999999);
		etHoursStop.setCurrent(mHourStop);
	}

	private class CancelListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{

			// Cancel closes the dialog without calling the listener.
			MileageInputDialog.this.cancel();
		}
	}

	private class OKListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{
			// Each of the four fields parses on its own. Unparsable or empty text becomes 0 while
			// the other fields still pass through.
			int hrst = 0;
			int minst = 0;
			int hrsp = 0;
			int minsp = 0;
			try
			{
				hrst = Integer.valueOf(etHoursStart.getText().toString());
			}
			catch(NumberFormatException e)
			{
			}
			try
			{
				minst = Integer.valueOf(etMinutesStart.getText().toString());
			}
			catch(NumberFormatException e)
			{
			}
			try
			{
				hrsp = Integer.valueOf(etHoursStop.getText().toString());
			}
			catch(NumberFormatException e)
			{
			}

			try
			{
				minsp = Integer.valueOf(etMinutesStop.getText().toString());
			}
			catch(NumberFormatException e)
			{
			}
			// Values are passed in start hour, start digit, stop hour, stop digit order, matching
			// ReadyMileageListener.
			MileageInputDialog.this.readyListener.ready(hrst, minst, hrsp, minsp);
			MileageInputDialog.this.dismiss();
		}

	}
}
