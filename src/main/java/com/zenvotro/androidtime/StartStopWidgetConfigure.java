/*
 * Lets the user bind a home-screen widget to one of the saved timers. It handles a newly placed
 * widget, identified by an app widget id in the launching intent, or an existing widget being
 * moved to another timer, identified by a timer name extra. onCreate reads the extras and calls
 * askForTimerName, which shows a single-choice list: an "add timer" row followed by the timers
 * loaded through ArrayListWIP. Picking a timer binds the widget at once. Picking the add row opens
 * a CustomDialog whose ready callback either finds the typed name or creates, sorts and saves a
 * new WorkInProgress and broadcasts ACTION_LOAD_TIMERS. Static helpers keep a per-widget title
 * string in a separate preferences file.
 */
package com.zenvotro.androidtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zenvotro.common.CustomDialog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The configuration screen for the start/stop timer widget.
 */
public class StartStopWidgetConfigure extends Activity {

    static final String TAG = "ExampleAppWidgetConfigure";
    /**
     * True only in the FREE build, where the "add timer" row shows a toast and closes the screen
     * instead of creating a timer.
     */
    static final boolean ShowAds = CustomDialog.type == CustomDialog.Type.FREE;

    private static final String PREFS_NAME
            = "com.example.android.apis.appwidget.ExampleAppWidgetProvider";
    private static final String PREF_PREFIX_KEY = "prefix_";
    /**
     * Loaded from shared preferences in askForTimerName before either dialog can be shown, so both
     * ready callbacks can use it as the rate for a newly created timer.
     */
    static String DefaultRateName;
    /**
     * Stays INVALID_APPWIDGET_ID when the intent carries a timer name, because the widget id is
     * only read when no timer name is present.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);

        Log.e("TCA", "StartStopWidgetConfig onCreate");

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        String timerName = "";
        // A non-empty TIMER_NAME selects reassign mode, and the widget id extra is then ignored.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            timerName = extras.getString(ComConstants.TIMER_NAME, "");
            if(timerName.equals("")) {
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }
        // If they gave us an intent without the widget id, just bail.
        if (timerName.equals("")) {
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
                // Leaves with the RESULT_CANCELED set above, so the host drops the widget
                // placement.
                finish();
            } else {
                //Ask for timer name
                Log.e("StartStopWidgetConfig", "askForTimerName widgetId " + mAppWidgetId);
                askForTimerName(this, mAppWidgetId, null, false);
            }
        } else {
            Log.e("StartStopWidgetConfig", "askForTimerName timerName " + timerName);
            // useTimer true makes every choice call reassignWidget with this name instead of
            // updateWidget with a widget id.
            askForTimerName(this, mAppWidgetId, timerName, true);
        }

    }

    @Override
    public void onPause(){
        Log.e("StartStopWidgetConfig", "onPause");
        // The screen finishes as soon as it leaves the foreground, so the dialogs never outlive
        // it; whatever result was last set (RESULT_CANCELED unless a timer was chosen) is what the
        // host receives.
        if(!isFinishing()) {
            finish();
        }
        super.onPause();
    }

    /**
     * Builds the timer list dialog; context is this activity, and timerName is null unless
     * useTimer is true.
     */
    private void askForTimerName(final Context context, final int mAppWidgetId, final String timerName, final boolean useTimer){
        //Ask for the timer they wish to associate the widget with.

        // Build and show the TimerName selection dialog
        AlertDialog.Builder builder;
        final int selected;

        int itemsCount;
        int TmrToDisp;

        // This is the same store that holds WIPLen, TmrToDisp, DefaultRateName and the saved
        // timers.
        SharedPreferences settings = getSharedPreferences(ComConstants.SHARED_PREF_NAME, MODE_PRIVATE);

        DefaultRateName = settings.getString("DefaultRateName", getString(R.string.DefaultRateName));
        final ArrayListWIP WIP = new ArrayListWIP(context, settings, DefaultRateName);


        // Check if select TimerName screen is to be asked or defaulted to last TimerName
        if (settings.getInt("WIPLen", 0) == 0) {
            // With no saved timers, any stale TmrToDisp value is ignored.
            TmrToDisp = 0;
        } else {
            // TmrToDisp is an index into the timer list, and the +1 below skips the add row; for
            // example, TmrToDisp 2 preselects row 3, which is WIP.get(2).
            TmrToDisp = settings.getInt("TmrToDisp", 0);
        }

        // With timer numbering starting at 1
        // Selected is the default value
        selected = TmrToDisp + 1;

        // 1 Extra (Add new Timer)
        itemsCount = WIP.size()+1;

        // one string per timer plus one to add timer
        final String[] items = new String[itemsCount];

        // Start at i == 0 to get the first string in items
        // overwrite item 0 "Add Timer"
        items[0] = getString(R.string.AddTimer);

        // Shifts each timer down one row behind the add row; for example, three timers give items
        // of length 4, with timers in rows 1 to 3.
        for (int i = 0; i < items.length-1; i++) {
            items[i+1] = WIP.get(i).TimerName;
        }

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.timer_prompt);
        // A tap acts at once, because the dialog has no confirm button.
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    //Add Timer

