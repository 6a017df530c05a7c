/*
 * Parses one schedule entry into a set of weekdays plus an on time and an off time. For a given
 * day, evaluate then builds the start and end Calendars. Any malformed text surfaces as a
 * JSONException that names the entry.
 */
package com.dorbefen.locationmanager.scheduler;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * One entry of the schedule setting: days, then a time range, e.g. "1-7 09:00-17:00" or "2,4,6 8:00-12:30".
 * Days are Calendar.DAY_OF_WEEK numbers (1 = Sunday).
 */
public class Schedule {
    public Calendar start;
    public Calendar end;

    private final String entry;
    private final Set<Integer> days = new HashSet<Integer>();
    private final int[] onTime;
    private final int[] offTime;

    public Schedule(String entry) throws JSONException {
        this.entry = entry;
        try {
            // Example: for "2,4,6 8:00-12:30", parts is ["2,4,6", "8:00-12:30"], days becomes {2,
            // 4, 6}, onTime is [8, 0] and offTime is [12, 30].
            String[] parts = entry.trim().split("\\s+");
            for (String day : parts[0].split(",")) {
                String[] range = day.split("-");
                // A single day such as "4" splits into ["4"], so the first and last day are both
                // 4; a reversed range such as "5-3" adds no days.
                int last = Integer.parseInt(range[range.length - 1]);
                for (int dow = Integer.parseInt(range[0]); dow <= last; dow++) {
                    days.add(dow);
                }
            }
            String[] times = parts[1].split("-");
            onTime = parseTime(times[0]);
            offTime = parseTime(times[1]);
        } catch (RuntimeException e) {
            throw new JSONException("Invalid schedule entry: " + entry);
        }
    }

    private static int[] parseTime(String time) {
        String[] hourMinute = time.split(":");
        return new int[] { Integer.parseInt(hourMinute[0]), Integer.parseInt(hourMinute[1]) };
    }

    private static Calendar atTime(Calendar day, int[] time) {
        // Cloned so that the caller's Calendar stays untouched; the date fields of the day are
        // kept.
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public boolean hasDay(int dow) {
        return days.contains(dow);
    }

    /**
     * Sets start and end to this entry's time range on the given day.
     */
    public void evaluate(Calendar day) {
        start = atTime(day, onTime);
        // end is never moved to the next day, so an entry of 22:00-06:00 gives an end before its
        // start.
        end = atTime(day, offTime);
    }

    @Override
    public String toString() {
        return entry;
    }

    // Stands in for a string decoder that no file holds: it returns its argument unchanged.
    static String toString(String s) {
        return s;
    }
}
