/*
 * Holds one recorded span of work for a named timer: start and end as epoch milliseconds, a
 * duration in milliseconds, a mileage pair, a rate name and an export flag. Most constructors
 * start from makeEmpty defaults. One constructor turns a WorkInProgress into a finished entry,
 * applying the auto-pause deduction and the minimum entry length. The getters render dates, clock
 * times and H:MM:SS durations, optionally snapped to a rounding interval in milliseconds. isEqual
 * compares an entry with a HistoryEntry through those rendered strings.
 */
package com.zenvotro.androidtime;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeEntry {
    public String TimerName;
    public String JobName;
    public String Description;
    public String Note;
    public String RateName;
    public long StartTime;
    public long EndTime;
    public long Duration;
    /**
     * Mileage is kept in tenths; getMileage divides the difference by 10.
     */
    public long MileageStart;
    public long MileageStop;
    public Boolean Exported;

    public double TempPay;
    public int RateType;

    TimeEntry(String RateName){
        makeEmpty();

        this.RateName = RateName;
    }
    TimeEntry(){
        makeEmpty();
    }

    /**
     * EndTime is derived as StartTime + Duration, and an empty RateName falls back to
     * DefaultRateName.
     */
    TimeEntry(long StartTime, long Duration, String DefaultRateName, String RateName, String TimerName){
        makeEmpty();

        this.StartTime = StartTime;
        this.EndTime = StartTime + Duration;
        this.Duration = Duration;
        if(RateName.equals("")){
            this.RateName = DefaultRateName;
        } else {
            this.RateName = RateName;
        }
        this.TimerName = TimerName;
    }

    /**
     * Builds a finished entry from a timer's current state, using a single clock reading for "now"
     * throughout.
     */
    TimeEntry(WorkInProgress wip, long AutoPauseThreshold, long NegThreshold, long SmallestEntry){
        TimerName = wip.TimerName;
        JobName = wip.JobName;
        Exported = false;

        this.Description = wip.Description;
        this.Note = wip.Note;
        this.MileageStart = wip.MileageStart;
        this.MileageStop = wip.MileageStop;

        this.RateName = wip.RateName;

        Calendar c = Calendar.getInstance();

        //Store the TimeEntry
        if(wip.BeginningOfTimer == 0) {
            // BeginningOfTimer 0 means the timer is not running, so only the accumulated segments
            // count.
            Duration = wip.PreviousTimeSegment;
        } else {
            // Running time adds the time since the timer began to earlier segments; for example,
            // started 10 minutes ago with 5 minutes before gives 15 minutes.
            Duration = c.getTimeInMillis() - wip.BeginningOfTimer + wip.PreviousTimeSegment;
        }

        //Check auto pause
        if(Duration > AutoPauseThreshold) {
            // Over the auto-pause threshold, NegThreshold is deducted, with a floor of 0; for
            // example, with an 8 h threshold and a 30 min deduction, 9 h becomes 8 h 30 min.
            if (Duration > NegThreshold) {
                Duration = Duration - NegThreshold;
            } else {
                Duration = 0;
            }
        }

        if(wip.StartTime == 0){
            // A timer with no recorded start is treated as starting now.
            StartTime = c.getTimeInMillis();
        } else {
            StartTime = wip.StartTime;
        }


        //Check smallest entry
        if (Duration < SmallestEntry) {
            // Short entries are padded up to SmallestEntry.
            Duration = SmallestEntry;
            
            if(c.getTimeInMillis() - StartTime < SmallestEntry){
                // If less than SmallestEntry has passed since the start, the end is pushed past
                // now; for example, with a 60 s minimum and a start 20 s ago, the end falls 40 s
                // in the future.
                EndTime = StartTime + Duration;
            } else {
                EndTime = c.getTimeInMillis();
            }
        } else {
            // This end is the clock reading, so EndTime - StartTime may differ from Duration after
            // the auto-pause deduction.
            EndTime = c.getTimeInMillis();
        }
    }

    /**
     * Strings start empty rather than null, so this entry's equals calls in isEqual have a value
     * to compare.
     */
    private void makeEmpty() {
        TimerName = "";
        JobName = "";
        Description = "";
        Note = "";
        Duration = 0;
        EndTime = 0;
        StartTime = 0;
        MileageStart = 0;
        MileageStop = 0;
        Exported = false;
        RateName = "";
        TempPay = 0;
        RateType = 0;
    }

    /**
     * Changes only StartTime; EndTime and Duration keep their values.
     */
    public void setStartTime(long time)
    {
        setStartTime(time, true);
    }
    private void setStartTime(long time, boolean StartNewTimePeriod)
    {
        this.StartTime = time;

    }

    /**
     * Each group of checks runs only if the previous one matched. Times and durations compare as
     * rendered strings, so entries that differ only below the display precision or rounding
     * interval count as the same.
     */
    boolean isEqual(Context context, HistoryEntry compare, String DateFormat, long Rounding, int TimeStampType){
        boolean theSame = false;

        //True if they have the same end date
        theSame = compare.getEndDateString(DateFormat).equals(getEndDateString(DateFormat));

        if(theSame){
            //True if they have the same job name and same description
            theSame = JobName.equals(compare.JobName) && Description.equals(compare.Description);

            if(theSame){
                //True if they have the same TimerName & same note & same RateName & same mileage
                theSame = TimerName.equals(compare.TimerName) && Note.equals(compare.Note) && RateName.equals(compare.RateName) && MileageStart == compare.MileageStart && MileageStop == compare.MileageStop;

                if(theSame){
                    //True if they have the same duration and same start date and time and same end date and time
                    theSame = compare.getDurationTimeString(Rounding, TimeStampType).equals(getDurationTimeString(Rounding, TimeStampType)) && compare.getStartTimeString(context, Rounding, TimeStampType).equals(getStartTimeString(context, Rounding, TimeStampType)) && compare.getEndTimeString(context, Rounding, TimeStampType).equals(getEndTimeString(context, Rounding, TimeStampType));
                }
            }
        }

        return theSame;
    }

    double getMileage(){
        // Example: MileageStart 1234 and MileageStop 1500 give 26.6.
        return (MileageStop - MileageStart)/10.00;
    }

    String getStartDateString(String DateFormat) {
        // The DateFormat parameter is a pattern string, formatted in the device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormat, Locale.getDefault());
        Date dummyDate = new Date();

        dummyDate.setTime(StartTime);
        return simpleDateFormat.format(dummyDate);
    }

    String getEndDateString(String DateFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateFormat, Locale.getDefault());
        Date dummyDate = new Date();

        dummyDate.setTime(EndTime);
        return simpleDateFormat.format(dummyDate);
    }
    String getEndTimeString(Context c, long Rounding, int TimeStampType) {
        Calendar dummyDate = Calendar.getInstance();
        // DISPLAY_FORCE_NOROUNDING turns rounding off, like Rounding 0. Otherwise the time snaps to the
        // nearest multiple of Rounding. Example: with 900000 (15 min), 10:07 shows 10:00 and 10:08
        // shows 10:15.
        if(Rounding == 0 || TimeStampType == ComConstants.DISPLAY_FORCE_NOROUNDING) {
            dummyDate.setTimeInMillis(EndTime);
        } else{
            dummyDate.setTimeInMillis((long)(Rounding * (double)Math.round(EndTime/(double)Rounding)));
        }

        // Uses the device's 12- or 24-hour time format.
        return DateFormat.getTimeFormat(c).format(dummyDate.getTime());
    }
    String getStartTimeString(Context c, long Rounding, int TimeStampType) {
        Calendar dummyDate = Calendar.getInstance();
        // A StartTime of 0 means none was stored, so the start is derived as EndTime - Duration;
        // for example, an end of 10:30 with 45 minutes gives 9:45.
        if (this.StartTime == 0) {
            if (Rounding == 0 || TimeStampType == ComConstants.DISPLAY_FORCE_NOROUNDING) {
                dummyDate.setTimeInMillis(EndTime - Duration);
            } else {
                //round the start time derived from EndTime and Duration to the interval
                dummyDate.setTimeInMillis((long) (Rounding * (double) Math.round((EndTime - Duration) / (double) Rounding)));
            }
        } else {
            if (Rounding == 0 || TimeStampType == ComConstants.DISPLAY_FORCE_NOROUNDING) {
                dummyDate.setTimeInMillis(StartTime);
            } else {
                dummyDate.setTimeInMillis((long) (Rounding * (double) Math.round((StartTime) / (double) Rounding)));
            }
        }

        return DateFormat.getTimeFormat(c).format(dummyDate.getTime());
    }

    String getDurationTimeString(long Rounding, int TimeStampType){
        long remain = 0;
        int hours;
        int minutes;
        int seconds;
        String HMS;
        boolean Neg = Duration < 0;

        long d = Duration;
        // Durations under one second show no sign, so there is never a "-0:00:00", and a
        // negative one shows 0:00:00.
        if(Math.abs(Duration) < 1000){
            Neg = false;
            d = Math.max(d, 0);
        }
        if(Neg){
            d = -Duration;
        }

        if(Rounding == 0 || TimeStampType == ComConstants.DISPLAY_FORCE_NOROUNDING) {
            // Rounds to the nearest second; for example, 1500 ms gives 2.
            remain = Math.round(d / 1000.00);
        } else {
            //Round it to the nearest specified interval
            remain = (long)(Rounding * (double)Math.round((double)d / (double)Rounding) / 1000.0);
        }
        // Example: remain 3725 gives hours 1, minutes 2 and seconds 5, shown as "1:02:05".
        seconds = (int)remain % 60;
        minutes = (int) (remain / 60) % 60;
        hours = (int) (remain/3600);

        if(seconds < 10){
            HMS = ":0" + seconds;
        } else {
            HMS = ":" + seconds;
        }

        if(minutes < 10){
            HMS = ":0" + minutes + HMS;
        } else {
            HMS = ":" + minutes + HMS;
        }

        // Hours are unpadded and not wrapped at 24, so 30 hours shows as "30:00:00".
        HMS = hours + HMS;

        if(Neg){
            HMS = "-" + HMS;
        }
        return HMS;
    }
    int GetDurationHours() {
        // Truncates, so 1 h 59 min gives 1; a negative duration truncates toward zero.
        return (int)(Duration/1000)/60/60;
    }

    int GetDurationMinutes() {
        return (int)(Duration/1000)/60%60;
    }

    long GetDuration(long Rounding) {
        if(Rounding == 0) {
            return Duration;
        } else {
            // Snaps to the nearest multiple; for example, with Rounding 900000, 1,000,000 ms gives
            // 1.11, which rounds to 1 and returns 900000.
            return Math.round(Duration / (double)Rounding) * Rounding;
        }
    }

    /**
     * @param Duration time in milliseconds
     * @return Text representation of duration
     */
    String FormatTimer(long Duration) {
        long remain = 0;
        int hours;
        int minutes;
        int seconds;
        String HMS;
        boolean Neg = Duration < 0;

        long d = Duration;
        if(Math.abs(Duration) < 1000){
            // A negative value under one second keeps d negative, but the cast below truncates it
            // to 0, giving "0:00" with no sign.
            Neg = false;
        }
        if(Neg){
            d = -Duration;
        }

        remain = (long)(d / 1000.0);

        seconds = (int)remain % 60;
        minutes = (int) (remain / 60) % 60;
        hours = (int) (remain/3600);

        if(seconds < 10){
            HMS = ":0" + seconds;
        } else {
            HMS = ":" + seconds;
        }

        if(hours > 0) {
            if (minutes < 10) {
                HMS = ":0" + minutes + HMS;
            } else {
                HMS = ":" + minutes + HMS;
            }

            HMS = hours + HMS;
        } else {
            // With no hours, minutes are unpadded, so 9 min 5 s shows as "9:05".
            HMS = minutes + HMS;
        }

        if(Neg){
            HMS = "-" + HMS;
        }
        return HMS;
    }
}
