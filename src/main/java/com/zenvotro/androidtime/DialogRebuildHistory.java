/*
 * Wraps a horizontal progress dialog in a dialog fragment, with setters and getters that forward
 * to it. The dialog is held in a static field that each constructor replaces, so every wrapper
 * call acts on the dialog of the most recently constructed fragment. onCreateDialog configures it
 * from the fragment's arguments.
 */
package com.zenvotro.androidtime;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogRebuildHistory extends DialogFragment
{ static ProgressDialog progressDialog;
  DialogInterface.OnCancelListener myProgresscancelListner; 
  
  public DialogRebuildHistory()
  {
	  super();
	  progressDialog = new ProgressDialog(AndroidTimeCard.ATCThis);
  }
  
  /**
   * An instance method that returns a new fragment; constructing it replaces the shared dialog.
   */
  public DialogRebuildHistory newInstance(int title)
  {   
	  DialogRebuildHistory frag = new DialogRebuildHistory();
      Bundle args = new Bundle();
      args.putInt("title", title);
      frag.setArguments(args);
      return frag;
   }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  { 
	 Bundle Args=getArguments();
	 int myRebuildHistoryFileListLength = Args.getInt("myRebuildHistoryFileListLength");
	 progressDialog.setCancelable(true);
	 progressDialog.setMessage(getArguments().getString("message"));
	 progressDialog.setTitle(getArguments().getInt("title"));
	 progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	 // This max is always overwritten below: a list length under 10 gives 10, so 4 gives 10 and 25
	 // gives 25; a missing length reads as 0 and also gives 10.
	 progressDialog.setMax(getArguments().getInt("max"));	 
	 if(myRebuildHistoryFileListLength < 10)
	 {
		 progressDialog.setMax(10);
	 }
	 else
	 {
		 progressDialog.setMax(myRebuildHistoryFileListLength);
	 }
	 return progressDialog;
  }

  public void setMessage(String Message)
  { 
	  progressDialog.setMessage(Message);
  }
  
  public void setProgress(int Progress)
  { 
	  progressDialog.setProgress(Progress);
  }
  
  public void setSecondaryProgress(int SecondaryProgress)
  { 
	  progressDialog.setSecondaryProgress(SecondaryProgress);
  }
  
  public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener)
  { myProgresscancelListner = cancelListener;
  progressDialog.setOnCancelListener(myProgresscancelListner);
  }
  
  public void setProgressStyle(int Style)
  { 
	  progressDialog.setProgressStyle(Style);
  }

  public int getMax()
  { 
	  return progressDialog.getMax();
  }
  
  public int getSecondaryProgress()
  { 
	  return progressDialog.getSecondaryProgress(); 
  }
  
  public int getProgress()
  { 
	  return progressDialog.getProgress(); 
  }

  public void cancel()
  { 
	  progressDialog.cancel();
  }

  @Override
  public void onCancel(DialogInterface dialog)
  { progressDialog.dismiss();
	super.onCancel(dialog);
  }
}