                    if(ShowAds){

                        // Notify that this timer is only available in Full
                        // version Then quit -- prompt is handy for reminding
                        // "user"
                        Toast.makeText(context, R.string.PaidVersionRequired, Toast.LENGTH_LONG).show();
                        // Closes with the RESULT_CANCELED set in onCreate, so no widget is bound.
                        finish();

                    } else {
                        if(useTimer) {
                            askForTimerNameForReassign(context, WIP, getString(R.string.dialogTimerEntry), timerName);
                        } else {
                            // In new-widget mode the typed name goes to OnReadyTimerListener,
                            // which binds mAppWidgetId.
                            CustomDialog myDialog = new CustomDialog(context, "", new OnReadyTimerListener(context, WIP), getString(R.string.dialogTimerEntry), "", "", 0);
                            myDialog.setCancelable(true);
                            myDialog.setCanceledOnTouchOutside(true);
                            // Cancelling the name prompt closes the activity without setting
                            // RESULT_OK.
                            myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            myDialog.show();
                        }
                    }
                }
                else {
                    if(useTimer) {
                        // item - 1 maps the list row back to its WIP index.
                        WIP.get(item - 1).reassignWidget(context, timerName);
                    } else {
                        WIP.get(item - 1).updateWidget(context, mAppWidgetId);
                    }
                    Intent resultValue = new Intent();
                    // The host reads the widget id from this extra to confirm the placement.
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    setResult(RESULT_OK, resultValue);

                    finish();
                }

                // Runs after finish() in the timer branches and after the name dialog was shown in
                // the add branch.
                dialog.dismiss();
            }
        });
        // Back or an outside touch on the list closes the screen with RESULT_CANCELED.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_CANCELED, resultValue);
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Asks for a timer name by text in reassign mode. An exact, case-sensitive match moves the
     * widget shown for timerName to that timer. Otherwise a new timer is created, saved and then
     * given the widget.
     */
    private void askForTimerNameForReassign(final Context context, final ArrayListWIP WIP, String title, final String timerName){
        CustomDialog myDialog = new CustomDialog(context, "", new CustomDialog.ReadyListener() {
            @Override
            public void ready(String NewTimerName) {
                boolean FoundTimer;
                int i;
                int NewestTmrIdx;

                FoundTimer = false;
                //Look for Timer in array and reset widget if it exists
                for (i = 0; i < WIP.size(); i ++) {
                    if(WIP.get(i).TimerName.equals(NewTimerName)){
                        FoundTimer = true;
                        WIP.get(i).reassignWidget(context, timerName);
                        break;
                    }
                }

                if(!FoundTimer){
                    //put this timer in WIP and save it
                    WorkInProgress wip = new WorkInProgress(DefaultRateName, true, WIP);
                    wip.TimerName = NewTimerName;
                    WIP.add(wip);

                    AndroidTimeCard.WIPAscNameComparator c = new AndroidTimeCard.WIPAscNameComparator();
                    // Sorting by name moves entries, so the new timer's index is recovered by name
                    // in the save loop below rather than taken from add().
                    Collections.sort(WIP, c);

                    SharedPreferences settings = getSharedPreferences(ComConstants.SHARED_PREF_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    NewestTmrIdx = 0;
                    for (i = 0; i < WIP.size(); i ++) {
                        // Each timer is rewritten at its sorted position, so indexes saved earlier
                        // are replaced by the new order.
                        WIP.get(i).save(editor, i);
                        if(WIP.get(i).TimerName.equals(NewTimerName)){
                            // For example, with "Alpha" and "Gamma" saved and "Beta" added, the
                            // sorted list gives NewestTmrIdx 1.
                            NewestTmrIdx = i;
                        }
                    }

                    //Save number of timers
                    editor.putInt("WIPLen", WIP.size());
                    editor.putBoolean("ExternallyModified", true);

                    // commit() writes before returning, so the new list and WIPLen are stored
                    // before the broadcast below asks for timers to be reloaded.
                    editor.commit();

                    //reload WIP in AndroidTimeCard
                    Intent intent = new Intent(ComConstants.ACTION_LOAD_TIMERS).setPackage(getPackageName());
                    sendBroadcast(intent);

                    // Binds the widget only after the new timer has been saved and the reload
                    // requested.
                    WIP.get(NewestTmrIdx).reassignWidget(context, timerName);
                }

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                // The typed-name path ends with RESULT_OK whether an existing timer was matched or
                // a new one was created.
                finish();
            }
        }, title, "", "", 0);
        myDialog.setCancelable(true);
        myDialog.setCanceledOnTouchOutside(true);
        myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        myDialog.show();
    }

    /**
     * The ready callback for a new widget works like the reassign callback, but binds mAppWidgetId
     * through updateWidget. It keeps its own references to the timer list and context, taken from
     * askForTimerName.
     */
    private class OnReadyTimerListener implements CustomDialog.ReadyListener {
        private ArrayList<WorkInProgress> WIP;
        private Context context;
        public OnReadyTimerListener(Context context, ArrayList<WorkInProgress> w){
            this.WIP = w;
            this.context = context;
        }

        @Override
        public void ready(String TimerName) {
            boolean FoundTimer;
            int i;
            int NewestTmrIdx;

            FoundTimer = false;
            //Look for Timer in array and reset widget if it exists
            for (i = 0; i < WIP.size(); i ++) {
                // The match is exact and case-sensitive, so "work" and "Work" become separate
                // timers.
                if(WIP.get(i).TimerName.equals(TimerName)){
                    FoundTimer = true;
                    WIP.get(i).updateWidget(context, mAppWidgetId);
                    break;
                }
            }

            if(!FoundTimer){
                //put this timer in WIP and save it
                WorkInProgress wip = new WorkInProgress(DefaultRateName, true, WIP);
                wip.TimerName = TimerName;
                WIP.add(wip);

                AndroidTimeCard.WIPAscNameComparator c = new AndroidTimeCard.WIPAscNameComparator();
                Collections.sort(WIP, c);

                SharedPreferences settings = getSharedPreferences(ComConstants.SHARED_PREF_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                NewestTmrIdx = 0;
                for (i = 0; i < WIP.size(); i ++) {
                    // The save order here is the same sorted-index layout used by the reassign
                    // path.
                    WIP.get(i).save(editor, i);
                    if(WIP.get(i).TimerName.equals(TimerName)){
                        NewestTmrIdx = i;
                    }
                }

                //Save number of timers
                editor.putInt("WIPLen", WIP.size());
                editor.putBoolean("ExternallyModified", true);

                // This commits before the widget is updated and before the reload broadcast.
                editor.commit();

                //Control the Timer
                WIP.get(NewestTmrIdx).updateWidget(context, mAppWidgetId);

                //reload WIP in AndroidTimeCard
                Intent intent = new Intent(ComConstants.ACTION_LOAD_TIMERS).setPackage(getPackageName());
                // Here the broadcast comes after updateWidget, while the reassign path sends it
                // before reassignWidget.
                sendBroadcast(intent);
            }

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);

            // Only reached after a name was entered, so the result is always RESULT_OK here.
            finish();
        }
    }

    /**
     * Stores the text under a key built from the widget id; for example, widget 42 uses
     * "prefix_42".
     */
    static void saveTitlePref(Context context, int appWidgetId, String text) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text);
        prefs.commit();
    }

    // Read the prefix from the SharedPreferences object for this widget.
    // If there is no preference saved, return a fixed default
    static String loadTitlePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String prefix = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (prefix != null) {
            return prefix;
        } else {
            // A widget with no stored title gets this fixed string.
            return "Test2";
        }
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
    }

    static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {
    }
}
