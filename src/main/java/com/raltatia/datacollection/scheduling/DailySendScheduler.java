package com.raltatia.datacollection.scheduling;

import android.content.pm.PackageManager;
import android.text.format.DateUtils;

import com.raltatia.datacollection.util.Logger;
import com.raltatia.datacollection.util.PreferenceManager;
import com.raltatia.datacollection.util.ProcessChecker;

import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DailySendScheduler {

    static final String TAG = DailySendScheduler.class.getSimpleName();

    /**
     * Zero means not loaded yet, so the next check reads the value from SendingDatabase.
     */
    private static long lastDailySendTime = 0;
    private static long lastDailyCheckTime = 0;

    // 13 hours: outside the valid range of -12 to +12 hours, so it marks an offset that has not been chosen yet
    private static Integer sendTimeOffset = 46800000;

    /**
     * Check whether a daily send is ready.
     * If the last send time is in the future, the stored last send time is updated.
     * @return true if ready to send a daily report
     */
    static boolean shouldSendDaily() {
        boolean send;
        // The last send time is read from the database only once per process and then kept here.
        if (lastDailyCheckTime == 0) {
            lastDailyCheckTime = SendingDatabase.getInstance().getLastSendTime(DbUploader.Schedule.DAILY);
        }
        if (System.currentTimeMillis() < lastDailyCheckTime + DateUtils.HOUR_IN_MILLIS) {
            send = false; //Don't send within an hour of the last recorded send
        } else {
            if (lastDailySendTime == 0) {
                lastDailySendTime = SendingDatabase.getInstance().getLastPartialSuccessTime(DbUploader.Schedule.DAILY);
                Logger.log(TAG, "lastDailySendTime from DB: ", lastDailySendTime);
            } else {
                Logger.log(TAG, "lastDailySendTime already known: ", lastDailySendTime);
            }
            if (lastDailySendTime == 0) {
                try {
                    // With no send on record, this backdates to two days before
                    // install. If the install time can't be read, the value stays 0 and this
                    // branch runs again on the next check.
                    lastDailySendTime = ProcessChecker.getInstallTime() - 2 * DateUtils.DAY_IN_MILLIS;
                    Logger.log(TAG, "reset lastDailySendTime to ", lastDailySendTime);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.logError(TAG, e);
                } catch (Exception e) {
                    Logger.logError(TAG, e);
                }
            } else if (lastDailySendTime > System.currentTimeMillis()) {
                // Only the stored time is rewritten here; the cached lastDailySendTime keeps its
                // future value.
                Logger.log(TAG, "lastDailySendTime > System.currentTimeMillis()");
                SendingDatabase.getInstance().updateLastSendTime(DbUploader.Schedule.DAILY);
            }
            final int timeOffset = getSendTimeOffset();
            final long millisToNextSend = millisUntilSend(lastDailySendTime, timeOffset);
            // The window closes 57600000 ms (24h - 8h = 16h) after the next send time.
            send = SendingConfig.getInstance().isWindowOpen(lastDailySendTime, millisToNextSend, millisToNextSend + DateUtils.DAY_IN_MILLIS - 28800000);

            // Blocks a repeat send for the next 10 seconds.
            if (send) temporarilySetSendTime();
        }
        return send;
    }

    /**
     * Get the time in milliseconds between the given time and the next send time.
     * @param time time, in UTC millis
     * @param timeZoneOffset offset in milliseconds from UTC, used as offset for next send time.
     * @return milliseconds until a send
     */
    static long millisUntilSend(long time, long timeZoneOffset) {
        return nextSendTime(time, timeZoneOffset) - time;
    }

    /**
     * Get the first midnight, shifted back by timeZoneOffset, that is not before time.
     * @param time UTC time
     * @param timeZoneOffset offset of time from UTC
     * @return UTC time of next send with timeZoneOffset offset from UTC
     */
    static long nextSendTime(long time, long timeZoneOffset) {
        // Rounds up to a whole UTC day. For time = 90000000 (25h), ceil(1.04) = 2 gives 172800000
        // (48h); an exact multiple of a day is returned unchanged.
        final long nextMidnight  = (long)Math.ceil(((double)time) / DateUtils.DAY_IN_MILLIS) * DateUtils.DAY_IN_MILLIS;
        final long nextSend = nextMidnight - timeZoneOffset;
        // A positive offset can land before time. For time = 172000000 and offset 3600000,
        // 172800000 - 3600000 = 169200000 < time, so 255600000 is returned.
        return nextSend < time ? nextSend + DateUtils.DAY_IN_MILLIS : nextSend;
    }

    /**
     * Gets the time zone offset in milliseconds at the current time.
     * Note: For all time zones with daylight savings, this may not match the offset at the previous/next send.
     * @return The time zone offset from UTC at the current moment, in milliseconds.
     */
    private static long getTimeZoneOffset()
    {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Returns the number of milliseconds until the next window for sending data opens.
     * @return milliseconds until opening of the next window.
     */
    public static long getNextSendDelay(long currentTimeMillis) {
        final long nextSend = nextSendTime(currentTimeMillis, getTimeZoneOffset());
        final long millisUntilSend = nextSend - currentTimeMillis;
        // This aims one hour before the local midnight, moved by the random offset. The raw value
        // can fall anywhere between about -13h and +35h.
        final long sendDelay = millisUntilSend - DateUtils.HOUR_IN_MILLIS + getSendTimeOffset();
        // A single wrap by one day brings the delay into 0..86400000 ms.
        if (sendDelay < 0) return sendDelay + DateUtils.DAY_IN_MILLIS;
        if (sendDelay > DateUtils.DAY_IN_MILLIS) return sendDelay - DateUtils.DAY_IN_MILLIS;
        return sendDelay;
    }

    // Marks a send as having just happened, so checks within the next 10 seconds don't trigger another send.
    private static void temporarilySetSendTime() {
        Logger.log(TAG, "temporarilySetSendTime()");
        lastDailySendTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Resetting to 0 makes the next check reload the last send time from
                // SendingDatabase.
                lastDailySendTime = 0;
                timer.cancel();
            }
        }, 10*1000); //10 seconds
    }

    static int getSendTimeOffset() {
        // 46800000 (13h) is the marker for "no offset chosen", both in this field and in
        // preferences.
        if (DailySendScheduler.sendTimeOffset == null || DailySendScheduler.sendTimeOffset == 46800000) {
            DailySendScheduler.sendTimeOffset = PreferenceManager.getRandom12HourOffset();
            if (DailySendScheduler.sendTimeOffset == 46800000) {
                // nextInt gives 0..86399999, so the offset falls in -43200000..43199999 ms
                // (+-12h). It is saved so every later run uses the same offset.
                DailySendScheduler.sendTimeOffset = new Random().nextInt(86400000) - 43200000;
                PreferenceManager.setRandom12HourOffset(DailySendScheduler.sendTimeOffset);
            }
        }
        return DailySendScheduler.sendTimeOffset;
    }
}
