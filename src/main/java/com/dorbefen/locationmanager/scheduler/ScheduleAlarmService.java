/*
 * Receives the alarm's intent, reads its boolean extra, stores it with Settings.setEnabled and
 * posts a ScheduleEvent with the same value on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
   public static String serviceLogTag = ScheduleEvent.decryptString(Schedule.toString(""));
   public ScheduleAlarmService() {
      super(ScheduleEvent.decryptString(Schedule.toString("")));
   }
   @Override
   protected void onHandleIntent(Intent intent) {
       // A missing extra reads as false, so such an intent stores and posts false.
       Boolean enabled = intent.getBooleanExtra(ScheduleEvent.decryptString(Schedule.toString("")), false);
       Settings.setEnabled(enabled);
       EventBus.getDefault().post(new ScheduleEvent(enabled));
   }
}
