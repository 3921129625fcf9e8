/*
 * Drives MainService with simulated location fixes from Host.fix against the server process that
 * Host.server starts. The tests check when a session begins and ends, what the stop and start
 * requests carry, and when the countdown opens or closes. They also cover how stale, too fast or
 * repeated fixes, server failures and unaccepted terms are handled. Every fix also advances time
 * by one second, so a count of fixes is also a count of elapsed seconds.
 */
package sk.solnodor.semaforyba;

import android.app.Notification;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service's drive jobs, fed by the GPS stand-in, against the server replacement. */
@RunWith(Host.Runner.class)
public class DriveTest {
    @Rule
    public Host host = new Host();
    MainService service;
    /**
     * The starting point; go moves lat north after every fix.
     */
    double lat = 48.15285, lon = 17.14673;
    int port;
    /**
     * After arrive, the stop is reported at 48.15385. prev_lat is the seventh fix: 48.15285 plus
     * six steps of 0.000124907 degrees, about 48.1535994.
     */
    static final String STOP = "/stop.php\\?lat=48.15385&lon=17.14673&bearing=0.0&prev_lat=48.15359\\d*&prev_lon=17.14673&debug=1";

    @Before
    public void setUp() throws Exception {
        port = host.server();
        host.acceptTerms();
        service = host.service();
    }

    void go(int fixes, double kmh) {
        for (int i = 0; i < fixes; i++) {
            host.fix(lat, lon, kmh);
            // kmh / 3.6 gives metres per second, and about 111195 metres make one degree of
            // latitude, so each fix moves one second of travel north. For example, 50 km/h moves
            // 0.000124907 degrees.
            lat += kmh / 3.6 / 111195;
        }
    }

    /** drives north up to the lights of Patrónka and stops */
    void arrive() {
        // Seven fixes at 50 km/h, then four more slowing through 30, 15, 5 and 0. The drive ends
        // at 48.15385, the LAT that RulesTest uses.
        go(7, 50);
        go(1, 30);
        go(1, 15);
        go(1, 5);
        go(1, 0);
    }

