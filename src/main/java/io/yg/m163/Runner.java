/*
 * Launches the bundled native executable as a child process and records the run: runBlocking
 * writes the config, starts the process in filesDir with DNS, CA bundle, home, temp dir and time
 * zone set through the environment, and copies each merged output line both to run.log and to
 * registered listeners. The static running flag and current Process let only one run proceed at a
 * time and let stop() kill it from another thread. tail reads the log back for notifications,
 * while the helpers resolve file paths, the binary, the active network's DNS server and a PEM
 * bundle. fetchNickname is a separate blocking HTTP lookup of an account name from a cookie.
 */
package io.yg.m163;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 任务执行器：把内嵌的 libm163.so 当子进程拉起，合并输出流，同时持久化到 run.log
 * 并经 Listener 回调给监听方。
 */
public final class Runner {

    private Runner() {}

    /**
     * Copy-on-write so listeners can be added or removed from other threads while emit iterates on
     * the run thread.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * volatile makes the flag visible across threads. runBlocking checks and sets it under one
     * lock, so only one run passes.
     */
    private static volatile boolean running = false;
    /**
     * Non-null only between pb.start() and the finally block of runBlocking, so stop() does
     * nothing before the process exists or after it ends.
     */
    private static Process proc;

    /**
     * Callbacks run on the thread that called runBlocking; onExit fires once for each run that
     * passed the busy check, but not for the early -1 return.
     */
    public interface Listener {
        void onLine(String line);
        void onExit(int rc);
    }

    public static boolean isRunning() { return running; }

    public static void addListener(Listener l) { if (l != null) LISTENERS.add(l); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }

    /**
     * A throwing listener is skipped so other listeners and the run itself continue.
     */
    private static void emit(String line) {
        for (Listener l : LISTENERS) {
            try { l.onLine(line); } catch (Throwable ignored) {}
        }
    }

    private static void emitExit(int rc) {
        for (Listener l : LISTENERS) {
            try { l.onExit(rc); } catch (Throwable ignored) {}
        }
    }

