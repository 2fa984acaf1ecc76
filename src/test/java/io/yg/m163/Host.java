package io.yg.m163;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, which the installer and Android do on a device: the native library folder is
 * stubs/, the account API is its stand-in (stubs/AccountApi.java) through the m163.api setting,
 * and a RunService is created from each intent that the app started.
 */
final class Host {

    private static String api;

    static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        if (api == null) {
            // The stand-in stops when this JVM ends and closes its standard input.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/AccountApi.java", "stubs/accounts.txt")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            api = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        }
        System.setProperty("m163.api", api);
        return app;
    }

    /** Creates RunService from the next intent that the app started and hands it the start. */
    static RunService startService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(RunService.class, i).create().startCommand(0, 1).get();
    }

    /** Waits for the runs that RunService started to end, then delivers what they posted. */
    static void awaitRuns() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("m163-run")) t.join(30000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