    String notification() {
        // The tests compare this title with the service_fg_message strings.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    boolean broadcast(String action) {
        // Searches every broadcast sent during the test, not only the latest one.
        for (Intent i : host.shadow.getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    @Test
    public void bootStartStopsWithoutKeepService() {
        host.prefs().edit().putBoolean("pref_keepService", false).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fiveFastBeatsStartASession() {
        go(5, 50);
        assertFalse(broadcast(MainService.ACTION_DRIVE_START));
        // The sixth fast fix starts the session, and begin.php carries that fix's position,
        // 48.15347454.
        go(1, 50);
        assertTrue(broadcast(MainService.ACTION_DRIVE_START));
        String begin = host.request("/begin.php");
        assertTrue(begin, begin.matches("/begin.php\\?v=1.0&lat=48.15347\\d*&lon=17.14673&device=.+&sys_ver=15&debug=1"));
        host.await(() -> host.prefs().getString("pref_servers", "").equals("127.0.0.1:" + port));
        assertEquals(service.getString(R.string.service_fg_message), notification());
    }

    @Test
    public void stopAtALightOpensTheCountdown() {
        arrive();
        assertTrue(host.request("/stop.php").matches(STOP));
        host.await(() -> host.showing(TimerActivity.class) != null);
        // A stop matched to a light switches the title to the compatible message. The junction
        // data holds six lights, three of them current.
        assertEquals(service.getString(R.string.service_fg_message_compatible), notification());
        Intent timer = host.showing(TimerActivity.class).getIntent();
        assertEquals(MainService.ACTION_TIMEOUT, timer.getAction());
        assertTrue(timer.getStringExtra(MainService.EXTRA_JUNCTION_DATA).contains("Lamačská cesta rovno"));
        assertEquals(6, timer.getParcelableArrayExtra("all_lights").length);
        assertEquals(3, timer.getParcelableArrayExtra("current_lights").length);
    }

    @Test
    public void stopFarFromJunctionsIsIncompatible() {
        // A stop near 48.0 is far from the junction at 48.15385. The title turns incompatible, and
        // no countdown opens even a second later.
        lat = 48.0;
        arrive();
        host.request("/stop.php?lat=48.0");
        host.await(() -> notification().equals(service.getString(R.string.service_fg_message_incompatible)));
        host.second();
        assertNull(host.showing(TimerActivity.class));
    }

    @Test
    public void drivingOnClosesTheCountdownAndSendsTheLight() {
        arrive();
        host.await(() -> host.showing(TimerActivity.class) != null);
        TimerActivity timer = host.showing(TimerActivity.class);
        // Two fixes at 10 km/h move the car on. start.php carries the second fix, 48.153875.
        go(2, 10);
        assertTrue(timer.isDestroyed());
        assertTrue(host.request("/start.php").matches("/start.php\\?lat=48.15387\\d*&lon=17.14673&last_light_id=102&debug=1"));
    }

    @Test
    public void sixBeatsWithoutAFixEndTheSession() {
        go(6, 50);
        // Fifteen seconds without a fix keep the session alive. The sixteenth ends it and reports
        // the last fix, 48.15347.
        for (int i = 0; i < 15; i++) host.second();
        assertFalse(shadowOf(service).isForegroundStopped());
        host.second();
        assertTrue(host.request("/sessionend.php").startsWith("/sessionend.php?lat=48.15347"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resumedScreensAskForRedelivery() {
        arrive();
        host.await(() -> host.showing(TimerActivity.class) != null);
        host.showing(TimerActivity.class).finish();
        host.step();
        // Old requests and broadcasts are cleared, so only what the relaunched screens trigger
        // gets matched.
        host.requests.clear();
        host.shadow.clearBroadcastIntents();
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(host.request("/stop.php").matches(STOP));
        host.await(() -> broadcast(MainService.ACTION_TIMEOUT) && host.showing(TimerActivity.class) != null);
        host.showing(TimerActivity.class).finish();
        host.step();
        host.requests.clear();
        // Opening TimerActivity directly also asks for the stop again.
        host.launch(TimerActivity.class, new Intent());
        assertTrue(host.request("/stop.php").matches(STOP));
    }

    @Test
    public void aFailingServerFallsBackToTheNext() throws Exception {
        // Port 1 fails to connect, as anAbsoluteUrlReachesTheHandler shows. begin.php therefore
        // has to reach the server that Host.server set up, and that raises the connected toast.
        host.servers("127.0.0.1:1," + host.prefs().getString("pref_servers", ""));
        go(6, 50);
        host.request("/begin.php");
        host.await(() -> "Server semaforov pripojený".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAbsoluteUrlReachesTheHandler() {
        Object[] got = new Object[2];
        for (int i = 0; i < 2; i++) {
            // n is a fixed copy of i for the anonymous class. The call to port 1 must end in
            // failed, which leaves an Exception in got[1].
            int n = i;
            new Loader("http://127.0.0.1:" + (n == 0 ? port : 1) + "/crossroads.php", new Loader.ResultHandler() {
                public void handle(JSONObject result, Integer responsecode) {
                    got[n] = result;
                }

                public void failed(Exception e) {
                    got[n] = e;
                }
            }).run();
        }
        host.await(() -> got[0] instanceof JSONObject && got[1] instanceof Exception);
    }

    @Test
    public void aRepeatedFixHoldsTheSpeedForFiveBeats() {
        go(6, 50);
        // Steps lat back to the last fix, so the following fixes repeat that position while still
        // reporting 50 km/h.
        lat -= 50 / 3.6 / 111195;
        for (int i = 0; i < 5; i++) host.fix(lat, lon, 50);
        // Five repeats still count as moving; the sixth makes the service show Stopped.
        assertFalse(ShadowToast.showedToast("Stopped"));
        host.fix(lat, lon, 50);
        assertTrue(ShadowToast.showedToast("Stopped"));
    }

    @Test
    public void aStaleFirstFixIsRefused() {
        // Network fixes that are 20 s old get their first fix refused, so a session needs seven
        // fixes instead of six.
        host.provider = LocationManager.NETWORK_PROVIDER;
        host.age = 20000;
        go(6, 50);
        assertFalse(broadcast(MainService.ACTION_DRIVE_START));
        go(1, 50);
        assertTrue(broadcast(MainService.ACTION_DRIVE_START));
    }

    @Test
    public void speedsOver350AreRefused() {
        // At 400 km/h no fix counts toward a session.
        go(7, 400);
        assertFalse(broadcast(MainService.ACTION_DRIVE_START));
    }

    @Test
    public void theServiceWaitsForTheTermsOfUse() {
        host.prefs().edit().remove("terms_accepted").commit();
        App.terms_accepted = false;
        MainActivity declined = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The terms dialog appears between 200 and 300 ms after launch, and it cannot be
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(terms).isCancelable());
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.step();
        assertTrue(declined.isDestroyed());
        // After declining, even ten fast fixes start nothing.
        go(10, 50);
        assertFalse(broadcast(MainService.ACTION_DRIVE_START));
        host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(host.prefs().getBoolean("terms_accepted", false));
        go(30, 50);
        assertTrue(broadcast(MainService.ACTION_DRIVE_START));
    }
}
