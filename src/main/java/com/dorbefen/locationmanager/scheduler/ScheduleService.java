/*
 * Drives the enabled state from a cached list of Schedule objects loaded from Settings.
 * onStartCommand registers with the EventBus, parses the schedules and calls checkSchedule with
 * the current time. checkSchedule either posts a ScheduleEvent to change state at once or sets an
 * alarm for the next window boundary, which ScheduleAlarmService turns into another ScheduleEvent.
 * onScheduleEvent receives those events, re-runs checkSchedule with the new state and starts or
 * stops BackgroundGeolocationService. onDestroy cancels the pending alarm and unregisters from the
 * bus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleService extends Service {
   private static String logTag = ScheduleEvent.decryptString(Schedule.toString(""));
   /**
    * Set in onStartCommand and cleared in onDestroy; isRunning reads it.
    */
   private static ScheduleService instance = null;

   private BackgroundGeolocation backgroundGeolocation;

   // Cache schedules
   private List schedules = new ArrayList();

   /**
    * Sets a single RTC_WAKEUP alarm that starts ScheduleAlarmService at alarmTime, carrying
    * enabled as an extra.
    */
   private void setAlarm(Boolean enabled, Calendar alarmTime) {
      Locale locale = Locale.getDefault();
      SimpleDateFormat sdf = new SimpleDateFormat(ScheduleEvent.decryptString(Schedule.toString("")));

      TSLog.notice(ScheduleEvent.decryptString(Schedule.toString("")) + enabled + ScheduleEvent.decryptString(Schedule.toString("")) + sdf.format(alarmTime.getTime()) + ScheduleEvent.decryptString(Schedule.toString("")) + alarmTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale));
      
      Intent intent = new Intent(this, ScheduleAlarmService.class);
      intent.putExtra(ScheduleEvent.decryptString(Schedule.toString("")), enabled);
      
      // With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the previous matching
      // pending intent, so only the latest alarm stays live.
      PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

      AlarmManager alarmMgr = (AlarmManager)getSystemService(ScheduleEvent.decryptString(Schedule.toString("")));
      alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
   }

   /**
    * @return boolean whether service is already running.
    */
   public static boolean isRunning() {
       return (instance != null);
   }
    
   @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;

        TSLog.box(ScheduleEvent.decryptString(Schedule.toString("")));

        Intent alarmIntent = new Intent(this, ScheduleAlarmService.class);
        // Uses the same component and request code 0 as setAlarm, so it matches the pending intent
        // held by AlarmManager; extras are not part of that match.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);

        AlarmManager alarmMgr = (AlarmManager)getSystemService(ScheduleEvent.decryptString(Schedule.toString("")));
        alarmMgr.cancel(pendingIntent);

        EventBus eventBus = EventBus.getDefault();
        // Guarded so teardown still works if onStartCommand never registered this instance.
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }

    /**
     * ASYNC delivers on an EventBus background thread, which is why checkSchedule is synchronized
     * against onStartCommand.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent event) {
        TSLog.box(ScheduleEvent.decryptString(Schedule.toString("")) + event.isEnabled());

        Calendar now = Calendar.getInstance(Locale.US);

        // Runs with the new state, so the next alarm targets the opposite boundary: becoming
        // enabled inside a window sets the disable alarm for its end.
        checkSchedule(now, event.isEnabled());

        Intent intent = new Intent(this, BackgroundGeolocationService.class);
        if (event.isEnabled()) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(intent);
            }
         } else {
            Settings.setIsMoving(false);
            this.stopService(intent);
         }
      }

   // Finds the first schedule covering the given day, then either posts a state change or sets the next alarm;
   // with no match, retries from midnight of the following day, for up to a week.
   private synchronized void checkSchedule(Calendar cal, Boolean enabled) {
      // Bounds the recursion to about a week. E.g. from Monday 10:00 with no matching schedule,
      // each call moves to the next midnight; the eighth step reaches Tuesday 00:00, 7 days 14
      // hours ahead, and returns without setting an alarm.
      if (cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() > 7 * AlarmManager.INTERVAL_DAY) {
         return;
      }
      int dow = cal.get(Calendar.DAY_OF_WEEK);

      TSLog.box(ScheduleEvent.decryptString(Schedule.toString("")) + dow);

      Schedule todaysSchedule = null;
      Iterator i = schedules.iterator();
      while(i.hasNext()) {
         Schedule schedule = (Schedule)i.next();
         // Called on every schedule visited, before hasDay and end are read.
         schedule.evaluate(cal);
         // The first match wins, so list order decides between schedules covering the same day,
         // and a window already over for cal is skipped.
         if (schedule.hasDay(dow) && cal.before(schedule.end)) {
            todaysSchedule = schedule;
            break;
         }
      }

      if (todaysSchedule != null) {

         TSLog.boxRow(ScheduleEvent.decryptString(Schedule.toString("")) + todaysSchedule.toString());

         // E.g. window 09:00–17:00 checked at 10:00 while disabled: posts ScheduleEvent(true),
         // whose handler re-runs this with enabled true and sets the disable alarm for 17:00.
         if (cal.after(todaysSchedule.start) && cal.before(todaysSchedule.end)) {

            if (!enabled) {
               ScheduleEvent scheduleEvent = new ScheduleEvent(true);
               EventBus.getDefault().post(scheduleEvent);
            } else {
               setAlarm(false, todaysSchedule.end);
            }
        } else if (cal.before(todaysSchedule.start)) {
            // Before the window, an enabled state is switched off now; otherwise an alarm is set
            // to enable at the start.
            if (enabled) {
               ScheduleEvent event = new ScheduleEvent(false);
               EventBus.getDefault().post(event);
            } else {
               setAlarm(true, todaysSchedule.start);
            }
        } else if (cal.after(todaysSchedule.end)) {
            if (enabled) {
               ScheduleEvent event = new ScheduleEvent(false);
               EventBus.getDefault().post(event);
            } else {
               // Tomorrow
               cal.add(Calendar.DAY_OF_YEAR, 1);
               // Midnight
               cal.set(Calendar.HOUR_OF_DAY, 0);
               cal.set(Calendar.MINUTE, 0);
               checkSchedule(cal, enabled);
            }
        } else {
            // Reached when cal equals start exactly, since the checks above use strict before and
            // after.
            TSLog.e(ScheduleEvent.decryptString(Schedule.toString("")));
        }
    } else {
         TSLog.boxRow(ScheduleEvent.decryptString(Schedule.toString("")));
         // Tomorrow
         cal.add(Calendar.DAY_OF_YEAR, 1);
         // Midnight
         cal.set(Calendar.HOUR_OF_DAY, 0);
         // Only hour and minute are zeroed, so seconds and milliseconds carry over from the
         // original time.
         cal.set(Calendar.MINUTE, 0);
         checkSchedule(cal, enabled);
      }
   }

   @Override
   public synchronized int onStartCommand(Intent intent, int flags, int startId) {
      TSLog.box(ScheduleEvent.decryptString(Schedule.toString("")));

      ScheduleService.instance = this;
      
      this.backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
      
      EventBus eventBus = EventBus.getDefault();
      // onStartCommand runs on every startService call, and EventBus throws if the same subscriber
      // registers twice.
      if (!eventBus.isRegistered(this)) {
          synchronized (eventBus) {
              eventBus.register(this);
          }
      }

      JSONArray scheduleStrings = Settings.getSchedule();

      // With no schedules the service stops itself and asks not to be restarted; onDestroy then
      // cancels any earlier alarm.
      if (scheduleStrings.length() == 0) {
         TSLog.w(ScheduleEvent.decryptString(Schedule.toString("")));
         stopSelf();
         return START_NOT_STICKY;
      }

      // The cache is rebuilt on each start; an entry that fails to parse is logged and skipped,
      // and later entries still load.
      schedules.clear();
      for(int i=0;i<scheduleStrings.length();i++) {
         try {
            Schedule schedule = new Schedule(scheduleStrings.getString(i));
            schedules.add(schedule);
            TSLog.boxRow(schedule.toString());
         } catch (JSONException e) {
            Log.e(logTag, ScheduleEvent.decryptString(Schedule.toString("")));
            e.printStackTrace();
         }
      }

      Calendar now = Calendar.getInstance(Locale.US);
      // Starts from the persisted enabled flag, so the first decision is based on the current
      // state.
      checkSchedule(now, Settings.getEnabled());

      return START_STICKY;
   }
}
