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
 * Dialog to allow the user to input hours only, hours and minutes, or
 * hours as decimal. It detects the dialog type (hours, hourminute, or decimal)
 * just from the constructor parameters and automatically lays it out accordingly.
 * The ready listener gives the result.
 */
public class HoursInputDialog extends Dialog
{
	private int FormType; // 0 = Hours Minutes; 1 = Hours Only; 2 = Hours Decimal
	private int mHour;
	private int mMinute;
	private String etTitle;
	private int mMinIncrement;
	NumberPicker etHours;
	NumberPicker etMinutes;

	private ReadyListener readyListener;

	public interface ReadyListener 
	{
		public void ready(int hours, int minutes);
	}

	/**
	 * Constructor for dialog with hours, minutes, or decimal hours.
	 * @param context the context to display the dialog 
	 * @param listener listener that acts as a call back to pass on selected values to
	 * @param Title the title of the dialog. 
	 * @param HOUR      default input hour
	 * @param MINUTE   default input minute
	 * @param isDecimal boolean to tell if this is ramping up as a decimal 
	 * @param minIncrement minutes will only go up in this increment value
	 */
	public HoursInputDialog(Context context, ReadyListener listener, String Title, int HOUR, int MINUTE, boolean isDecimal, int minIncrement)		
	{
		super(context);
		// Decimal mode forces a step of 1 so every hundredth from 0 to 99 can be reached.
		// minIncrement applies only to hours-and-minutes mode.
		if(isDecimal)
		{
			FormType = 2;
			mMinIncrement = 1;
		}
		else
		{
			FormType = 0;
			mMinIncrement = minIncrement;
		}
		mHour = HOUR;
		mMinute = MINUTE;
		etTitle = Title;
		readyListener = listener;
	}

	/**
	 * Constructor for dialog with only integers hours
	 * @param context the context to display the dialog 
	 * @param listener listener that acts as a call back to pass on selected values to
	 * @param Title the title of the dialog. 
	 * @param HOUR      default input hour
	 */
	public HoursInputDialog(Context context, ReadyListener listener, String Title, int HOUR)
	{
		super(context);
		// Hours-only mode never sets mMinute and never looks up the minute picker, so etMinutes
		// stays null.
		FormType = 1;
		etTitle = Title;
		mHour = HOUR;
		readyListener = listener;
		mMinIncrement = 1;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This must run before setContentView. The layouts supply their own title text and icon.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(FormType == 1)
		{
			this.setContentView(R.layout.integerinputdialog);
		}
		else
		{
			this.setContentView(R.layout.hoursinputdialog);
			etMinutes = (NumberPicker)this.findViewById(R.id.minPicker);

			TextView DialogDecimal = (TextView)this.findViewById(R.id.DialogDecimalPoint);
			ImageView DialogIcon = (ImageView)this.findViewById(R.id.DialogTitleIcon);
			if(FormType == 2)
			{
				// The second picker holds the digits after a decimal point, so 7.25 hours is
				// reported as ready(7, 25). The listener must read minutes as hundredths.
				etMinutes.setRange(0, 99);
				DialogDecimal.setText(".");
				DialogIcon.setVisibility(View.GONE);
				etMinutes.setIncrement(1);
			}
			else
			{
				// Hours-and-minutes mode limits minutes to 0–59 and steps by mMinIncrement.
				etMinutes.setRange(0, 59);
				DialogDecimal.setText("");
				DialogIcon.setVisibility(View.VISIBLE);
				etMinutes.setIncrement(mMinIncrement);
			}
			etMinutes.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
			etMinutes.setCurrent(mMinute);

		}

		((Button) findViewById(R.id.dialogOkButton))
		.setOnClickListener(new OKListener());
		((Button) findViewById(R.id.dialogCancelButton))
		.setOnClickListener(new CancelListener());

		((TextView) this.findViewById(R.id.DialogTitleText)).setText(etTitle);

		etHours = (NumberPicker)this.findViewById(R.id.hourPicker);
		// Hours run from 0 to 999 in every mode.
		etHours.setRange(0, 999);
		etHours.setCurrent(mHour);
	}

	private class CancelListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{

			// Cancel closes the dialog without calling the listener.
			HoursInputDialog.this.cancel();
		}
	}

	private class OKListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{
			// Hours-only mode always reports 0 minutes.
			if(FormType == 1)
			{
				int hrs = 0;
				int min = 0;
				try
				{
					// Text that fails to parse, including an empty box, quietly becomes 0.
					hrs = Integer.valueOf(etHours.getText().toString());
				}
				catch(NumberFormatException e)
				{
				}
				HoursInputDialog.this.readyListener.ready(hrs, min);

			}
			else
			{
				int hrs = 0;
				int min = 0;
				try
				{
					hrs = Integer.valueOf(etHours.getText().toString());
				}
				catch(NumberFormatException e)
				{
				}

				try
				{
					// Hours and minutes are parsed separately, so a bad minute value still passes
					// the parsed hours.
					min = Integer.valueOf(etMinutes.getText().toString());
				}
				catch(NumberFormatException e)
				{
				}
				HoursInputDialog.this.readyListener.ready(hrs, min);
			}
			HoursInputDialog.this.dismiss();
		}

	}
}
