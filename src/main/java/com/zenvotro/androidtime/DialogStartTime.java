package com.zenvotro.androidtime;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import com.zenvotro.common.CustomTimePickerDialog;

import java.util.Calendar;

public class DialogStartTime extends DialogFragment implements DialogInterface.OnCancelListener
{
 /**
  * This must be set before onCreateDialog, because it is passed into the picker when the picker is
  * built.
  */
 TimePickerDialog.OnTimeSetListener mOnTimeSetListener;
 /**
  * Only the negative button sets this. Back or an outside-touch cancel leaves it unchanged.
  */
 public boolean disabled = false; //Set to true when the cancel button is pressed.
 
 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState)
 {TimePickerDialog tPd;
  Bundle args = getArguments();
  Calendar cal = Calendar.getInstance();
  cal.setTimeInMillis(args.getLong("initialtime"));
  int minute = cal.get(Calendar.MINUTE);
  int hour = cal.get(Calendar.HOUR_OF_DAY);
  int roundingValue = args.getInt("settingsRoundingValue");
  
  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)//Lollipop and above can use stock timer from android
  {	  
	  if ( roundingValue > 0)
	  { 
		  // Example with rounding 15: minute 55 gives round(3.67)*15 = 60, which is over 59. The
		  // hour becomes hour+1 (23 wraps to 0) and the minute becomes -5.
		  while((int) Math.round(minute/(double) roundingValue) * roundingValue > 59)
		  { //Keep incrementing hour until minutes do not roundup to more than 59
				  hour = (hour + 1) % 24;
				  minute = minute - 60;
		  }
		  // The minute becomes a step count, not minutes. With rounding 15, minute 52 becomes 3,
		  // meaning 45, and -5 becomes 0.
		  minute = (int) Math.round(minute/(double) roundingValue);
	  }
	  tPd = new CustomTimePickerDialog(AndroidTimeCard.ATCThis, mOnTimeSetListener,
			  				hour, minute, DateFormat.is24HourFormat(getActivity()),roundingValue);
  }
  else
  {
	  // From Lollipop on, the stock picker is used and roundingValue is ignored.
	  tPd = new TimePickerDialog(AndroidTimeCard.ATCThis, 
			   mOnTimeSetListener, hour, minute, 
			   DateFormat.is24HourFormat(getActivity())); }
  
  tPd.setTitle(args.getInt("title"));
  tPd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settingsCancel), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			disabled = true;
		} });
  
  return tPd;
 }

 public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener mOnTimeSetListener)
 {this.mOnTimeSetListener = mOnTimeSetListener;
 }

}
