/*
 * Runs one task execution as a foreground service: it posts an ongoing notification, ignores the
 * start if a run is already in progress, holds a partial wake lock, and calls Runner.runBlocking
 * on a background thread with arguments picked from a fixed set of mode names. When the run
 * returns, that thread records the time and exit code in Prefs, posts a result notification built
 * from the last log lines, releases the wake lock and stops the service. The ongoing and result
 * notifications share CHANNEL but use ids NID and NID + 1, so removing the ongoing one leaves the
 * result in place.
 */
package io.yg.m163;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;

/**
 * 前台服务承载一次任务执行。
 * 使用「数据同步」类型前台服务；执行结果经通知回显。
 */
public class RunService extends Service {

    public static final String CHANNEL = "run";
    public static final int NID = 1630;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the duplicate check, so every start, including a rejected duplicate, posts
        // the foreground notification first; a rejected start leaves stopping to the thread of the
        // run already in progress.
        startInForeground();
        // Only a snapshot of the flag; runBlocking repeats the check under a lock and returns -1
        // if another run got in first, which this service would then record and report as a
        // failure.
        if (Runner.isRunning()) {            // 已有任务在跑，去重
            return START_NOT_STICKY;
        }

        // 执行期间持有部分唤醒锁；正常由完成回调释放，否则靠 acquire 超时兜底。
        final PowerManager.WakeLock wl = beginWake();

        // A null intent or an unknown or absent mode yields an empty extra array, so the binary
        // runs with only its config argument.
        final String mode = intent == null ? null : intent.getStringExtra("mode");
        // 仅由白名单中的模式名拼装参数，不直接使用外部传入的字符串。
        final String[] extra =
                "probe".equals(mode) ? new String[] {"-mode", "probe"}
              : "checkin".equals(mode)   ? new String[] {"-mode", "checkin"}
              : "debug".equals(mode)     ? new String[] {"-mode", "debug"}
              : "stats".equals(mode)     ? new String[] {"-mode", "stats"}
              : "listen".equals(mode)    ? new String[] {"-mode", "listen"}
              : "tasks".equals(mode)     ? new String[] {"-mode", "tasks"}
              : new String[0];
        // The blocking run happens on its own thread so onStartCommand returns at once; all
        // cleanup below runs on that thread after the child process ends.
        new Thread(new Runnable() { @Override public void run() {
            int rc = Runner.runBlocking(RunService.this, extra);
            // Recorded for every outcome, including negative codes such as -1 (busy or exception)
            // and -2 (binary missing).
            new Prefs(RunService.this).setLastRun(System.currentTimeMillis(), rc);
            notifyDone(rc);
            // Release is guarded so a failure here, for example after the 15-minute timeout
            // already dropped the lock, cannot skip stopping the service.
            try { if (wl != null) wl.release(); } catch (Throwable ignored) {}
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
        } }, "m163-run").start();
        // NOT_STICKY means the system does not recreate the service if it is killed mid-run.
        return START_NOT_STICKY;
    }

    /** 部分唤醒锁：15 分钟超时兜底，跑完由完成回调显式释放。 */
    @SuppressWarnings("deprecation")
    private PowerManager.WakeLock beginWake() {
        // Any failure yields null, which the completion thread tolerates; the run then proceeds
        // without a wake lock.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return null;
            PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "m163:run");
            // Not reference-counted, so the single release call fully drops the lock.
            wl.setReferenceCounted(false);
            // 15 * 60 * 1000 = 900000 ms, after which the lock lapses even if release is never
            // reached.
            wl.acquire(15 * 60 * 1000L);
            return wl;
        } catch (Throwable t) { return null; }
    }

    /**
     * Shows the last meaningful log line: it walks the last 6 lines from the end, skipping blanks
     * and the exit-code line Runner appends, e.g. [..., "done", "", "[退出码 0]"] yields "done". Any
     * error is swallowed so the service still stops.
     */
    private void notifyDone(int rc) {
        try {
            List<String> tail = Runner.tail(this, 6);
            String last = "";
            for (int i = tail.size() - 1; i >= 0; i--) {
                String s = tail.get(i).trim();
                if (!s.isEmpty() && !s.startsWith("[退出码")) { last = s; break; }
            }
            NotificationManager nm =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL)
                    : new Notification.Builder(this);
            // Negative rc (-1 busy or exception, -2 binary missing) gives the failure title; when
            // no line was found the text falls back to the exit code.
            b.setContentTitle(rc >= 0 ? "网易云任务已执行" : "网易云任务执行失败")
             .setContentText(last.isEmpty() ? "退出码 " + rc : last)
             .setStyle(new Notification.BigTextStyle().bigText(last))
             .setSmallIcon(android.R.drawable.stat_notify_sync)
             .setAutoCancel(true);
            nm.notify(NID + 1, b.build());
        } catch (Throwable ignored) {}
    }

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one with an existing id again on each start
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "任务执行", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Intent ui = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, ui, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setContentTitle("网易云任务")
         .setContentText("正在执行每日任务…")
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setOngoing(true)
         .setContentIntent(pi);
        Notification n = b.build();
        // From API 29 the data-sync foreground type is passed explicitly; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NID, n);
        }
    }
}
