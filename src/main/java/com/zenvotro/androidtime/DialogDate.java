/*
 * Shows a date picker whose chosen date is delivered only through the Set button to a static
 * listener. Creating the dialog marks it disabled, clears the listener and broadcasts the
 * caller-supplied action. Pressing Set reports the year, zero-based month and day and clears
 * disabled, while cancelling or the negative button leave disabled true.
 */
package com.zenvotro.androidtime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DialogDate extends DialogFragment
{static DatePickerDialog dPd; 
 static DatePickerDialog.OnDateSetListener mOnDateSetListener;
 public boolean disabled = false; //Stays true unless a date has been set.
 
 @Override
 public Dialog onCreateDialog(Bundle savedInstanceState)
 {disabled = true;
  mOnDateSetListener = null;
  Bundle args = getArguments();
  String listenerAction = args.getString("listenerAction");
  
  Intent iBroadcast = new Intent(listenerAction).setPackage(ComConstants.packageName);
  getActivity().getApplicationContext().sendBroadcast(iBroadcast);
  
  Calendar cal = Calendar.getInstance();
  cal.setTimeInMillis(args.getLong("initialtime"));
  // No callback is given to the picker itself; the positive button below replaces the default one
  // and is the only path to mOnDateSetListener.
  dPd = new DatePickerDialog(AndroidTimeCard.ATCThis, null, 
      cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
      cal.get(Calendar.DAY_OF_MONTH));
  
  dPd.setTitle(args.getInt("title"));
  dPd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settingsCancel), new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) { 
			//same deal as OnCancel... return.
		} });
  dPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			//don't need to save anything
		}});
  
  dPd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.lblSet), new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) { 
			if(mOnDateSetListener != null)
			 mOnDateSetListener.onDateSet(null, dPd.getDatePicker().getYear(), 
					dPd.getDatePicker().getMonth(), dPd.getDatePicker().getDayOfMonth());
			disabled = false;
		} });

  return dPd;
 }

 public void setOnDateSetListener(DatePickerDialog.OnDateSetListener mOnDateSetListener)
 {DialogDate.mOnDateSetListener = mOnDateSetListener;
 }

}