    public static File logFile(Context c) { return new File(c.getFilesDir(), "run.log"); }
    public static File configFile(Context c) { return new File(c.getFilesDir(), "config.json"); }
    public static File picDir(Context c) {
        File d = new File(c.getFilesDir(), "pic");
        // Created on demand; the result of mkdirs is not checked.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 内嵌二进制在 nativeLibraryDir 下；找不到 libm163.so 时取名字含 m163 的文件。 */
    public static File binFile(Context c) {
        ApplicationInfo ai = c.getApplicationInfo();
        // A null nativeLibraryDir leaves an empty base path, so the lookup below finds nothing.
        File libDir = new File(ai.nativeLibraryDir != null ? ai.nativeLibraryDir : "");
        File f = new File(libDir, "libm163.so");
        if (f.exists()) return f;
        File[] all = libDir.listFiles();
        if (all != null) {
            for (File g : all) {
                if (g.getName().contains("m163")) return g;
            }
        }
        // Returns the expected path even when it does not exist, so callers must check exists(),
        // as runBlocking does.
        return f;
    }

    /** 当前有效网络的 DNS 服务器，优先 IPv4，取不到退 223.5.5.5。 */
    public static String dns(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network n = cm.getActiveNetwork();
                LinkProperties lp = (n == null) ? null : cm.getLinkProperties(n);
                if (lp != null) {
                    List<InetAddress> dns = lp.getDnsServers();
                    // First pass prefers a non-loopback IPv4 server; the second pass accepts any
                    // non-loopback address such as IPv6.
                    for (InetAddress a : dns) {
                        if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                            return a.getHostAddress();
                        }
                    }
                    for (InetAddress a : dns) {
                        String s = a.getHostAddress();
                        if (s != null && !a.isLoopbackAddress()) return s;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Reached when there is no active network, no usable server, or any exception.
        return "223.5.5.5";
    }

    /**
     * CA 证书包（PEM）的可读路径，供 SSL_CERT_FILE 使用。
     *  1. 扫描 Android 系统 CA 目录拼接。
     *  2. 若拼接结果过小，改用内嵌的 assets/cacert.pem。
     * 结果写到 filesDir/cacert.pem，之后直接复用。
     */
    public static File caBundle(Context c) {
        File out = new File(c.getFilesDir(), "cacert.pem");
        // length() is 0 for a missing file, so only a previously written bundle over 4096 bytes is
        // reused.
        if (out.length() > 4096) return out;       // 已生成，复用

        // 1) 扫描 Android 系统 CA 目录
        StringBuilder sb = new StringBuilder();
        String[] dirs = { "/apex/com.android.conscrypt/cacerts",
                          "/system/etc/security/cacerts",
                          "/system/etc/security/cacerts_google" };
        // Concatenates every readable file of each directory that exists; unreadable files and
        // absent directories are skipped.
        for (String d : dirs) {
            File[] files = new File(d).listFiles();
            if (files == null) continue;
            for (File f : files) {
                try { sb.append(readAll(new FileInputStream(f))).append('\n'); }
                catch (Throwable ignored) {}
            }
        }

        // 2) 退化到内嵌 bundle：assets/cacert.pem
        if (sb.length() < 4096) {
            sb.setLength(0);
            try {
                InputStream is = c.getAssets().open("cacert.pem");
                sb.append(readAll(is));
            } catch (Throwable ignored) {}
        }

        // 3) 写盘并返回；写入失败也照样返回该路径
        try {
            OutputStreamWriter w = new OutputStreamWriter(
                    new FileOutputStream(out), "UTF-8");
            try { w.write(sb.toString()); } finally { w.close(); }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Reads until read() returns 0 or -1 and closes the stream on every path, including errors.
     */
    private static String readAll(InputStream is) throws IOException {
        try {
            byte[] buf = new byte[16 * 1024];
            StringBuilder s = new StringBuilder();
            int n;
            while ((n = is.read(buf)) > 0) s.append(new String(buf, 0, n, "UTF-8"));
            return s.toString();
        } finally { try { is.close(); } catch (Throwable ignored) {} }
    }

    public static int runBlocking(Context c) { return runBlocking(c, new String[0]); }

    /** 以指定额外参数（如 -mode stats）阻塞运行二进制，返回退出码。 */
    public static int runBlocking(Context c, String[] extra) {
        // Check-and-set under the class lock: a concurrent second caller gets -1 at once without
        // touching the log, the flag or listeners.
        synchronized (Runner.class) {
            if (running) return -1;
            running = true;
        }
        // Stays -1 if anything throws before waitFor returns.
        int rc = -1;
        File log = logFile(c);
        OutputStreamWriter w = null;
        try {
            // Runs before the log is opened, so if it throws, w is still null and the error
            // reaches listeners only.
            new Prefs(c).writeConfig(c);
            // append=false truncates run.log, so it holds only the current run.
            w = new OutputStreamWriter(new FileOutputStream(log, false), "UTF-8");

            File bin = binFile(c);
            String banner = "bin: " + bin.getAbsolutePath()
                    + "\ncwd: " + c.getFilesDir().getAbsolutePath()
                    + "\ndns: " + dns(c) + "  args: "
                    + (extra == null ? "" : Arrays.toString(extra)) + "\n\n";
            w.write(banner);
            w.flush();
            emit(banner.trim());

            if (!bin.exists()) {
                String m = "[错误] 找不到内嵌程序 libm163.so，请重新安装 APK";
                w.write(m + "\n"); w.flush();
                emit(m);
                // The finally block still clears the flag and reports -2 through onExit.
                rc = -2;
                return rc;
            }

            List<String> cmd = new ArrayList<String>();
            cmd.add(bin.getAbsolutePath());
            // The relative config path resolves against the working directory set just below.
            cmd.add("-c"); cmd.add("config.json");
            if (extra != null) for (String e : extra) cmd.add(e);
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(c.getFilesDir());
            // Merging stderr into stdout lets one reader drain both, so the child cannot stall on
            // an unread pipe.
            pb.redirectErrorStream(true);
            pb.environment().put("M163_DNS", dns(c));
            // SSL_CERT_FILE 指向拼好的证书包
            pb.environment().put("SSL_CERT_FILE", caBundle(c).getAbsolutePath());
            pb.environment().put("HOME", c.getFilesDir().getAbsolutePath());
            pb.environment().put("TMPDIR", c.getCacheDir().getAbsolutePath());
            pb.environment().put("TZ", "Asia/Shanghai");

            proc = pb.start();
            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), "UTF-8"));
            String ln;
            // Lines are flushed one by one so tail and listeners see progress while the child
            // runs; the loop ends at EOF, i.e. when the child closes its output.
            while ((ln = r.readLine()) != null) {
                w.write(ln + "\n");
                w.flush();
                emit(ln);
            }
            rc = proc.waitFor();
            // This "[退出码 " prefix is what notifyDone skips when picking the last line.
            String tail = "\n[退出码 " + rc + "]";
            w.write(tail + "\n"); w.flush();
            emit(tail.trim());
        } catch (Throwable t) {
            String m = "[错误] " + t.getClass().getSimpleName() + ": " + t.getMessage();
            emit(m);
            if (w != null) try { w.write(m + "\n"); } catch (Throwable ignored) {}
        } finally {
            try { if (w != null) w.close(); } catch (Throwable ignored) {}
            // The flag is cleared before emitExit, so a listener reacting to onExit can start a
            // new run.
            proc = null;
            running = false;
            emitExit(rc);
        }
        return rc;
    }
    public static void stop() {
        // Destroying the process closes its output, so the reader loop in runBlocking ends and the
        // run finishes through its normal path.
        if (proc != null) { try { proc.destroy(); } catch (Throwable ignored) {} }
    }

    /** 读取日志末尾 n 行，用于通知回显。 */
    public static List<String> tail(Context c, int n) {
        // Returns at most n lines from the log's last 64 KiB; any error yields an empty list,
        // since lines are copied out only at the end.
        List<String> out = new ArrayList<String>();
        File log = logFile(c);
        if (!log.exists()) return out;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(log, "r");
            long len = raf.length();
            // For a 100000-byte log, start = 100000 - 65536 = 34464; the seek can land mid-line,
            // so the first line read may be partial.
            long start = Math.max(0, len - 64 * 1024);
            raf.seek(start);
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            String text = new String(buf, "UTF-8");
            // split drops trailing empty strings, so a final newline does not produce an empty
            // last line.
            String[] lines = text.split("\n");
            LinkedList<String> q = new LinkedList<String>();
            // The queue keeps a sliding window: once it exceeds n entries the oldest is dropped,
            // leaving the last n lines in file order.
            for (String line : lines) {
                q.add(line);
                if (q.size() > n) q.removeFirst();
            }
            out.addAll(q);
        } catch (Throwable ignored) {
        } finally {
            try { if (raf != null) raf.close(); } catch (Throwable ignored) {}
        }
        return out;
    }

    /**
     * 凭 cookie 访问网易云 `/api/nuser/account/get`，返回 profile.nickname。
     * 访问失败 / 无昵称时返回 null。会发起网络请求，不可在主线程调用。
     */
    public static String fetchNickname(String cookie) {
        HttpURLConnection c = null;
        try {
            // The base URL can be overridden by the m163.api system property; otherwise the
            // default host is used.
            c = (HttpURLConnection) new URL(System.getProperty("m163.api", "https://music.163.com")
                    + "/api/nuser/account/get").openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36");
            c.setRequestProperty("Referer", "https://music.163.com/");
            // Any status other than 200 is treated as no nickname.
            if (c.getResponseCode() != 200) return null;
            String s = readAll(c.getInputStream());
            JSONObject o = new JSONObject(s);
            JSONObject p = o.optJSONObject("profile");
            if (p == null) return null;
            // A missing or empty nickname both map to null, so callers only need a null check.
            String name = p.optString("nickname", "");
            return name.isEmpty() ? null : name;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
