/*
 * Extends TimeEntry with storage in shared preferences, where each history record sits in a
 * numbered slot and every key is a fixed prefix plus the slot index. The constructors only forward
 * to the base class. save only stages values on the caller's editor, so several writes can share
 * one commit. saveNow and saveNowWithLength open their own editor and commit at once. load fills
 * this object from a slot and returns it for chaining.
 */
package com.zenvotro.androidtime;

import android.content.Context;
import android.content.SharedPreferences;

public class HistoryEntry extends TimeEntry
{
	HistoryEntry(){super();}

	HistoryEntry(String timerName) 
	{
		super(timerName);
	}

	HistoryEntry(WorkInProgress wip, long settingsAutoLunchMinimumTime, long settingsAutoLunchLength, long settingsMinimumTime)
	{
        super(wip, settingsAutoLunchMinimumTime, settingsAutoLunchLength, settingsMinimumTime);
	}

	HistoryEntry(long startTime, long durationNew, String defaultRateName,
			String rateName, String timerName) 
	{
		super(startTime, durationNew, defaultRateName, rateName, timerName);
	}

	public void save(SharedPreferences.Editor SPE, int toSlot)
	{
		SPE.putString("HistoryListJobName" + toSlot, JobName);
        SPE.putString("HistoryListTimerName" + toSlot, TimerName);
		SPE.putBoolean("HistoryListExported" + toSlot, Exported);
		SPE.putString("HistoryListDescription" + toSlot, Description);
		SPE.putString("HistoryListNote" + toSlot, Note);
		SPE.putLong("HistoryListDuration" + toSlot, Duration);
		SPE.putLong("HistoryListEndTime" + toSlot,EndTime);
		SPE.putLong("HistoryListMileageStart" + toSlot,MileageStart);
		SPE.putLong("HistoryListMileageStop" + toSlot,MileageStop);
		SPE.putLong("HistoryListStartTime" + toSlot,StartTime);
		SPE.putString("HistoryListRateName" + toSlot, RateName);
	}

	public void saveNowWithLength(Context context, int toSlot, int len)
	{
		SharedPreferences.Editor SPE = context.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		this.save(SPE, toSlot);
		// The list length goes into the same commit as the slot, so the count and the new record
		// become visible together.
		SPE.putInt("HistoryListLen", len);
		SPE.commit();

	}

	public void saveNow(Context context, int toSlot)
	{
		SharedPreferences.Editor SPE = context.getSharedPreferences(ComConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
		this.save(SPE, toSlot);
		SPE.commit();
	}
	
	public HistoryEntry load(Context context, SharedPreferences SP, int fromSlot)
	{
		TimerName = SP.getString("HistoryListTimerName" + fromSlot,  context.getString(R.string.DefaultRateName));
		JobName = SP.getString("HistoryListJobName" + fromSlot,  "");
		Exported = SP.getBoolean("HistoryListExported" + fromSlot,  false);
		Description = SP.getString("HistoryListDescription" + fromSlot,  "");
		Note = SP.getString("HistoryListNote" + fromSlot,  "");
		StartTime = SP.getLong("HistoryListStartTime" + fromSlot,  0);
		Duration = SP.getLong("HistoryListDuration" + fromSlot,  0);
		EndTime = SP.getLong("HistoryListEndTime" + fromSlot,  0);
		// A nonzero float under HistoryListMileage takes precedence over the start/stop longs:
		// start becomes 0 and stop is the float times ten, truncated, so 12.34 gives 123.
		if(SP.getFloat("HistoryListMileage" + fromSlot,  0) == 0)
		{
			MileageStart = SP.getLong("HistoryListMileageStart" + fromSlot,  0);
			MileageStop = SP.getLong("HistoryListMileageStop" + fromSlot,  0);
		}
		else
		{
			MileageStart = 0;
			MileageStop = (long)(SP.getFloat("HistoryListMileage" + fromSlot,  0) * 10);
		}
		RateName = SP.getString("HistoryListRateName" + fromSlot,  context.getString(R.string.DefaultRateName));

		// A slot with no stored start time derives it as end minus duration, so end 10,000 and
		// duration 3,000 give 7,000. If all three are missing, it stays 0.
		if(StartTime == 0) StartTime = EndTime - Duration;
		
		return this;
	}

}
