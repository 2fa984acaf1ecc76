package io.yg.m163;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the app, each from the screen or the alarm as a user meets it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private static final String COOKIE = "os=android; MUSIC_U=5f3a9c07e1d2b8a4";
    private Application app;
    private MainActivity screen;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        new Prefs(app).setCookie(COOKIE);
    }

    private MainActivity open() {
        return screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    private void click(int id) { screen.findViewById(id).performClick(); }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Notification result() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RunService.NID + 1);
    }

    private ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

    @Test
    public void job1_opensWithSavedSettingsLastRunAndLog() throws Exception {
        Prefs p = new Prefs(app);
        p.setTime(7, 5);
        p.setScheduleOn(true);
        p.setLastRun(1_700_000_000_000L, 3);
        Files.write(Runner.logFile(app).toPath(), "上次的输出\n".getBytes(UTF_8));
        open();
        assertEquals(COOKIE, text(R.id.cookie));
        assertEquals("07:05 每天", text(R.id.schedule));
        assertTrue(((Switch) screen.findViewById(R.id.schedule_on)).isChecked());
        assertEquals("上次运行：" + DateFormat.getDateTimeInstance().format(new Date(1_700_000_000_000L))
                + "，退出码 3", text(R.id.last_run));
        assertEquals("上次的输出\n", text(R.id.log));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    private String saveCookie(String cookie) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.cookie)).setText(cookie);
        click(R.id.save);
        until(() -> !text(R.id.account).isEmpty());
        return text(R.id.account);
    }

    @Test
    public void job2_savedCookieShowsItsNicknameOrInvalid() throws Exception {
        open();
        assertEquals("账号：云村听众", saveCookie(" MUSIC_U=5f3a9c07e1d2b8a4 "));
        assertEquals("MUSIC_U=5f3a9c07e1d2b8a4", new Prefs(app).cookie());
        assertEquals("Cookie 无效", saveCookie("MUSIC_U=unknown"));
    }

    @Test
    public void job3_runShowsOutputLogsAndNotifies() throws Exception {
        open();
        click(R.id.run);
        RunService s = Host.startService();
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        Host.awaitRuns();
        assertTrue(text(R.id.log).contains("签到完成") && text(R.id.log).contains("[退出码 0]"));
        String log = new String(Files.readAllBytes(Runner.logFile(app).toPath()), UTF_8);
        assertTrue(log.contains("args: []") && log.contains("统计：") && log.endsWith("完成：all\n\n[退出码 0]\n"));
        assertTrue(text(R.id.last_run).endsWith("退出码 0"));
        assertEquals(0, new Prefs(app).lastRunCode());
        assertEquals("网易云任务已执行", result().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("完成：all", result().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void job4_chosenModeReachesTheProgram() throws Exception {
        open();
        ((Spinner) screen.findViewById(R.id.mode)).setSelection(4);
        click(R.id.run);
        assertEquals("stats", shadowOf(app).peekNextStartedService().getStringExtra("mode"));
        Host.startService();
        Host.awaitRuns();
        assertTrue(text(R.id.log).contains("args: [-mode, stats]"));
        assertTrue(text(R.id.log).contains("模式 stats"));
    }

    private RunService startListenRun() throws InterruptedException {
        open();
        ((Spinner) screen.findViewById(R.id.mode)).setSelection(5);
        click(R.id.run);
        RunService s = Host.startService();
        until(() -> text(R.id.log).contains("听歌 1/5"));
        return s;
    }

    @Test
    public void job5_stopEndsTheRunWithItsCode() throws Exception {
        startListenRun();
        click(R.id.stop);
        Host.awaitRuns();
        assertFalse(text(R.id.log).contains("听歌 5/5"));
        assertTrue(text(R.id.log).contains("[退出码 143]"));
        assertTrue(text(R.id.last_run).endsWith("退出码 143"));
        assertEquals("[退出码 143]", Runner.tail(app, 1).get(0));
    }

    @Test
    public void job6_secondStartIsRefusedAndTheFirstRunGoesOn() throws Exception {
        RunService s = startListenRun();
        click(R.id.run);
        // On a device the second start reaches the same service, which must stay until the run ends.
        s.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertFalse(shadowOf(s).isStoppedBySelf());
        Host.awaitRuns();
        assertTrue(text(R.id.log).contains("听歌 5/5") && text(R.id.log).contains("[退出码 0]"));
        assertEquals(0, new Prefs(app).lastRunCode());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void job7_scheduleArmsAndCancelsTheDailyAlarm() throws Exception {
        open();
        click(R.id.schedule);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(6, 45);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("06:45 每天", text(R.id.schedule));
        assertNull(alarms().peekNextScheduledAlarm());
        click(R.id.schedule_on);
        assertTrue(new Prefs(app).scheduleOn());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(Schedule.nextTriggerMillis(6, 45), alarms().peekNextScheduledAlarm().triggerAtTime);
        click(R.id.schedule_on);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void job8_alarmStartsAFullRunAndArmsTheNextDay() throws Exception {
        new Prefs(app).setScheduleOn(true);
        Schedule.apply(app);
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RunService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("mode"));
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void job9_missingProgramFailsWithMinusTwo() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("target/no-libs").getAbsolutePath();
        open();
        click(R.id.run);
        Host.startService();
        Host.awaitRuns();
        assertTrue(text(R.id.log).contains("[错误] 找不到内嵌程序 libm163.so"));
        assertTrue(text(R.id.last_run).endsWith("退出码 -2"));
        assertEquals(-2, new Prefs(app).lastRunCode());
        assertEquals("网易云任务执行失败", result().extras.getString(Notification.EXTRA_TITLE));
    }
}
