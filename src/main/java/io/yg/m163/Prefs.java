package io.yg.m163;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

/** 设置项：cookie、定时开关与时分、上次运行结果，存于 SharedPreferences。 */
public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context c) { sp = c.getSharedPreferences("m163", Context.MODE_PRIVATE); }

    public String cookie() { return sp.getString("cookie", ""); }
    public void setCookie(String cookie) { sp.edit().putString("cookie", cookie).apply(); }

    public boolean scheduleOn() { return sp.getBoolean("schedule_on", false); }
    public void setScheduleOn(boolean on) { sp.edit().putBoolean("schedule_on", on).apply(); }

    public int hour() { return sp.getInt("hour", 8); }
    public int minute() { return sp.getInt("minute", 0); }
    public void setTime(int hour, int minute) {
        sp.edit().putInt("hour", hour).putInt("minute", minute).apply();
    }

    /** 上次运行的时刻（epoch ms），从未运行为 0。 */
    public long lastRunTime() { return sp.getLong("last_run_time", 0); }
    public int lastRunCode() { return sp.getInt("last_run_code", 0); }
    public void setLastRun(long time, int rc) {
        sp.edit().putLong("last_run_time", time).putInt("last_run_code", rc).apply();
    }

    /** 把 cookie 写入 config.json，供内嵌程序的 -c 参数读取。 */
    public void writeConfig(Context c) throws IOException, JSONException {
        String json = new JSONObject().put("cookie", cookie()).toString();
        OutputStreamWriter w = new OutputStreamWriter(
                new FileOutputStream(Runner.configFile(c)), "UTF-8");
        try { w.write(json); } finally { w.close(); }
    }
}
