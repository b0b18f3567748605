/*
 * Asks the user for a password and reports back to the caller through the activity result. The
 * expected password arrives in the launching intent's extras. A match that ignores case finishes
 * with RESULT_OK and the typed text under TempPassword. A mismatch clears the field and shows a
 * toast. SaveIfNeededAndExit is the single exit path, and onStop calls it for any finish that has
 * not already set a result.
 */
package com.zenvotro.androidtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasswordEntryPage extends Activity 
{
	/**
	 * Cancelling marks a launch without extras. AlreadySaved stops onStop from setting the result
	 * a second time.
	 */
	boolean Cancelling = false;
	boolean AlreadySaved = false;
	String Password;
	EditText txtpasswordEntry;
	Button OkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passwordentrypage);

        if(getIntent().getExtras()!= null)
        {
        	Bundle extras = getIntent().getExtras();
        	Password = extras.getString("Password");
        }
        else
        {
        	// finish() does not return from onCreate, so the view lookups and listener below are
        	// still wired up, and Password stays null.
        	Cancelling = true;
        	finish();
        }
        

        txtpasswordEntry= (EditText) findViewById(R.id.passwordEntry);
        OkButton = (Button) findViewById(R.id.btnTryPassword);
        
        OkButton.setOnClickListener(new View.OnClickListener() {        	
            public void onClick(View v){
            	String enteredPassword = txtpasswordEntry.getText().toString();
            	// Case is ignored on both sides, so typing "Secret" matches a stored "secret".
            	if(enteredPassword.toLowerCase().equals(Password.toLowerCase()))
            	{
            		SaveIfNeededAndExit();      		
            	}
            	else
            	{
            		txtpasswordEntry.setText("");
            		Toast.makeText(getApplicationContext(), R.string.PasswordWrong, Toast.LENGTH_SHORT).show();
            	}
            }
        });
        
        //Force keyboard to be open
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        
    }

    @Override
    protected void onStop(){
       // Covers finishes that bypass the OK button, such as the one requested when extras are
       // missing, so the caller still receives a result.
       if (this.isFinishing() && !AlreadySaved){
    	   SaveIfNeededAndExit();
       }
       super.onStop();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
        	//Don't allow the back button to do anything, since no saving will occur, 
        	//but keep the button enabled so that the soft keyboard can always be hidden
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

    private void SaveIfNeededAndExit()
    {
    	//Collect data from text box
		Intent result = new Intent();
		// A cancelled launch returns RESULT_CANCELED with an empty intent. Otherwise the field's
		// current text is returned, which after a match is the accepted password.
		if (Cancelling==true)
		{
			setResult(RESULT_CANCELED, result);
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putString("TempPassword", txtpasswordEntry.getText().toString());
			result.putExtras(bundle);
		    setResult(RESULT_OK, result);
		}
		AlreadySaved = true;
		finish();
    	
    }

}
