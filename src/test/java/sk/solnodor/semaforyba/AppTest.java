package sk.solnodor.semaforyba;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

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
        assertTrue(text, text.startsWith("SemaforyBA v1.0 " + main.getString(R.string.welcome_app_ver)));
        assertEquals(App.getApp().uuid, host.prefs().getString("pref_user_uuid", ""));
        assertEquals("ACTIVE", host.prefs().getString("pref_notifyServiceFG_type", ""));
    }

    @Test
    public void serviceCommReachesTheService() throws Exception {
        host.server();
        MainService service = host.service();
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        host.prefs().edit().putString("pref_notifyServiceFG_type", "SHOW").commit();
        main.service.call(4, 1, 0, null);
        host.step();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        main.service.sendIntent(new Intent(MainService.ACTION_REDELIVER_TIMEOUT).putExtra("lat", 48.0).putExtra("lon", 17.0));
        host.step();
        assertTrue(host.request("/stop.php").startsWith("/stop.php?lat=48.00000&lon=17.00000"));
    }

    @Test
    public void timeoutReceiverOpensAndClosesTheTimer() throws Exception {
        Intent timeout = RulesTest.timeout(host.service(), RulesTest.stop(0, RulesTest.light(7, "A (rovno)", 2, 1, 0, 8, 20000)));
        Intent drive = new Intent(host.app, TimeoutReceiver.class).setAction(MainService.ACTION_DRIVE_START);

        host.app.sendBroadcast(drive);
        host.step();
        assertTrue(host.started.isEmpty());
        host.app.sendBroadcast(timeout);
        host.step();
        TimerActivity timer = host.showing(TimerActivity.class);
        assertEquals("A (rovno)", ((TextView) timer.findViewById(R.id.tv_junction)).getText().toString());
        host.app.sendBroadcast(drive);
        host.step();
        assertTrue(timer.isDestroyed());
    }

    @Test
    public void crashIsLoggedFiledAndReported() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(new String(Files.readAllBytes(new File(ALog.getLogName()).toPath())).contains("crash: java.lang.IllegalStateException: boom"));
        File[] crashes = host.app.getExternalFilesDir(null).listFiles();
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath())).contains("boom"));
        host.await(() -> !host.started.isEmpty());
        Intent mail = host.started.get(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bugreport@crashes.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
