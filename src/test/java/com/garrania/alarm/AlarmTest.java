/*
 * Robolectric tests of the alarms, which check MyAlarm and AlarmReceiver against the shadow
 * AlarmManager and NotificationManager. Before each test the list URL and a zero delay go into the
 * "app" preferences. serveAlarms then writes the JSON list to the test site, registerAwakeService
 * fetches it and schedules, and the receiver is called directly with built intents. The last test
 * checks calculateAlarm's choice of today or tomorrow around the current clock.
 */
package com.garrania.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garrania.support.AppTest;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmTest extends AppTest {
    /**
     * The placeholders are filled in this order: repeat, title, content, hour, minute, notifyType.
     * alarm_flag 0 and interval 24 are fixed for every alarm.
     */
    private static final String ALARM = "{\"repeat\":%b,\"title\":\"%s\",\"content\":\"%s\",\"alarm_flag\":0,"
            + "\"hour\":%d,\"minute\":%d,\"interval\":24,\"notifyType\":%d}";
    private ShadowAlarmManager alarms;

    @Before
    public void alarmListFromTheUpdate() {
        // What checkAPKVersion saves from the versions file.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString(MyAlarm.ALARM_LIST_URL_NAME, URL + "alarms.json").putLong(MyAlarm.DELAYTIMENAME, 0).commit();
        // The shadow records every alarm set or cancelled on the app's AlarmManager, which is what
        // the tests inspect.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void serveAlarms(boolean withWeekend) throws IOException {
        // The daily entry repeats at 12:00 with notifyType 1. The weekend one, when present, runs
        // once at 20:30 with notifyType 2.
        write("alarms.json", "{\"daily\":" + String.format(ALARM, true, "体力", "回满了", 12, 0, 1)
                + (withWeekend ? ",\"weekend\":" + String.format(ALARM, false, "活动", "开始了", 20, 30, 2) : "") + "}");
    }

    @Test
    public void eachListedAlarmIsScheduledAndADroppedOneCancelled() throws IOException {
        serveAlarms(true);
        assertTrue(MyAlarm.registerAwakeService(app));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The shadow's order is not relied on, so the two alarms are told apart by interval: only
        // the repeating daily one has an interval above zero.
        ShadowAlarmManager.ScheduledAlarm daily = scheduled.get(0).interval > 0 ? scheduled.get(0) : scheduled.get(1);
        ShadowAlarmManager.ScheduledAlarm weekend = scheduled.get(0).interval > 0 ? scheduled.get(1) : scheduled.get(0);
        // The list's interval of 24, in hours, becomes 24 * HOUR in milliseconds.
        assertEquals(24 * MyAlarm.HOUR, daily.interval);
        assertEquals(MyAlarm.calculateAlarm(12, 0).getTimeInMillis(), daily.triggerAtTime);
        assertEquals(MyAlarm.calculateAlarm(20, 30).getTimeInMillis(), weekend.triggerAtTime);

        // The list can't be fetched: the alarms and the saved list stay.
        String saved = app.getSharedPreferences("app", Context.MODE_PRIVATE).getString(MyAlarm.ALARMLIST_LOCAL, "");
        assertTrue(new File(site, "alarms.json").delete());
        // false marks the failed fetch, and a count of 2 shows that no alarm was cancelled.
        assertFalse(MyAlarm.registerAwakeService(app));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(saved, app.getSharedPreferences("app", Context.MODE_PRIVATE).getString(MyAlarm.ALARMLIST_LOCAL, ""));

        // With the weekend entry gone from the list, its alarm is cancelled and only the repeating
        // one stays.
        serveAlarms(false);
        assertTrue(MyAlarm.registerAwakeService(app));
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(24 * MyAlarm.HOUR, scheduled.get(0).interval);
    }

    @Test
    public void theNoticeShowsOnlyInTheBackgroundAndTheListIsSyncedAgain() throws IOException {
        serveAlarms(true);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // The shadow reports this app's single process as in the background, which is the case
        // where a notice is expected.
        shadowOf(am).setProcesses(Collections.singletonList(process));

        // The notice is looked up under id 7, the intent's notifyType.
        new AlarmReceiver().onReceive(app, alarmIntent(7));
        Notification notice = shadowOf(nm).getNotification(7);
        assertEquals("活动", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("开始了", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("开始了", notice.tickerText);
        // The receipt also fetches the list again; waitUntil polls until both alarms are scheduled
        // once more.
        waitUntil("the alarms synced again", () -> alarms.getScheduledAlarms().size() == 2);

        new AlarmReceiver().onReceive(app, alarmIntent(-1));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        new AlarmReceiver().onReceive(app, alarmIntent(8));
        // Only the notice for 7 remains: -1 in the background and 8 in the foreground added none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNull(shadowOf(nm).getNotification(8));
    }

    private static Intent alarmIntent(int notifyType) {
        return new Intent().putExtra(MyAlarm.ALARM_NAME, "weekend").putExtra(MyAlarm.TITLE, "活动")
                .putExtra(MyAlarm.CONTENT, "开始了").putExtra(MyAlarm.NOTIFY_TYPE, notifyType);
    }

    @Test
    public void anAlarmTimeIsTodayUntilItsMinuteHasBegunThenTomorrow() {
        // At most two attempts, because the catch rethrows on the second.
        for (int attempt = 0; ; attempt++) {
            Calendar now = Calendar.getInstance();
            try {
                checkAlarmDays(now);
                return;
            } catch (AssertionError e) {
                // Only a minute that turned while checking may excuse one more try.
                if (attempt > 0 || Calendar.getInstance().get(Calendar.MINUTE) == now.get(Calendar.MINUTE)) {
                    throw e;
                }
            }
        }
    }

    /**
     * For example, at 14:30 the checks expect 14:30 tomorrow (its minute has begun), 14:31 today,
     * 15:00 today and 13:59 tomorrow. The guards skip times that would run past the hour or the
     * day.
     */
    private static void checkAlarmDays(Calendar now) {
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        // Working on a clone keeps now unchanged, and taking next from tomorrow's own calendar
        // gives 1 on the last day of the year, not 366 or 367.
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        int today = now.get(Calendar.DAY_OF_YEAR);
        int next = tomorrow.get(Calendar.DAY_OF_YEAR);
        checkAlarmDay(h, m, next);
        if (m < 59) {
            checkAlarmDay(h, m + 1, today);
        }
        if (h < 23) {
            checkAlarmDay(h + 1, 0, today);
        }
        if (h > 0) {
            checkAlarmDay(h - 1, 59, next);
        }
    }

    private static void checkAlarmDay(int hour, int minute, int dayOfYear) {
        Calendar at = MyAlarm.calculateAlarm(hour, minute);
        String name = hour + ":" + minute;
        assertEquals(name, dayOfYear, at.get(Calendar.DAY_OF_YEAR));
        assertEquals(name, hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(name, minute, at.get(Calendar.MINUTE));
        // The alarm time is checked to the whole minute, with seconds zeroed.
        assertEquals(name, 0, at.get(Calendar.SECOND));
    }
}
