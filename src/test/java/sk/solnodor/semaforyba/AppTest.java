/*
 * Checks app-wide behaviour under the Host rule. It covers first launch and the stored defaults,
 * and a MainActivity ServiceComm reaching MainService. It also covers TimeoutReceiver opening and
 * closing the countdown, the crash handler chain, a repeated App.onCreate, ALog's file format and
 * the start-up removal of old logs. Each test gets its own Host, app and preferences.
 */
package sk.solnodor.semaforyba;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(Host.Runner.class)
public class AppTest {
    @Rule
    public Host host = new Host();

    @Test
    public void startsAndShowsWelcome() {
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String text = ((TextView) main.findViewById(R.id.tv_welcome)).getText().toString();
        // The welcome line must begin with the app name and version, followed by the
        // welcome_app_ver string.
        assertTrue(text, text.startsWith("SemaforyBA v1.0 " + main.getString(R.string.welcome_app_ver)));
        // The uuid App holds must be the one that was persisted, and a fresh install gets the
        // ACTIVE notification type.
        assertEquals(App.getApp().uuid, host.prefs().getString("pref_user_uuid", ""));
        assertEquals("ACTIVE", host.prefs().getString("pref_notifyServiceFG_type", ""));
    }

    @Test
    public void serviceCommReachesTheService() throws Exception {
        host.server();
        MainService service = host.service();
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        host.prefs().edit().putString("pref_notifyServiceFG_type", "SHOW").commit();
        // The message may be queued or sent directly, but it only reaches the service when step
        // runs the main looper. With the type set to SHOW, it leaves a foreground notification.
        main.service.call(4, 1, 0, null);
        host.step();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // sendIntent goes through onStartCommand, and the redelivery asks the server again,
        // writing 48.0 as 48.00000.
        main.service.sendIntent(new Intent(MainService.ACTION_REDELIVER_TIMEOUT).putExtra("lat", 48.0).putExtra("lon", 17.0));
        host.step();
        assertTrue(host.request("/stop.php").startsWith("/stop.php?lat=48.00000&lon=17.00000"));
    }

    @Test
    public void timeoutReceiverOpensAndClosesTheTimer() throws Exception {
        Intent timeout = RulesTest.timeout(host.service(), RulesTest.stop(0, RulesTest.light(7, "A rovno", 2, 1, 0, 8, 20000)));
        Intent drive = new Intent(host.app, TimeoutReceiver.class).setAction(MainService.ACTION_DRIVE_START);

        // App.timer_act is still null here, so this DRIVE_START is dropped and no activity is
        // started.
        host.app.sendBroadcast(drive);
        host.step();
        assertTrue(host.started.isEmpty());
        // The TIMEOUT intent built by RulesTest matches light 7, and the screen that opens shows
        // its name, A rovno.
        host.app.sendBroadcast(timeout);
        host.step();
        TimerActivity timer = host.showing(TimerActivity.class);
        assertEquals("A rovno", ((TextView) timer.findViewById(R.id.tv_junction)).getText().toString());
        // A countdown is now showing, so the same broadcast reaches it and the screen finishes.
        host.app.sendBroadcast(drive);
        host.step();
        assertTrue(timer.isDestroyed());
    }

    @Test
    public void crashIsLoggedFiledAndReported() throws Exception {
        // The default handler is called directly instead of by throwing, so the test thread
        // survives. The call runs the whole chain that was set up when the app started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(new String(Files.readAllBytes(new File(ALog.getLogName()).toPath())).contains("crash: java.lang.IllegalStateException: boom"));
        File[] crashes = host.app.getExternalFilesDir(null).listFiles();
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("boom"));
        // The mail intent only arrives in started through later steps, so await keeps stepping
        // until it appears.
        host.await(() -> !host.started.isEmpty());
        Intent mail = host.started.get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bugreport@crashes.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void defaultsAreMadeOnceAndKept() {
        String uuid = App.getApp().uuid;
        // An empty server list counts as unset, so onCreate restores URL_BASE while keeping the
        // existing uuid.
        host.prefs().edit().putString("pref_servers", "").commit();
        App.getApp().onCreate();
        assertEquals(App.URL_BASE, host.prefs().getString("pref_servers", null));
        assertEquals(uuid, App.getApp().uuid);
        // 36 characters is the textual UUID form. One degree of latitude at a fixed longitude
        // comes to about 111189.6 m.
        assertEquals(36, uuid.length());
        assertEquals(111189.6, App.getDistance(48, 17, 49, 17), 0.1);
    }

    @Test
    public void logLinesGoToTodaysFileWhileLoggingIsOn() throws Exception {
        File log = new File(ALog.getLogName());
        log.delete();
        ALog.l("bare line");
        ALog.l("tag", "tagged line");
        // With logging off, neither the file nor logcat gets the line, so logcat holds only one
        // entry for tag.
        App.log_enabled = false;
        ALog.l("tag", "hidden");
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log", log.getName());
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // Each line starts with a time stamp in milliseconds, and tagged lines put the tag and a
        // colon before the text.
        assertTrue(lines.get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} bare line"));
        assertTrue(lines.get(1).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} tag: tagged line"));
        assertEquals(1, ShadowLog.getLogsForTag("tag").size());
        assertEquals("tagged line", ShadowLog.getLogsForTag("tag").get(0).msg);
    }

    @Test
    public void startClearsWeekOldLogsOnly() throws Exception {
        File dir = new File(ALog.getLogPath());
        File old = new File(dir, "20000101.log"), recent = new File(dir, "recent.log"), other = new File(dir, "old.txt");
        long day = 24 * 3600 * 1000L;
        for (File f : new File[]{old, recent, other}) {
            f.createNewFile();
            // The 8-day-old .log file is removed and the 6-day-old one stays. The 8-day-old .txt
            // also stays, because only .log files are cleared.
            f.setLastModified(System.currentTimeMillis() - (f == recent ? 6 : 8) * day);
        }
        App.getApp().onCreate();
        assertFalse(old.exists());
        assertTrue(recent.exists() && other.exists());
    }
}
