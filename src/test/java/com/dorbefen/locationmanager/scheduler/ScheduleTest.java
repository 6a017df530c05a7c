/*
 * Tests how Schedule parses entries of the form "days start-end", and how ScheduleService acts on
 * the schedule held in Settings. Day numbers are Calendar.DAY_OF_WEEK values, so 1 is Sunday and 7
 * is Saturday. Service tests build ScheduleService through Robolectric, either from the intent
 * that startSchedule queued or directly after configuring Settings. They read the ScheduleEvent
 * posts collected by this test's subscriber and whether the service stopped itself. There is no
 * setUp; tests that need fresh state call Host.newProcess() themselves.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.Host;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Host host = new Host();
    private final List<ScheduleEvent> events = new CopyOnWriteArrayList<ScheduleEvent>();

    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        events.add(event);
    }

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * Moves the current time to the given weekday of this week at hour:minute; seconds and
     * milliseconds keep their current values, and the US locale starts the week on Sunday.
     */
    private static Calendar at(int dow, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.set(Calendar.DAY_OF_WEEK, dow);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    @Test
    public void daysAreARangeOrAList() throws Exception {
        // A dash gives an inclusive range, so 2-6 is Monday to Friday; a comma list names single
        // days, so 1,4,7 is Sunday, Wednesday and Saturday. toString gives back the entry as
        // written, with the unpadded 8:00.
        Schedule range = new Schedule("2-6 09:00-17:00");
        Schedule list = new Schedule("1,4,7 8:00-12:30");

        assertTrue(range.hasDay(Calendar.MONDAY) && range.hasDay(Calendar.FRIDAY));
        assertFalse(range.hasDay(Calendar.SUNDAY) || range.hasDay(Calendar.SATURDAY));
        assertTrue(list.hasDay(Calendar.SUNDAY) && list.hasDay(Calendar.WEDNESDAY) && list.hasDay(Calendar.SATURDAY));
        assertFalse(list.hasDay(Calendar.MONDAY));
        assertEquals("1,4,7 8:00-12:30", list.toString());
    }

    @Test
    public void timeRangeIsEvaluatedOnTheGivenDay() throws Exception {
        Schedule schedule = new Schedule("2,4,6 8:00-12:30");
        Calendar inside = at(Calendar.MONDAY, 10, 0);

        // evaluate places start and end on the given calendar's day, here 8:00 and 12:30 on that
        // Monday.
        schedule.evaluate(inside);

        assertEquals(inside.get(Calendar.DAY_OF_YEAR), schedule.start.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, schedule.start.get(Calendar.HOUR_OF_DAY));
        assertEquals(12, schedule.end.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, schedule.end.get(Calendar.MINUTE));
        assertTrue(inside.after(schedule.start) && inside.before(schedule.end));
        Calendar before = at(Calendar.MONDAY, 7, 59);
        assertTrue(before.before(schedule.start));
        Calendar after = at(Calendar.MONDAY, 12, 31);
        assertTrue(after.after(schedule.end));
        assertFalse(schedule.hasDay(Calendar.TUESDAY));
    }

    @Test
    public void emptyScheduleStopsTheService() throws Exception {
        Host.newProcess();
        BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null).startSchedule();
        // startSchedule turns the scheduler on in Settings and queues the service intent that the
        // next line starts; with no schedule configured, the service stops itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

        ScheduleService service = Robolectric.buildService(ScheduleService.class, intent).create().startCommand(0, 1).get();

        assertTrue(Settings.getSchedulerEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        try {
            service.onDestroy();
        } catch (NullPointerException e) {
            // the alarm manager is looked up by its hidden name
        }
        assertFalse(ScheduleService.isRunning());
    }

    @Test
    public void scheduleCoveringNowPostsAStart() throws Exception {
        Host.newProcess();
        BackgroundGeolocation geolocation = BackgroundGeolocation.getInstance(RuntimeEnvironment.getApplication(), null);
        // An entry for all seven days from 00:00 to 23:59 covers now, so the first event has
        // enabled true.
        Settings.configure(new JSONObject("{\"schedule\": [\"1-7 00:00-23:59\"]}"));
        EventBus.getDefault().register(this);

        geolocation.startSchedule();
        host.pump();

        assertTrue(events.get(0).isEnabled());
    }

    /**
     * Resets state, applies the given settings and registers this test for events, then creates
     * the service with start id 1; the controller is returned so a test can deliver more start
     * commands.
     */
    private ServiceController<ScheduleService> startWith(String settings) throws Exception {
        Host.newProcess();
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.configure(new JSONObject(settings));
        EventBus.getDefault().register(this);
        return Robolectric.buildService(ScheduleService.class).create().startCommand(0, 1);
    }

    @Test
    public void scheduleWithNoUsableEntryPostsNothing() throws Exception {
        // "every day" is not a usable entry: nothing is posted, and unlike with an empty schedule
        // the service keeps running.
        ScheduleService service = startWith("{\"schedule\": [\"every day\"]}").get();

        assertTrue(events.isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aChangedScheduleReplacesTheOldOne() throws Exception {
        ServiceController<ScheduleService> service = startWith("{\"schedule\": [\"1-7 00:00-23:59\"]}");
        // The day after today in DAY_OF_WEEK numbers, wrapping Saturday 7 to Sunday 1; for
        // example, Tuesday 3 gives 4. An entry only for that day never covers now.
        int tomorrow = Calendar.getInstance(Locale.US).get(Calendar.DAY_OF_WEEK) % 7 + 1;
        Settings.configure(new JSONObject("{\"enabled\": true, \"schedule\": [\"" + tomorrow + " 09:00-10:00\"]}"));

        // The second start command picks up the changed schedule: the first event, from the
        // all-week entry, is enabled, and the second, from tomorrow's entry, is not.
        service.startCommand(0, 2);

        assertTrue(events.get(0).isEnabled());
        assertFalse(events.get(1).isEnabled());
    }
}
