/*
 * Gives each thread its own SimpleDateFormat, since that class is not thread-safe; initialValue
 * builds one on a thread's first get, with English locale and a fixed time zone.
 */
package com.dorbefen.locationmanager.settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class ThreadLocalDateFormat extends ThreadLocal {
    @Override
    protected Object initialValue() {
        return createFormat();
    }

    protected SimpleDateFormat createFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(SettingEntry.decryptString(SettingEntry.decryptLiteral("")), Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone(SettingEntry.decryptString(SettingEntry.decryptLiteral(""))));
        return dateFormat;
    }
}
