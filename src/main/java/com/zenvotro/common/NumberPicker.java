package com.zenvotro.common;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number input for the dialogs: a minus button, the number and a plus button. The buttons step
 * by the increment and stay within the range; the number may also be typed.
 */
public class NumberPicker extends LinearLayout
{
	public interface Formatter 
	{
		public String toString(int value);
	}

	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter()
	{
		public String toString(int value)
		{
			return String.format("%02d", value);
		}
	};

	private int mStart = 0;
	private int mEnd = 0;
	private int mIncrement = 1;
	private Formatter mFormatter;
	private EditText etNumber;

	public NumberPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		etNumber = new EditText(context);
		etNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
		etNumber.setGravity(Gravity.CENTER);
		etNumber.setMinEms(3);
		addView(stepButton(context, "-", -1));
		addView(etNumber);
		addView(stepButton(context, "+", 1));
	}

	private Button stepButton(Context context, String label, final int direction)
	{
		Button btn = new Button(context);
		btn.setText(label);
		btn.setMinWidth(0);
		btn.setMinimumWidth(0);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int current = mStart;
				try
				{
					current = Integer.valueOf(getText().toString());
				}
				catch(NumberFormatException e)
				{
				}
				setCurrent(current + direction * mIncrement);
			}
		});
		return btn;
	}

	public void setRange(int start, int end)
	{
		mStart = start;
		mEnd = end;
	}

	public void setIncrement(int increment)
	{
		// A step below 1 would never move the number.
		mIncrement = Math.max(1, increment);
	}

	public void setFormatter(Formatter formatter)
	{
		mFormatter = formatter;
	}

	public void setCurrent(int current)
	{
		current = Math.max(mStart, Math.min(mEnd, current));
		etNumber.setText(mFormatter == null ? String.valueOf(current) : mFormatter.toString(current));
	}

	public void setCurrent(long current)
	{
		setCurrent((int) current);
	}

	/**
	 * The number as shown, which the dialogs parse.
	 */
	public CharSequence getText()
	{
		return etNumber.getText();
	}
}
