/*
 * Keeps one daily alarm, set to the hour and minute stored in Prefs, that broadcasts to
 * AlarmReceiver. apply either cancels it or registers the next occurrence; these alarm calls are
 * one-shot, so the following day needs another apply call. Because pending() always builds the
 * same intent and request code, each registration replaces the previous alarm and cancel matches
 * it.
 */
package io.yg.m163;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * 闹钟式定时任务：用 AlarmManager 每天在设定的时分触发。
 * 有精确闹钟权限时用 setExactAndAllowWhileIdle，
 * 否则用 setAlarmClock，出错时退到 set。
 */
public final class Schedule {

    private Schedule() {}

    public static final int REQ = 1631;

    /**
     * The same component, action and REQ always resolve to one PendingIntent, so cancel() and
     * re-registration both target the existing alarm.
     */
    public static PendingIntent pending(Context c) {
        Intent i = new Intent(c, AlarmReceiver.class);
        i.setAction("io.yg.m163.ALARM");
        return PendingIntent.getBroadcast(c, REQ, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 下一次触发时刻（epoch ms）。当次未到取今天，已过取明天。 */
    public static long nextTriggerMillis(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar cal = (Calendar) now.clone();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed: at 08:30, 08:00 gives tomorrow 08:00 and 09:00
        // gives today 09:00.
        if (!cal.after(now)) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    public static String describe(int hour, int minute) {
        return String.format("%02d:%02d 每天", hour, minute);
    }

    public static boolean exactAllowed(Context c) {
        // Below API 31, exact alarms need no runtime grant.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** 按 prefs 注册或取消闹钟。 */
    public static void apply(Context c) {
        Prefs p = new Prefs(c);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Turning the schedule off only cancels; nothing is rescheduled.
        if (!p.scheduleOn()) {
            am.cancel(pending(c));
            return;
        }
        long trigger = nextTriggerMillis(p.hour(), p.minute());
        PendingIntent pi = pending(c);
        try {
            if (exactAllowed(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                // 降级：无精确权限时用 setAlarmClock
                PendingIntent show = PendingIntent.getActivity(c, 0,
                        new Intent(c, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // The alarm-clock form needs an activity intent to show for the alarm; here it
                // opens MainActivity.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(trigger, show), pi);
            }
        } catch (Throwable t) {
            // Last resort is the inexact set, and any failure there is ignored, leaving no alarm
            // registered.
            try { am.set(AlarmManager.RTC_WAKEUP, trigger, pi); } catch (Throwable ignored) {}
        }
    }
}
