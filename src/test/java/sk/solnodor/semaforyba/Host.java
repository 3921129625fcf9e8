/*
 * A JUnit rule shared by the tests. before prepares the log folder, the media info and a loopback
 * server list. after tears down every open activity, the server process and the service. The tests
 * drive everything through step, which idles the main looper and then carries out the service
 * starts, service stops and activity starts that Robolectric only records. second, fix, await and
 * request all build on step. State kept between steps is the service controller, the open activity
 * controllers, the started intents and the request lines fed by the server's reader thread.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.acra.ACRA;
import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, what Android does on a phone and Robolectric leaves out: it runs MainService
 * as a started and bound service, launches the activities that the app starts and closes the
 * ones that finish, stands for the GPS device, and runs the server replacement of stubs/server.
 */
public class Host extends ExternalResource {
    /** Every app process starts with the platform's crash handler and ACRA not yet set up. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            // The default handler is reset for every test, so a crash handler chained by an
            // earlier app does not run again. This handler prints instead of ending the JVM.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.err.println("the system ends the app: " + e));
            // ACRA's static application field is cleared in this sandbox's copy of the class, so
            // ACRA sets itself up again. Both resets happen before super.beforeTest, which sets up
            // the test's application.
            Field acra = sandbox.bootstrappedClass(ACRA.class).getDeclaredField("mApplication");
            acra.setAccessible(true);
            acra.set(null, null);
            super.beforeTest(sandbox, method, bootstrapped);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadow = shadowOf(app);
    public ServiceController<MainService> service;
    /**
     * Controllers of the activities still open, in launch order; showing and step search this
     * list.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** every intent that the app started an activity with */
    public final List<Intent> started = new ArrayList<>();
    /** the lines the server replacement printed, one per request */
    public final List<String> requests = new ArrayList<>();
    private Process server;
    private long fixTime = 0;
    /** how old each fix is when it arrives, in ms */
    public long age = 0;
    public String provider = LocationManager.GPS_PROVIDER;
    /**
     * Rises by one for every delivered start, so each onStartCommand gets a new id.
     */
    private int startId = 0;

    @Override
    protected void before() {
        // ALog's folder: on a phone getExternalFilesDir makes it, here it lies elsewhere
        new File(ALog.getLogPath()).mkdirs();
        // the media stand-in: MediaPlayer.create plays any sound for 200 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // requests go to this machine only; tests that need the server call server()
        servers("127.0.0.1:9");
    }

    @Override
    protected void after() {
        for (ActivityController<? extends Activity> a : activities) {
            // step has already destroyed the finished activities; the others are closed here in
            // lifecycle order.
            if (!a.get().isDestroyed()) a.pause().stop().destroy();
        }
        if (server != null) server.destroy();
        if (service != null) service.destroy();
    }

    /** creates MainService and registers its binder for bindService */
    public MainService service() {
        if (service == null) {
            // Created once and reused. step drops it when the app stops the service, and the next
            // start creates a new one.
            service = Robolectric.buildService(MainService.class).create();
            shadow.setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                    service.get().onBind(null));
        }
        return service.get();
    }

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs create, start and resume, and step then delivers whatever those asked of the
        // system.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        step();
        return c.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T showing(Class<T> cls) {
        ActivityController<? extends Activity> c = live(cls);
        return c == null ? null : (T) c.get();
    }

    private ActivityController<? extends Activity> live(Class<?> cls) {
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().getClass() == cls && !c.get().isFinishing()) return c;
        }
        return null;
    }

    /** delivers what the app asked of the system since the last step, then runs the main looper */
    public void step() {
        // The first idle lets posted work queue its intents before they are collected below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        // Stops are handled before starts. A stop followed by a start, as in ServiceComm.restart,
        // therefore ends with a fresh service.
        while ((i = shadow.getNextStoppedService()) != null) {
            if (service != null) service.destroy();
            service = null;
        }
        while ((i = shadow.getNextStartedService()) != null) {
            service();
            // Each start reaches onStartCommand with flags 0 and the next start id.
            service.withIntent(i).startCommand(0, ++startId);
        }
        while ((i = shadow.getNextStartedActivity()) != null) {
            // Every intent is recorded, including those with no component or one outside the app;
            // only the app's own activities are built.
            started.add(i);
            ComponentName c = i.getComponent();
            if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
            try {
                Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> top = live(cls);
                // An open instance of the same class gets onNewIntent instead of a second copy
                // being built.
                if (top != null) top.newIntent(i);
                else activities.add(Robolectric.buildActivity(cls, i).setup());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // Iterates over a copy, because finished controllers are removed from the list.
        for (ActivityController<? extends Activity> a : new ArrayList<>(activities)) {
            if (a.get().isFinishing()) {
                a.pause().stop().destroy();
                activities.remove(a);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** one second of time on the phone */
    public void second() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        step();
    }

    /** the GPS device: one fix with time, speed and position, then a second passes */
    public void fix(double lat, double lon, double kmh) {
        // Fix times rise by at least one second even if the clock moved less. For example, a last
        // fix at 5000 with now at 5300 gives 6000.
        fixTime = Math.max(fixTime + 1000, System.currentTimeMillis());
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The speed is converted with the service's own constant, so the service reads back the
        // km/h that was given.
        l.setSpeed((float) (kmh / MainService.CONV_KMH_MS));
        // age backdates only the fix time; the elapsed-realtime stamp stays current.
        l.setTime(fixTime - age);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        second();
    }

    /** runs the looper, in real time too, until the condition holds */
    public void await(BooleanSupplier condition) {
        // Ten seconds of wall time. The 20 ms sleep gives the server process and the reader thread
        // time to answer.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** waits for the server to see a request that starts with the prefix */
    public String request(String prefix) {
        String[] found = new String[1];
        await(() -> {
            synchronized (requests) {
                // The lock matches the one the reader thread holds when it appends. The loop keeps
                // the last matching line.
                for (String r : requests) if (r.startsWith(prefix)) found[0] = r;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** starts the server replacement on a free loopback port and points pref_servers at it */
    public int server() throws Exception {
        // Runs the single-file source with this JDK's java launcher and the argument 0. stderr is
        // merged into the lines read below.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/LightServer.java", "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        String first = out.readLine();
        // The first line ends with the port, after its last colon.
        int port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (requests) {
                        requests.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        // The thread is a daemon, so a reader still blocked on the stream never keeps the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        servers("127.0.0.1:" + port);
        return port;
    }

    public void servers(String list) {
        prefs().edit().putString("pref_servers", list).commit();
    }

    public android.content.SharedPreferences prefs() {
        // Every Host helper reads and writes through this one file, opened with
        // MODE_MULTI_PROCESS.
        return app.getSharedPreferences(MainService.PKG_BASE + "_preferences", Context.MODE_MULTI_PROCESS);
    }

    /** the terms of use, accepted as the dialog stores them */
    public void acceptTerms() {
        prefs().edit().putBoolean("terms_accepted", true).commit();
    }
}
