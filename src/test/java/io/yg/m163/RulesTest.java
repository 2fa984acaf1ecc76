package io.yg.m163;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception { app = Host.setUp(); }

    @Test
    public void unknownModeGivesNoModeArguments() throws Exception {
        new Prefs(app).setCookie("MUSIC_U=x");
        Robolectric.buildService(RunService.class, new Intent(app, RunService.class)
                .putExtra("mode", "listen; rm")).create().startCommand(0, 1);
        Host.awaitRuns();
        assertTrue(Runner.tail(app, 20).contains("dns: 223.5.5.5  args: []"));
        assertTrue(Runner.tail(app, 20).contains("模式 all，用户 12738659，DNS 223.5.5.5"));
    }

    @Test
    public void tailKeepsTheLastLinesOfTheLast64KiB() throws Exception {
        assertTrue(Runner.tail(app, 3).isEmpty());
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 10000; i++) sb.append(String.format("%09d\n", i));
        Files.write(Runner.logFile(app).toPath(), sb.toString().getBytes(UTF_8));
        assertEquals(Arrays.asList("000009998", "000009999", "000010000"), Runner.tail(app, 3));
        // The 100000-byte log is read from offset 34464, inside line 3447.
        assertEquals(6554, Runner.tail(app, 100000).size());
        assertEquals("03447", Runner.tail(app, 100000).get(0));
    }

    @Test
    public void dnsPrefersIPv4AndFallsBack() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("127.0.0.1"));
        lp.addDnsServer(InetAddress.getByName("2001:db8::1"));
        lp.addDnsServer(InetAddress.getByName("192.0.2.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        assertEquals("192.0.2.53", Runner.dns(app));
        lp.setDnsServers(Arrays.asList(InetAddress.getByName("127.0.0.1"), InetAddress.getByName("2001:db8::1")));
        assertEquals(InetAddress.getByName("2001:db8::1").getHostAddress(), Runner.dns(app));
        lp.setDnsServers(Arrays.asList(InetAddress.getByName("127.0.0.1")));
        assertEquals("223.5.5.5", Runner.dns(app));
    }

    @Test
    public void caBundleFallsBackToThePackagedAsset() throws Exception {
        String pem = new String(Files.readAllBytes(Runner.caBundle(app).toPath()), UTF_8);
        assertTrue(pem.length() > 4096 && pem.contains("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void nicknameIsNullForAnErrorAnswer() {
        System.setProperty("m163.api", System.getProperty("m163.api") + "/missing");
        assertNull(Runner.fetchNickname("MUSIC_U=5f3a9c07e1d2b8a4"));
    }

    @Test
    public void nextTriggerIsLaterTodayOrTomorrow() {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        long passed = Schedule.nextTriggerMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        assertTrue(passed > now + 23 * 3600_000L + 59 * 60_000 && passed <= now + 24 * 3600_000L);
        cal.add(Calendar.MINUTE, 2);
        long later = Schedule.nextTriggerMillis(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        assertTrue(later > now + 60_000 && later <= now + 120_000);
    }

    @Test
    public void scheduleFallsBackToAnAlarmClockWithoutExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        new Prefs(app).setScheduleOn(true);
        Schedule.apply(app);
        ShadowAlarmManager.ScheduledAlarm a =
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(a.getAlarmClockInfo());
        assertEquals(Schedule.nextTriggerMillis(8, 0), a.getAlarmClockInfo().getTriggerTime());
    }
}
