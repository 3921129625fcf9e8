/*
 * Sets up the process when the application starts: it installs crash reporting and
 * uncaught-exception handlers, loads settings from the shared preference file, seeds the server
 * list and a per-install user id when they are absent, and decides whether ALog writes anything.
 * It also holds static server path names, a static context that getApp casts back to the App, and
 * helpers for distances between coordinates.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        formKey = "",
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.BRAND,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT },
        mode = ReportingInteractionMode.SILENT,
        resToastText = R.string.app_name,
        mailTo = "bugreport@crashes.example",
        logcatArguments = { "-t", "1000", "-v", "time" }
)
public class App extends Application {
    // Set in onCreate; getApp and the other static users depend on onCreate having run first.
    public static Context context;
    public static Activity current_act;

    public static String URL_PROTOCOL = "http://";

    public static String URL_BASE = "203.0.113.5";

    public static String URL_STOP = "stop.php";
    public static String URL_START = "start.php";
    public static String URL_ABOUT = "about.php";

    public static String URL_SESSIONSTART = "begin.php";
    public static String URL_SESSIONEND = "sessionend.php";

    public static String URL_MAPDATA = "crossroads.php";

    public Handler main_handler;


    public long last_timeout;
    public int ntf_timeout = 5;

    public ServiceComm service;
    public String uuid;

    public static boolean log_enabled = true;

    private String app_ver;

    public static boolean terms_accepted = false;

    Thread.UncaughtExceptionHandler prevCrashHandler;

    public static TimerActivity timer_act = null;

    @Override
    public void onCreate() {
        context = this;
        ACRA.init(this);

        File efd = getExternalFilesDir(null);
        if (efd!=null) {
            Thread.UncaughtExceptionHandler myHandler = new MyExceptionHandler(efd.getAbsolutePath());
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }

        // Opened in multi-process mode so that values written by another process get reloaded.
        SharedPreferences prefs = getSharedPreferences(MainService.PKG_BASE + "_preferences", Context.MODE_MULTI_PROCESS);

        // The timeout is stored as a string preference and parsed here, with "5" as the default.
        ntf_timeout = Integer.valueOf(prefs.getString("pref_ntftimeout", "5"));

        String ips = prefs.getString("pref_servers", URL_BASE);
        // An empty stored server list is replaced by URL_BASE and written back, so later readers
        // see a value.
        if (ips.length() == 0) {
            ips = URL_BASE;

            SharedPreferences.Editor e = prefs.edit();
            e.putString("pref_servers", ips);
            e.commit();
        }

        uuid = prefs.getString("pref_user_uuid", "");

        // A random UUID is generated once and persisted, so the id stays the same across launches.
        if (uuid.length()==0) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor e = prefs.edit();
            e.putString("pref_user_uuid", uuid);
            e.commit();

        }



        // Must be read before the first ALog call below, because ALog checks this flag on every
        // line.
        log_enabled = prefs.getBoolean("pref_do_log", true);

        ALog.l("app", "checking pref_do_log " + log_enabled);
        ALog.clearOldLogs();

        // Captured after the handler above is installed, so when external files exist a crash is
        // first logged through ALog and then passed to MyExceptionHandler.
        prevCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

        // log the crash, then pass it on to the previously installed handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ALog.l("crash", ex);
                prevCrashHandler.uncaughtException(thread, ex);
            }
        });
        // Created on the thread running onCreate, so work posted to it runs on the main looper.
        main_handler = new Handler();

    }


    public static App getApp() {
        return (App) context.getApplicationContext();
    }

    public String getAppVer() {
        // Looked up once and cached; it stays null if the package lookup fails, so the next call
        // retries.
        if (app_ver == null) {
            try {
                app_ver = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
            } catch (Exception e) {

            }
        }
        return app_ver;
    }

    public static double deg2rad(double deg) {
        return deg * Math.PI/180.0;
    }
    public static double rad2deg(double rad) {
        return rad / Math.PI*180.0;
    }


    // distance in meters (spherical law of cosines)
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Math.min clamps rounding error above 1, which for identical points would make acos
        // return NaN.
        dist = Math.acos(Math.min(1.0, dist));
        dist = rad2deg(dist);
        // Degrees of arc become nautical miles (60 per degree), then statute miles, km and meters:
        // points one degree of latitude apart give 60 × 1.1515 × 1.609344 × 1000 ≈ 111,189 m.
        dist = dist * 60 * 1.1515;
        dist = dist * 1.609344;
        dist = dist * 1000;

        return Math.abs(dist);


    }
    public static String getDevice() {
        return Build.MODEL + "(" + Build.DEVICE + ")" ;
    }
    public static String getSysVer() {
        return Build.VERSION.RELEASE;
    }

}
