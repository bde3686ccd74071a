/*
 * Time helpers: one fixed day length in milliseconds, and rounding of a timestamp down to local
 * midnight.
 */
package meteor.test.and.grade.internet.connection.speed.util;

import java.util.Calendar;

public class TimeUtil {

    public enum TimeWindow {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, a fixed length that differs from a calendar day
         * across a daylight-saving change.
         */
        DAY(24L * 60 * 60 * 1000);

        private final long durationMillis;

        TimeWindow(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        public long getDurationMillis() {
            return durationMillis;
        }
    }

    private TimeUtil() {
    }

    /**
     * Midnight, in the device's time zone, of the day holding the given time.
     */
    public static long getStartOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        // For example, 15:30:12.500 local time becomes 00:00:00.000 of the same date.
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
