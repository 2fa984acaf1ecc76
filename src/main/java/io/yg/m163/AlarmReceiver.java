package io.yg.m163;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** 每日闹钟到点：拉起 RunService 执行全部任务，并注册下一天的闹钟。 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent) {
        Intent run = new Intent(c, RunService.class);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(run);
        else c.startService(run);
        Schedule.apply(c);
    }
}
