/*
 * Extends the platform time picker so that the minute column steps by a chosen amount. The
 * constructor stores the step, raised to at least 1. After the standard layout is built, onCreate
 * finds the minute NumberPicker through the platform's internal id class and replaces its range
 * and labels. If the step is 1 or the device is below Honeycomb, the stock picker is left as it
 * is.
 */
package com.zenvotro.common;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Google didn't really give us the tools to make the time picker dialog minute 
 * increments user adjustable, so we hack it to make it work like it should. 
 *
 */
public class CustomTimePickerDialog  extends TimePickerDialog {
	
	private static int mIncrementAmount;

	public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView, int incrementAmount) {
		
		super(context, callBack, hourOfDay, minute, is24HourView);
		mIncrementAmount = incrementAmount;
		if(mIncrementAmount<1)
		{
			mIncrementAmount = 1;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(mIncrementAmount > 1)
		{


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				try
				{
	            	Class<?> classForid = Class.forName("com.android.internal.R$id");
	            	Field field = classForid.getField("timePicker");
	            	// The ids are read by reflection. Any failed lookup or cast lands in the catch
	            	// and leaves the picker unchanged.
	            	TimePicker timePicker = (TimePicker) this.findViewById(field.getInt(null));
	            	field = classForid.getField("minute");

	            	android.widget.NumberPicker minute = (android.widget.NumberPicker) timePicker.findViewById(field.getInt(null));
	            	minute.setMinValue(0);
	            	// The column now holds step indexes, not minutes. With a step of 15, the range
	            	// is 0 to 3 and the labels below are "00", "15", "30", "45".
	            	minute.setMaxValue((60/mIncrementAmount)-1);            
	            	List<String> displayedValues = new ArrayList<String>();
	            	for (int i = 0; i < 60; i += mIncrementAmount) 
	            	{
	                	displayedValues.add(String.format("%02d", i));
	            	}
	            	minute.setDisplayedValues(displayedValues.toArray(new String[0]));

				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			} 
		}		
	}

}
