/*
 * Runs as a background service that checks a location fix once per beat, estimates speed from it
 * and decides when the vehicle starts moving and when it stops. The first start of a session
 * reports to the session-start URL and saves the server list and clock offset. Each stop sends the
 * position and approach bearing to the stop URL, and identifyMyLight matches the returned lights
 * to the approach. A matched light leads to a TIMEOUT broadcast carrying the junction data,
 * delayed by its protect time and sent only if the vehicle is still stopped. The beat loop
 * reschedules itself on the main Handler and shares driving, session and history state with the
 * Messenger handler and the Loader callbacks.
 */
package sk.solnodor.semaforyba;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service implements Runnable {
	/**
	 * Angle limits are in degrees and distance limits in metres, and identifyMyLight uses them.
	 * MATCH_ANGLE_1 compares the stop heading with a light's from_angle. The others compare the
	 * bearing from the stop point to the light, and its distance.
	 */
	public static final int MATCH_ANGLE_1 = 60;
	public static final int MATCH_ANGLE_2 = 30;
	public static final int MATCH_DISTANCE_3 = 10;
	public static final int MATCH_ANGLE_4 = 75;
	public static final int MATCH_DISTANCE_5 = 25;
	/**
	 * Beat delays are multiplied by 1000 before postDelayed. A valid fix therefore schedules the
	 * next beat after 1 s, and a run of failures backs off to 20 s.
	 */
	public static int TIME_VALID_LOCATION = 1;		// beat
	public static int TIME_INVALID_LOCATION = 20;	// beat
	/**
	 * Seconds between re-checks of the terms preference while it is not yet accepted.
	 */
	public static int TIME_TOSCONFIRM = 30;
	public static int INVALID_RETRY_LIMIT = 5;		// beat
	public static int START_BEAT_LIMIT = 5;		// beats
	/**
	 * A fix younger than this many seconds passes the freshness test even with no earlier accepted
	 * time.
	 */
	public static int TIME_STALE_LOCATION = 15;	// sec
	public static double CONV_KMH_MS = 3.6;
	/**
	 * Speeds are in m/s: 20 km/h ≈ 5.56 to begin a session, 6 km/h ≈ 1.67 to resume and 4 km/h ≈
	 * 1.11 to stop. The gap between resume and stop keeps jitter from toggling driving on every
	 * beat.
	 */
	public static double SPEED_BEGIN = 20/CONV_KMH_MS;
	public static double SPEED_MAX = 6/CONV_KMH_MS;
	public static double SPEED_MIN = 4/CONV_KMH_MS;
	

	public static int HTTP_TIMEOUT = 5;
	
	public static String PKG_BASE = "sk.solnodor.semaforyba";
	/**
	 * These actions go on explicit broadcasts to TimeoutReceiver built by makeIntent.
	 */
	public static String ACTION_TIMEOUT = PKG_BASE + ".action.TIMEOUT";
	public static String ACTION_DRIVE_START = PKG_BASE + ".action.DRIVE_START";
	public static String ACTION_BOOT_START = PKG_BASE + ".action.BOOT_START";
	public static String ACTION_REDELIVER_TIMEOUT = PKG_BASE + ".action.REDELIVER_TIMEOUT";
	public static String EXTRA_TIMEOUT = PKG_BASE + ".extra.TIMEOUT";
	public static String EXTRA_JUNCTION_NAME = PKG_BASE + ".extra.JUNCTION_NAME";
	public static String EXTRA_JUNCTION_DATA = PKG_BASE + ".extra.JUNCTION_DATA";
	public static String ACTION_FROM_NOTIFICATION = PKG_BASE + ".action.FROM_NOTIFICATION";
	/**
	 * Notification mode stored in pref_notifyServiceFG_type. With "SHOW" the notification is
	 * always shown; with "ACTIVE" it is shown only while a session is active.
	 */
	public static String DEFAULT_NOTIFY_SERVICE_FG = "ACTIVE";
	
	private Handler handler;
	private boolean connectivity;
	private ConnectivityManager connectivityMgr;
	private BroadcastReceiver netChangeRcv;
	private boolean driving = false;
	/**
	 * Latest fix from the passive listener, and the first candidate each beat.
	 */
	private Location passiveLocation;
	private LocationManager locationMgr;
	private OverlayWindow overlay;
	private LocationListener passiveLocationListener;
	private SharedPreferences prefs;
	private String lat_stop, lon_stop;
	/**
	 * Set by message 2 from the client and zeroed by every stop result.
	 */
	private long expire_ts;
	/**
	 * Built by a stop result, carried out later by launchStopIntent, and nulled when driving
	 * resumes.
	 */
	private Intent stopIntent;
	private JSONObject current_data;
	private String last_junction_id;
	private Messenger mMessenger;
	private Messenger clientMessenger;
	private Intent appIntent;
	private PendingIntent pIntent;
	private NotificationCompat.Builder notifyBuilder;
	/**
	 * A session spans from the first sustained movement until a run of failed beats ends it.
	 * did_just_start marks a start seen since the last doStop.
	 */
	private boolean session_active = false;
	private boolean did_just_start = false;
	/**
	 * Arguments of the last doStop call, reused by REDELIVER_TIMEOUT when its intent lacks extras.
	 */
	private float call_bearing;
	private Double call_lat;
	private Double call_lon;
	
	/**
	 * Fix time and local receive time come from the passive listener. starting_time_diff is local
	 * minus server time in ms, taken from the session-start reply.
	 */
	private Long location_time = 0L, local_location_time = 0L, starting_time_diff = 0L;
	/**
	 * Light chosen by the client (message 3), sent with the next start report and reset to 0 once
	 * that report succeeds.
	 */
	private int sel_light_id = 0;
	private boolean timer_shown = false;
	
	/**
	 * Each entry holds speed in km/h, latitude and longitude.
	 */
	private ArrayList<ArrayList<Double>> demolocs = new ArrayList<ArrayList<Double>>();
	private int demostep = 0;
	private Double prev_lat;
	private Double prev_lon;
	/**
	 * Consecutive beats without a usable fix; it sets the backoff delay.
	 */
	int invalid_tries = 0;
	/**
	 * Counts beats above SPEED_BEGIN before a session. It is not reset by slow beats, so the sixth
	 * fast beat, consecutive or not, starts the session; it resets when a session ends.
	 */
	int start_beats = 0;
	/**
	 * Ring of the last 20 snapshots, oldest first. Each snapshot is the beat's pair {passive,
	 * GPS}, so index [19][i] is the same source's previous fix. Entries start as empty arrays,
	 * which is why every read checks length > 0.
	 */
	private Location [][]prevLocations
		= new Location[][] {new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{},
							new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{},
							new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{},
							new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{}, new Location[]{}};
	/**
	 * Fix time last accepted per source, index 0 passive and 1 GPS.
	 */
	long locTimes[] = new long[]{0, 0};
	/**
	 * Age of the last fix examined. It lets a fix older than TIME_STALE_LOCATION pass when its age
	 * stays steady, as with an offset device clock, rather than growing.
	 */
	float last_time_diff = 0;
	/**
	 * Last trusted distance-based speed and how many beats in a row it has stood in for a
	 * near-zero reading.
	 */
	float last_tspeed = 0;
	int invalid_speeds = 0;
	/**
	 * Delay in ms before launchStopIntent runs, set by identifyMyLight from the primary light's
	 * protect time.
	 */
	private int stopIntentDelay = 0;
	private LightModel mylight = null;
	/**
	 * Posted with a delay after a stop result. It sends only if the vehicle has not started moving
	 * again meanwhile.
	 */
	private Runnable launchStopIntent = new Runnable() {
		@Override
		public void run() {
			if(!driving) {
				if(stopIntent != null)
					sendBroadcast(stopIntent);
				else
					ALog.l("stopIntent null");
			}
		}
	};
	
	@Override
	public void onCreate() {
		ALog.l("Service onCreate");
		// Uncaught exceptions are handed to MyExceptionHandler with the app's external files
		// directory, when that directory is available.
		File efd = getExternalFilesDir(null);
		if(efd != null)
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(efd.getAbsolutePath()));
		
		// The multi-process mode lets preference changes written by another process be read on
		// each access.
		prefs = getSharedPreferences(PKG_BASE + "_preferences", Context.MODE_MULTI_PROCESS);
		handler = new Handler();
		appIntent = new Intent(this, MainActivity.class);
		appIntent.setAction(ACTION_FROM_NOTIFICATION);
		// The notification's tap intent opens MainActivity with ACTION_FROM_NOTIFICATION.
		pIntent = PendingIntent.getActivity(this, 0, appIntent, 0);
		// Clients that bind get this Messenger. InHandler receives their messages, and their
		// replyTo becomes clientMessenger.
		mMessenger = new Messenger(new InHandler());
		clientMessenger = null;
		notifyBuilder = new NotificationCompat.Builder(this);
		
		connectivityMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivity = getConnectivityState();
		
		locationMgr = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
		
		passiveLocation = null;
		lat_stop = null;
		lon_stop = null;
		last_junction_id = "0";
		
		passiveLocationListener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onLocationChanged(Location location) {
				passiveLocation = location;
				location_time = location.getTime();
				local_location_time = System.currentTimeMillis();
			}
		};
		// The passive provider delivers fixes that other apps requested, at most once per second
		// and with no distance threshold, without the service powering GPS itself.
		locationMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, passiveLocationListener);
		
		// connectivity becomes true whenever the network reports connected. It becomes false only
		// when the broadcast carries EXTRA_NO_CONNECTIVITY; broadcasts without extras are ignored.
		netChangeRcv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					if (getConnectivityState()) {
						connectivity = true;
					} else {
						if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
							connectivity = false;
						}
					}
				}
			}
		};
		registerReceiver(netChangeRcv, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// Seeding with the last passive fix gives the first beat a candidate before any update
		// arrives.
		this.passiveLocation = this.locationMgr.getLastKnownLocation("passive");
		handler.postDelayed(this, 1000);
		
		// demo route; the list is cleared below, so the demo runner stays idle
		ArrayList<Double> nloc = new ArrayList<>();
		// Each row is speed km/h, latitude, longitude.
		nloc.clear();nloc.add(50.0);nloc.add(48.14919);nloc.add(17.14793);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15019);nloc.add(17.14763);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15119);nloc.add(17.14733);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15169);nloc.add(17.14723);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15219);nloc.add(17.14703);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15319);nloc.add(17.14683);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(5.0);nloc.add(48.15387);nloc.add(17.14673);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(1.0);nloc.add(48.15387);nloc.add(17.14673);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(1.0);nloc.add(48.15387);nloc.add(17.14673);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15387);nloc.add(17.14673);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15387);nloc.add(17.14673);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(0.0);nloc.add(48.15419);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15519);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15619);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15719);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		nloc.clear();nloc.add(50.0);nloc.add(48.15819);nloc.add(17.14610);
		demolocs.add((ArrayList<Double>)nloc.clone());
		demolocs.clear();
		// Each second the runner replaces passiveLocation with the next entry, its speed converted
		// to m/s and its time set to now. It stops rescheduling once demostep reaches the list
		// size, so with an empty list it only logs once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ALog.l("service", "demo step " + demostep + " cnt " + demolocs.size());
				if(demolocs.size() > demostep) {
					ArrayList<Double> tl = demolocs.get(demostep);
					Location l = new Location(passiveLocation);
					l.setTime(new Date().getTime());
					ALog.l("service", "set demo speed " + String.valueOf(tl.get(0)) + " = " + (tl.get(0)/CONV_KMH_MS));
					l.setSpeed((float) (tl.get(0)/CONV_KMH_MS));
					l.setLatitude(tl.get(1));
					l.setLongitude(tl.get(2));
					passiveLocation = l;
					demostep++;
					handler.postDelayed(this, 1000);
				}
			}
		}, 900);
		
		
	}
	@Override
	public void onDestroy() {
		ALog.l("Service onDestroy");
		// Removes pending beats so run no longer fires after destruction.
		handler.removeCallbacks(this);
		unregisterReceiver(netChangeRcv);
		String pref_notify = prefs.getString("pref_notifyServiceFG_type", DEFAULT_NOTIFY_SERVICE_FG);
		// The notification is removed unless the mode is "SHOW".
		if(!"SHOW".equals(pref_notify))
			stopForeground(true);
		locationMgr.removeUpdates(passiveLocationListener);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The logging flag is refreshed on every start command, so a preference change takes
		// effect on the next start.
		App.log_enabled = prefs.getBoolean("pref_do_log", true);
		// A null intent arrives when the system restarts this START_STICKY service after killing
		// it.
		if(intent == null)
			ALog.l("Service onStartCommand(null)");
		else {
			if(ACTION_BOOT_START.equals(intent.getAction())) {
				// A boot-time start stops the service at once unless pref_keepService, default
				// true, is set.
				if(!prefs.getBoolean("pref_keepService", true)) {
					stopSelf();
					return Service.START_NOT_STICKY;
				}
			}
			// Repeats the last stop query. Extras lat, lon and bearing override the values saved
			// by the previous doStop.
			if(ACTION_REDELIVER_TIMEOUT.equals(intent.getAction())) {
				Double lat = call_lat, lon = call_lon;
				float bear = call_bearing;
				if(intent.hasExtra("lat")) lat = intent.getExtras().getDouble("lat");
				if(intent.hasExtra("lon"))	lon = intent.getExtras().getDouble("lon");
				if(intent.hasExtra("bearing"))	bear = intent.getExtras().getFloat("bearing");
				ALog.l("service", "redeliver timeout");
				doStop(lat, lon, bear);
			}
			// In "SHOW" mode the notification is raised on every start command, whether or not a
			// session is active.
			if("SHOW".equals(prefs.getString("pref_notifyServiceFG_type", DEFAULT_NOTIFY_SERVICE_FG))) {
				foreground(null);
				ALog.l("foreground", "onstartcommand");
			}
		}
		return Service.START_STICKY;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {
		clientMessenger = null;
		// Returning false means onRebind is not called for later binds.
		return false;
	}
	@Override
	public void run() {
		// Candidates in priority order: the passive fix, then the system's last known GPS fix. The
		// first one that passes the freshness test decides the beat.
		Location []loc = new Location[] {passiveLocation, locationMgr.getLastKnownLocation("gps")};
		String[] lname = new String[] {"Passive GPS fix", "Last known system GPS"};
		
		// wait until the terms are accepted
		if(!App.terms_accepted) {
			SharedPreferences prefs = getSharedPreferences(PKG_BASE + "_preferences", Context.MODE_MULTI_PROCESS);
			boolean tosconfirmed = prefs.getBoolean("terms_accepted", false);
			if(tosconfirmed)
				App.terms_accepted = true;
			else {
				// The beat is postponed 30 s and nothing else runs until the terms flag is set.
				handler.postDelayed(this, TIME_TOSCONFIRM * 1000);
				return;
			}
		}
		
		for(int i = 0; i < 2; i++) {
			
			if(loc[i] != null) {
				float tspeed = 0;
				String dspd = "";
				// Speed is estimated as the metres moved since the same source's previous
				// snapshot, taken as m/s. That holds when the snapshot is one 1 s beat old.
				if(prevLocations[prevLocations.length - 1].length > 0 && prevLocations[prevLocations.length - 1][i] != null) {
					Location pl = prevLocations[prevLocations.length - 1][i];
					double pdist = App.getDistance(loc[i].getLatitude(), loc[i].getLongitude(), pl.getLatitude(), pl.getLongitude());
					dspd = " " + pdist + "m/s";
					tspeed = (float) pdist;
					
					// A near-zero distance after fast driving is treated as a repeated fix, and
					// the last speed is kept for up to 5 beats in a row. For example, with
					// last_tspeed 15 and pdist 0, beats 1–5 report 15; the sixth accepts 0.
					if((tspeed <= 0.2f) && (last_tspeed > SPEED_BEGIN) && (invalid_speeds < 5)) {
						//same or no movement
						ALog.l("beat", "loc " + i + ". invalid low speed " + tspeed + " fixing to " + last_tspeed);
						tspeed = last_tspeed;
						dspd =  " " + tspeed + "m/s";
						invalid_speeds++;
					} else {
						last_tspeed = tspeed;
						invalid_speeds = 0;
					}
					// The device's own speed is used only when it does not exceed the measured
					// distance. With pdist 12, a reported 10 gives 10, while a reported 14 leaves
					// the estimate.
					if(loc[i].hasSpeed() && (loc[i].getSpeed() <= pdist)) {
						tspeed = loc[i].getSpeed();
					}
				} else {
					// With no history for this source, the speed comes from the fix itself, or 0
					// if it has none.
					if(loc[i].hasSpeed())
						tspeed = loc[i].getSpeed();
				}
				ALog.l("beat", "loc " + i + ". " + loc[i].getLatitude() + ", " + loc[i].getLongitude() + " ("+loc[i].getTime()+") " + loc[i].getSpeed() + "m/s" + dspd);
				// Age of the fix in ms against the wall clock.
				long timeDelta = System.currentTimeMillis() - loc[i].getTime();
		
				long prevtime;
				// The fix counts as new only if its time differs from the same source's previous
				// snapshot, or from the last accepted time when no snapshot exists.
				if(prevLocations[prevLocations.length - 1].length > 0 && prevLocations[prevLocations.length - 1][i] != null) {
					prevtime = prevLocations[prevLocations.length - 1][i].getTime();
				} else {
					prevtime = locTimes[i];
				}
				// Example of a steady age: two beats see fixes aged 40,000 and 40,200 ms. The
				// difference of 200 ≤ 1000 accepts the second fix even though it is over 15 s old.
				if(
						(loc[i].getTime() != prevtime || prevtime == 0) && 	// iba ak je cas fixu novsi ako prevloc
						(
						locTimes[i] != 0
						|| timeDelta <= TIME_STALE_LOCATION * 1000							// novsi ako x sec 
						|| Math.abs(last_time_diff - timeDelta) <= 1000
						)
					) {
					last_time_diff = timeDelta;
					
					// Times of both sources are recorded, so a later beat rejects an unchanged fix
					// from either one.
					for(int j = 0; j < 2; j++) {
						if(loc[j] != null)
							locTimes[j] = loc[j].getTime();
					}
					
					// A fix without speed, or one reporting more than 350 km/h (≈97.2 m/s), falls
					// through to the next candidate. Its time is already recorded.
					if(!loc[i].hasSpeed() || (loc[i].getSpeed() > 350 / CONV_KMH_MS)) {
						ALog.l(lname[i] + " has no speed");
						continue;
					}
					invalid_tries = 0;
					
					// Before a session, the first five fast beats are only counted.
					if(!session_active && (tspeed > SPEED_BEGIN) && (start_beats < START_BEAT_LIMIT)) {
						start_beats++;
						
					} else if(
							(
								(session_active && !driving && (tspeed > SPEED_MAX))	// resume within the active session
								|| (!session_active && !driving && (tspeed > SPEED_BEGIN))	// first start of a session
							) && (tspeed < 350 / CONV_KMH_MS)
					) {
						ALog.l("Started"
								+ ", expire_ts = " + expire_ts
								+ " now = " + System.currentTimeMillis()
								+ " > " + (expire_ts > System.currentTimeMillis()));
						if(App.log_enabled && session_active)
							toast("Started");
						driving = true;
						did_just_start = true;
						
						// Clearing the pending stop intent means a delayed launchStopIntent sends
						// nothing.
						stopIntent = null;
						
						Intent dIntent = makeIntent(ACTION_DRIVE_START);
						sendBroadcast(dIntent);
						// In "ACTIVE" mode this call does nothing until session_active is set
						// below.
						foreground(null);
						ALog.l("foreground", "started, session_active=" + session_active);
						
						// A resume reports the position and the client's selected light. The
						// success handler resets the selection to 0.
						if(session_active) {
							new Loader(App.URL_START + "?lat=" + loc[i].getLatitude() + "&lon=" + loc[i].getLongitude() + "&last_light_id=" + sel_light_id, new Loader.ResultHandler() {
								@Override
								public void handle(JSONObject result, Integer resultcode) {
									ALog.l("loader", "started");
									sel_light_id = 0;
								}
								@Override
								public void failed(Exception e) {
									ALog.l("loader", "start.php failed " + e.getLocalizedMessage());
								}
							}).run();
						}
		
						String pref_notify = prefs.getString("pref_notifyServiceFG_type", DEFAULT_NOTIFY_SERVICE_FG);
						// A first start opens a session: version, position, and URL-encoded device
						// and system version go to the session-start URL.
						if(!session_active) {
							toast("Begin");
							
							String url = App.URL_SESSIONSTART;
							try {
								if(loc[i] != null)
									url = App.URL_SESSIONSTART + "?v=" + App.getApp().getAppVer() + "&lat=" + loc[i].getLatitude()
										+ "&lon=" + loc[i].getLongitude()
										+ "&device=" + URLEncoder.encode(App.getDevice(), "utf-8")
										+ "&sys_ver=" + URLEncoder.encode(App.getSysVer(), "utf-8");
								else
									url = App.URL_SESSIONSTART + "?v=" + App.getApp().getAppVer()
										+ "&device=" + URLEncoder.encode(App.getDevice(), "utf-8")
										+ "&sys_ver=" + URLEncoder.encode(App.getSysVer(), "utf-8");
							
							} catch (UnsupportedEncodingException e2) {
								e2.printStackTrace();
							}
						
							new Loader(url, new Loader.ResultHandler() {
								@Override
								public void handle(JSONObject result, Integer resultcode) {
									// The IPs in semafory.servers are joined with commas into
									// pref_servers, for example [{ip:a},{ip:b}] gives "a,b". An
									// empty list leaves the preference as it was. current_tst
									// gives the local-minus-server offset in ms.
									try {
										JSONObject semafor = result.getJSONObject("semafory");
										if(semafor.has("servers")) {
											JSONArray ips = semafor.getJSONArray("servers");
											String setips = "";
											for(int j=0; j<ips.length(); j++) {
												JSONObject ip = ips.getJSONObject(j);
												if(setips.length() > 0) setips += ",";
												setips += ip.getString("ip");
											}
											if(setips.length() > 0) {
												SharedPreferences.Editor e = prefs.edit();
												e.putString("pref_servers", setips);
												e.commit();
											}
										}
										if(semafor.has("current_tst"))
											starting_time_diff = System.currentTimeMillis() - semafor.getLong("current_tst");
									} catch (JSONException e) {
										e.printStackTrace();
									}						
								}		
								@Override
								public void failed(Exception e) {
								}
							}).run();
							// With session_active now true, foreground in "ACTIVE" mode finally
							// shows the notification.
							session_active = true;
							if("ACTIVE".equals(pref_notify)) {
								foreground(null);
							}
							ALog.l("foreground", "started, after req");
						}
							
					} else if(driving && (tspeed < SPEED_MIN)) {
						ALog.l("Stopped");
						if(App.log_enabled)
							toast("Stopped");
						
						driving = false;
		
						// Locale.US keeps a dot as the decimal separator in the five-decimal
						// strings.
						lat_stop = String.format(Locale.US, "%.5f", loc[i].getLatitude());
						lon_stop = String.format(Locale.US, "%.5f", loc[i].getLongitude());
						
						// -2 marks an unknown approach bearing. Both doStop's handler and
						// identifyMyLight treat any negative bearing as unknown.
						float bearing_stop = -2;
						// backtrack through prevloc
						for(int pl = prevLocations.length - 1; pl >= 0; pl--) {
							if(prevLocations[pl].length > 0 && loc[i] != null && prevLocations[pl][i] != null && prevLocations[pl][i].hasSpeed()) {
								double ldist = App.getDistance(loc[i].getLatitude(), loc[i].getLongitude(), prevLocations[pl][i].getLatitude(), prevLocations[pl][i].getLongitude());
								ALog.l("prevloc #" + pl + " dist " + ldist);
								if((ldist > 20) || pl == 0) {
									prev_lat = prevLocations[pl][i].getLatitude();
									prev_lon = prevLocations[pl][i].getLongitude();
									bearing_stop = prevLocations[pl][i].bearingTo(loc[i]);
									if(bearing_stop < 0)
										bearing_stop += 360;
									ALog.l("prevloc #" + pl + " bear " + bearing_stop + " dist " + ldist);
									break;
								}
							}
						}
		
						getExactTime();
						doStop(loc[i].getLatitude(), loc[i].getLongitude(), bearing_stop);
					}
					// shift the location history
					for(int k = 0; k < prevLocations.length; k++)
						if(k < prevLocations.length - 1)
							prevLocations[k] = prevLocations[k + 1];
						else
							prevLocations[k] = loc;
					
					// After a valid fix the next beat follows in 1 s, and the remaining candidate
					// is not examined.
					handler.postDelayed(this, TIME_VALID_LOCATION * 1000);
					return;
				} else {
					// The age is kept for the steady-age test on the next beat.
					ALog.l(lname[i] + " too old: " + Long.toString(timeDelta) + " ms");
					last_time_diff = timeDelta;
				}
			}
		}
		// Delays grow with failures: 1, 2, 3, 4, 5 s. From the sixth failure on, every beat waits
		// 20 s, because the counter only resets on a valid fix.
		ALog.l("no valid location");
		invalid_tries++;
		if(invalid_tries > INVALID_RETRY_LIMIT) {
			String pref_notify = prefs.getString("pref_notifyServiceFG_type", DEFAULT_NOTIFY_SERVICE_FG);
			// A session ends here only in "ACTIVE" mode. The notification is removed, the start
			// counter resets, and the session-end URL gets the last passive position when one
			// exists.
			if("ACTIVE".equals(pref_notify) && session_active) {
				session_active = false;	
				start_beats = 0;
				stopForeground(true);
				ALog.l("foreground", "stopped");
				driving = false;
				String add = "";
				if(passiveLocation != null)
					add = "?lat=" + passiveLocation.getLatitude() + "&lon=" + passiveLocation.getLongitude();
				
				new Loader(App.URL_SESSIONEND + add, new Loader.ResultHandler() {
					@Override
					public void handle(JSONObject result, Integer resultcode) {}
					@Override
					public void failed(Exception e) {}
				}).run();
			}
			handler.postDelayed(this, TIME_INVALID_LOCATION * 1000);
		} else {
			ALog.l("invalid beats " + invalid_tries );
			handler.postDelayed(this, invalid_tries * 1000);
		}
	}
	
	private boolean getConnectivityState() {
		NetworkInfo ni = connectivityMgr.getActiveNetworkInfo();
		// True only for a network that is both connected-or-connecting and connected.
		return (ni != null && ni.isConnectedOrConnecting() && ni.isConnected());
	}
	
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds an explicit broadcast intent for TimeoutReceiver with the given action and the
	 * NEW_TASK flag.
	 */
	private Intent makeIntent(String action) {
		Intent i = new Intent(this, TimeoutReceiver.class);
		i.setAction(action);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	/**
	 * Does nothing unless a session is active or the mode is "SHOW". Using notification id 1 means
	 * repeated calls replace one notification. A null title shows the default service message.
	 */
	private void foreground(String title) {
		if(!session_active && !"SHOW".equals(prefs.getString("pref_notifyServiceFG_type", DEFAULT_NOTIFY_SERVICE_FG)))
			return;
		if(title == null) title = getString(R.string.service_fg_message);
		ALog.l("foreground","title " + title);
		Notification notify = notifyBuilder
		        .setContentTitle(title)
		        .setSmallIcon(R.drawable.semafor)
		        .setContentIntent(pIntent)
		        .build();
		startForeground(1, notify);
	}
	
	/**
	 * Sends a message to the last client that wrote to InHandler. Nothing happens when no client
	 * is known, and a RemoteException is dropped.
	 */
	private void call_client(int fn, int arg1, int arg2, Bundle data) {
		if(clientMessenger != null) {
			Message reply = Message.obtain(null, fn);
			reply.arg1 = arg1;
			reply.arg2 = arg2;
			reply.setData(data);
			try {
				clientMessenger.send(reply);
			} catch (RemoteException e) {}
		}
	}
	// wrapper
	private void call_client(int fn, Bundle data) {
		call_client(fn, 0, 0, data);
	}
	
	@SuppressLint("HandlerLeak")
	public class InHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			ALog.l("service", "handleMessage " + msg.what);
			clientMessenger = msg.replyTo;
			
			switch (msg.what) {
			case 2:	// timeout set
				expire_ts = msg.arg1 + System.currentTimeMillis();
				ALog.l("service", "fn_timeoutset " + msg.arg1);
				return;
			case 3:	// light selected
				sel_light_id = msg.arg1;
				return;
			case 4:	// timer stopped
				if(msg.arg1 > 0) {
					foreground(null);
					ALog.l("foreground", "fn_stoptimer");
				}
				return;
			case 5:	// timer shown / hidden
				if(msg.arg1 > 0)
					timer_shown = true;
				else
					timer_shown = false;
				break;
			}
			ALog.l("service.handleMessage " + Integer.toString(msg.what));
			super.handleMessage(msg);
		}
	}
	
	private void getExactTime() {
	}
	
	/**
	 * Draws fixed text at y = 100 in 50 px, semi-transparent grey.
	 */
	public class MyLoadView extends View {
		private Paint mPaint = new Paint();

		public MyLoadView(Context context) {
			super(context);

			mPaint.setTextSize(50);
			mPaint.setARGB(200, 200, 200, 200);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			canvas.drawText("test test test", 0, 100, mPaint);
			
		}
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}
		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
		@Override
		protected void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Saves its arguments as call_* so a REDELIVER_TIMEOUT can repeat the query. It sends the
	 * position at five decimals with the bearing and the backtracked previous point.
	 */
	private void doStop(Double lat, Double lon, float bearing) {
		ALog.l("service", "doStop");
		final String str_lat = String.format(Locale.US, "%.5f", lat);
		final String str_lon = String.format(Locale.US, "%.5f", lon);
		call_lat = lat;
		call_lon = lon;
		call_bearing = bearing;
		
		new Loader(App.URL_STOP
				+ "?lat=" + str_lat
				+ "&lon=" + str_lon
				+ "&bearing=" + bearing
				+ "&prev_lat=" + prev_lat
				+ "&prev_lon=" + prev_lon,

			new Loader.ResultHandler() {
			@Override
			public void handle(JSONObject result, Integer resultcode) {
				// A null reply is logged and ignored, and the previous state is kept.
				if(result == null) {
					ALog.l("service", "doStop result is null");
					return;
				}
				ALog.l("service", "doStop result " + result.has("semafory"));
				last_junction_id = "0";
				expire_ts = 0;
				// If driving has resumed and the stop had a known bearing, the reply is discarded.
				// With an unknown bearing it is processed even while driving.
				if(driving && call_bearing >= 0) {
					ALog.l("service", "doStop driving return");
					return;
				}
				current_data = null;
				try {
					current_data = result.getJSONObject("semafory");
					JSONArray lights = current_data.getJSONArray("lights");
					// No lights in the reply switches the notification to the incompatible
					// message.
					if(lights.length() == 0) {
						foreground(getString(R.string.service_fg_message_incompatible));
						ALog.l("foreground", "doStop lights length = 0");
						return;
					}
					foreground(getString(R.string.service_fg_message_compatible));
					ALog.l("foreground", "doStop ok");
					// Nothing is scheduled when the first light's green time is not after the
					// server time.
					if(lights.getJSONObject(0).getLong("green") - current_data.getLong("current_tst") <= 0) {
						return;
					}
					long ts = current_data.getLong("current_tst");
					ALog.l("service", "location time " + String.valueOf(location_time));
					ALog.l("service", "local_location time " + String.valueOf(local_location_time));
					ALog.l("service", "server_time " + ts);
					ALog.l("service", "local_time_diff " + (System.currentTimeMillis() - local_location_time));
					// Stamps the data with the server time, the local receipt time and a zero
					// local offset, along with the stop arguments that identifyMyLight reads back.
					current_data.put("location_time", ts);
					current_data.put("local_location_time", System.currentTimeMillis());
					current_data.put("local_time_diff", 0);
					current_data.put("call_lat", call_lat);
					current_data.put("call_lon", call_lon);
					current_data.put("call_bearing", call_bearing);
					
					// A fresh intent for each reply. identifyMyLight attaches the light arrays to
					// it and may raise stopIntentDelay.
					stopIntent = makeIntent(ACTION_TIMEOUT);
					
					stopIntentDelay = 0;
					
					if(!identifyMyLight(current_data, stopIntent)) {
						foreground(getString(R.string.service_fg_message_incompatible));
						ALog.l("foreground", "!identify");
						ALog.l("!identify");
						return;
					}
					
					// No broadcast while did_just_start is still set from a start seen in run.
					if(did_just_start) {
						ALog.l("did just start");
						return;
					}
					
					stopIntent.putExtra(EXTRA_JUNCTION_DATA, current_data.toString());
					// launchStopIntent checks driving again when the delay ends.
					handler.postDelayed(launchStopIntent, stopIntentDelay);
					ALog.l("launchstop delay " + stopIntentDelay);
			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	
			@Override
			public void failed(Exception e) {
			}
		}).run();
		// Cleared after each stop query, so only a start seen since the last doStop suppresses the
		// broadcast.
		did_just_start = false;
	}
	/**
	 * Builds a LightModel for each JSON light and merges entries that share a light_id. It picks a
	 * primary light for the approach and keeps every light with the primary's from_direction and
	 * crossroad_id, in display order. Both sets go on the intent. It returns false for an empty
	 * list, no match, no kept lights or a primary with turn_type 0. A JSONException is caught and
	 * still returns true.
	 */
	public boolean identifyMyLight(JSONObject data, Intent appIntent) {
		LinkedHashSet<LightModel> current_lights = new LinkedHashSet<LightModel>();
		HashSet<LightModel> all_lights = new HashSet<LightModel>();
		try {
			JSONArray lights = data.getJSONArray("lights");
			if(lights.length() == 0) {
				return false;
			}
			LightModel first = null;
			current_lights.clear();
			long server_time = data.getLong("current_tst");
			double call_lat = data.getDouble("call_lat");
			double call_lon = data.getDouble("call_lon");
			double call_bearing = data.getDouble("call_bearing");
			int len = lights.length();
			
			Location cur_loc = new Location(LocationManager.PASSIVE_PROVIDER);
			cur_loc.setLatitude(call_lat);
			cur_loc.setLongitude(call_lon);
			Location light_loc = new Location(LocationManager.PASSIVE_PROVIDER);
			
			SharedPreferences prefs = App.getApp().getSharedPreferences(PKG_BASE + "_preferences", Context.MODE_MULTI_PROCESS);
			// pref_accurate_gps (default true) decides whether the geometrically matched light
			// stays primary or whether the primary is picked by turn type.
			boolean should_match_lane = prefs.getBoolean("pref_accurate_gps", true);
			
			// Starting bests: 180° heading difference and 120 m. A candidate must beat these to be
			// chosen.
			double min_diff = 180, min_dist = 120;
			double c1_diff, c2_diff, c3_dist;
			float c2_bear;
			
			// A nonzero preferred id, read from either key spelling, selects that light and turns
			// off geometric matching.
			int use_pref_id = data.optInt("preferred_light_id", data.optInt("preffered_light_id", 0));
			ALog.l("lights", "call bearing " + call_bearing);
			
			HashSet<Integer> usedids = new HashSet<Integer>();

			LightModel l;
			for(int i=0; i<len; i++) {
				JSONObject light = lights.getJSONObject(i);
				l = new LightModel(light);

				// With an unknown bearing and no preferred id, the first light in the list becomes
				// the choice.
				if(first == null && call_bearing < 0 && use_pref_id == 0)
					first = l;
					
				// countdown is the ms until green by the server clock. protect is zeroed for an
				// unknown bearing, so no delay follows.
				l.countdown = l.green - server_time;
				if(call_bearing < 0)
					l.protect = 0;
				// Smallest angle between heading and from_angle. For 350° and 10°: 10 + 360 − 350
				// = 20. For 90° and 100°: 90 + 360 − 100 = 350, folded to 10.
				c1_diff = Math.min(call_bearing, l.from_angle) + 360 - Math.max(call_bearing, l.from_angle);
				if(c1_diff > 180)
					c1_diff = 360 - c1_diff;
				
				if(use_pref_id == l.light_id && !(first != null && first.light_id == use_pref_id))
					first = l;
					
				ALog.l("lights", "id " + l.light_id + " from_angle " + l.from_angle);
				// Only lights whose from_angle is within 60° of the heading are tested further.
				if(c1_diff < MATCH_ANGLE_1 && use_pref_id == 0) {
					light_loc.setLatitude(l.lat);
					light_loc.setLongitude(l.lon);
					// Bearing from the stop point to the light, normalised to 0..360 before
					// comparing it with from_angle.
					c2_bear = cur_loc.bearingTo(light_loc);
					if(c2_bear < 0)
						c2_bear += 360;
					
					c2_diff = Math.min(c2_bear, l.from_angle) + 360 - Math.max(c2_bear, l.from_angle);
					if(c2_diff > 180)
						c2_diff = 360 - c2_diff;
					
					c3_dist = App.getDistance(call_lat, call_lon, l.lat, l.lon);
					ALog.l("lights", "c2_bear " + c2_bear + " c3_diff " + c3_dist);
					// Accepted when the light lies within 30° of its approach direction, or within
					// 10 m, or within both 75° and 25 m.
					if(c2_diff < MATCH_ANGLE_2
						|| c3_dist < MATCH_DISTANCE_3
						|| (c2_diff < MATCH_ANGLE_4 && c3_dist < MATCH_DISTANCE_5) // angle and distance double condition
					) {
						// Replaces the best when the heading fits better and the light is under
						// 1.5× the best distance, or when it is more than 1.5× closer. With best
						// 20 m/30°: 28 m/10° wins, 35 m/5° loses, and 12 m/50° wins because 20 >
						// 18.
						if((c1_diff < min_diff && (1.5) * min_dist > c3_dist)
								|| min_dist > (1.5) * c3_dist
								) {
							min_diff = c1_diff;
							min_dist = c3_dist;
							first = l;
						}
					}
				}
				
				// For a repeated light_id the first model is kept, with the earliest green and the
				// smallest protect of all its entries.
				if(usedids.contains(l.light_id)) {
					for(LightModel ul : all_lights) {
						if(ul.light_id == l.light_id) {
							ul.green = Math.min(ul.green, l.green);
							ul.protect = Math.min(ul.protect, l.protect);
						}
					}
				} else {
					all_lights.add(l);
					usedids.add(l.light_id);
				}
			}
			if(first == null) {
				ALog.l("lights", "no light matched");
				return false;
			}
			// The chosen light fixes which approach and junction are kept.
			int from = first.from_direction;
			int from_crd = first.crossroad_id;
			
			first.is_primary = true;
			
			// turn types in display order
			int[] orderedls = new int[] {6, 4, 2, 1, 9, 0, 8, 3, 5, 7};
			// Without lane matching the geometric pick only chooses the approach; the primary is
			// chosen below.
			if(!should_match_lane) {
				first.is_primary = false;
				first = null;
			}
			ALog.l("lights", "from " + from);
			// current_lights keeps insertion order, so lights come out grouped by the orderedls
			// turn order.
			for(int i=0; i<orderedls.length;i++) {
				for(LightModel vl : all_lights) {
					if(vl.turn_type != orderedls[i])
						continue;
					if(vl.from_direction != from
							|| vl.crossroad_id != from_crd)
						continue;
					current_lights.add(vl);
				}
			}
			
			// pick the primary light by preferred turn type
			if(!should_match_lane) {
				// The primary becomes the first kept light whose turn type comes earliest in this
				// list.
				int[] prefered_turns = new int[] {9, 1, 2, 3, 4, 5, 8, 6, 7, 0};
				for(int i=0; i<prefered_turns.length; i++) {
					for(LightModel vl : current_lights) {
						if(vl.turn_type == prefered_turns[i])
							first = vl;
						if(first != null) break;
					}
					if(first != null) break;
				}
				// null when no light of the approach is kept; the check below then gives false
				if(first != null)
					first.is_primary = true;
			}
			if(all_lights.size() == 0 || current_lights.size() == 0) {
				return false;
			}

			// A primary with turn_type 0 makes the whole match fail.
			if(first != null && first.turn_type == 0) {
				return false;
			}
			
			if(first != null)
				mylight = first;
			// Remembers the junction of the chosen approach.
			last_junction_id = "" + from_crd;
			ALog.l("lights", "res " + current_lights.size());

			appIntent.putExtra("all_lights",
					all_lights.toArray(new LightModel[all_lights.size()]));

			appIntent.putExtra("current_lights",
				current_lights.toArray(new LightModel[current_lights.size()]));
			
			// With a known bearing, the broadcast waits until the primary's protect time. For
			// example, protect = server_time + 4000 gives a 4000 ms delay.
			if(first.protect > server_time && call_bearing >=0) {
				stopIntentDelay = (int) (first.protect - server_time);
				ALog.l("lights", "stopIntentDelay " + stopIntentDelay);
			}
		} catch (JSONException  e) {
			e.printStackTrace();
		}
		return true;
	}
}
