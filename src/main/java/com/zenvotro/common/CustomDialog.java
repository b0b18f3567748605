/*
 * Shows a one-line text prompt with a hint and optional preset text, and passes the entered string
 * to a ReadyListener when OK is pressed. The constructor only stores values. onCreate inflates the
 * layout, wires both buttons and fills the field, so the field exists only after the dialog is
 * created. Cancel closes the dialog without calling the listener.
 */
package com.zenvotro.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zenvotro.androidtime.R;

public class CustomDialog extends Dialog
{
	public static final String packageName = "com.example.androidtimecardfree";
	public static final Type type = Type.FREE;
	private String texthint;
	public String defaultValue;
	public int ListPosition;
	public static enum Type
	{
		FREE,
		PAID
	}

	EditText etName;
	private ReadyListener readyListener;
	
	public interface ReadyListener 
	{
		public void ready(String results);
	}

	public CustomDialog(Context context, String type, ReadyListener readyListener, String title, String hint, String defaultVal, int pos)
	{
		super(context);
		this.setTitle(title);
		texthint = hint;
		defaultValue = defaultVal;
		ListPosition = pos;
		this.readyListener = readyListener;
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.customdialog);
		
		etName = (EditText) this.findViewById(R.id.DialogText);
		etName.setHint(texthint);
		
		((Button) findViewById(R.id.dialogOkButton))
		.setOnClickListener(new OKListener());
		((Button) findViewById(R.id.dialogCancelButton))
		.setOnClickListener(new CancelListener());
		
		// defaultValue must be non-null here. An empty string leaves the field blank, so the hint
		// shows.
		if(!defaultValue.equals(""))
			etName.setText(defaultValue);
		
		// Asks for the soft keyboard to show as soon as the dialog window appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

	}
	
	/**
	 * Makes the field non-focusable in both touch and non-touch mode, just before the dialog
	 * closes.
	 */
	private void HideKeyboard()
	{
		etName.setFocusableInTouchMode(false);
		etName.setFocusable(false);		
	}
	
	private class CancelListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{
			HideKeyboard();
			CustomDialog.this.cancel();
		}
	}
	
	private class OKListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View arg0) 
		{
			HideKeyboard();
			// The listener gets the text before dismiss runs. An empty field yields an empty
			// string.
			CustomDialog.this.readyListener.ready(String.valueOf(etName.getText()));
			CustomDialog.this.dismiss();
		}

	}
}
