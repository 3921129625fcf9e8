/*
 * Shows a live countdown for a junction's traffic lights, driven by intents from MainService.
 * onNewIntent parses the junction JSON and the parcelled light models, lays the lights out around
 * one primary light, and starts a Timer. Each second the Timer posts timerTick to the UI thread,
 * which recomputes every light's remaining time from the same clock fields. onResume, the options
 * menu and switchMainLight rebuild the layout from current_lights; stopTimer clears it. Remaining
 * time is also passed to the service and stored in App.getApp().last_timeout so a later resume can
 * tell whether a countdown is still running.
 */
package sk.solnodor.semaforyba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TimerActivity extends Activity {

	/** Service handling.. */
	public ServiceComm service;
	private TextView tv_countdown;
	private TextView tv_junction;

	private LinearLayout lights_container_h;
	private LinearLayout lights_container_v;
	private LinearLayout lights_container;
	private LinearLayout left_lights;
	private LinearLayout right_lights;
	private LinearLayout left_lights_h;
	private LinearLayout left_lights_v;
	private LinearLayout right_lights_h;
	private LinearLayout right_lights_v;

	private View placeholder_light;

	/**
	 * Lights on screen, kept in insertion order: those before the primary light go to left_lights,
	 * those after it to right_lights.
	 */
	private LinkedHashSet<LightHolder> current_lights = new LinkedHashSet<LightHolder>();

	private Timer timer;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Remaining time of the primary light: milliseconds while onNewIntent and the menu handler
	 * compute it, whole seconds once timerTick has run.
	 */
	private int timeout;
	/**
	 * Second at which timerTick plays the warning sound; replaced by App.getApp().ntf_timeout
	 * whenever a new Timer is created.
	 */
	private int warning_timeout = 5;
	private String jsondata = "";

	/**
	 * Every light of the junction taken from the intent; the menu builds its entries from this set
	 * and picks lights from it.
	 */
	HashSet<LightHolder> all_lights = new HashSet<LightHolder>();
	private LocationManager locationMgr;
	private LocationListener locationListener;
	private Location location;
	private boolean do_real_lights = false;
	private Intent resume_intent = null;
	/**
	 * These three values come from the junction JSON and are used in every remaining-time
	 * calculation: remaining = light time - location_time + local_time_diff - (now -
	 * local_location_time).
	 */
	private Long local_location_time;
	private Long location_time;
	private Long local_time_diff;

	/**
	 * Passed to switchVisibility: false shows the placeholder light, true shows the countdown,
	 * junction name and lights.
	 */
	public static final boolean VIEW_WELCOME = false;
	public static final boolean VIEW_COUNTDOWN = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer);
		ALog.l("Timer onCreate");

		// The service connection is only created if none exists yet.
		if (service == null) {
			service = new ServiceComm(this, MainService.class, new MainActivity.OutHandler(this));
		}

		timer = null;
		handler = new Handler();
		// timerTick has to run on the UI thread because it updates views, so the Timer thread
		// posts this runnable through the handler instead of calling it directly.
		runnable = new Runnable() {
			public void run() {
				timerTick();
			}
		};

		tv_countdown = (TextView) findViewById(R.id.tv_countdown);
		tv_junction = (TextView) findViewById(R.id.tv_junction);
		placeholder_light = findViewById(R.id.placeholder_light);
		lights_container_h = (LinearLayout) findViewById(R.id.lights_list_h);
		lights_container_v = (LinearLayout) findViewById(R.id.lights_list_v);
		lights_container = lights_container_h;

		left_lights_h = (LinearLayout) findViewById(R.id.left_lights_h);
		left_lights_v = (LinearLayout) findViewById(R.id.left_lights_v);
		right_lights_h = (LinearLayout) findViewById(R.id.right_lights_h);
		right_lights_v = (LinearLayout) findViewById(R.id.right_lights_v);
		left_lights = left_lights_h;
		right_lights = right_lights_h;

		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		locationListener = new LocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
			}
		};

		// Sends the launching intent through the same path as later intents, so a first launch and
		// a relaunch are handled the same way.
		onNewIntent(this.getIntent());

	}

	/**
	 * Handles one of three intent actions: a timeout delivery builds the countdown, drive start
	 * stops everything and finishes, and a launcher start just finishes. The intent is kept in
	 * resume_intent so that onResume can tell whether it came from here.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Called first because switchVisibility also picks the horizontal or vertical containers
		// for the current orientation, and the removals below must target those.
		switchVisibility(VIEW_WELCOME);
		resume_intent = intent;
		ALog.l("new intent action " + (intent.getAction() == null ? "null" : intent.getAction()));

		if (MainService.ACTION_TIMEOUT.equals(intent.getAction())) {
			switchVisibility(VIEW_COUNTDOWN);
			jsondata = intent.getStringExtra(MainService.EXTRA_JUNCTION_DATA);

			JSONTokener tokener = new JSONTokener(jsondata);
			JSONObject data;
			try {
				data = new JSONObject(tokener);
				LightHolder first = null;

				// Views of the previous junction are removed before the sets are refilled;
				// lights_container also holds non-light children, so only the light views
				// themselves are taken out of it.
				left_lights.removeAllViews();
				right_lights.removeAllViews();
				for (LightHolder light : current_lights) {
					lights_container.removeView(light.container);
				}

				Parcelable[] als = intent.getExtras().getParcelableArray("all_lights");
				all_lights.clear();
				boolean fail_reading_all_lights=false;
				// If any entry is null the load is dropped and the activity keeps the cleared
				// layout.
				for (int i = 0; i < als.length; i++) {
					if (als[i] == null) { // trap if cannot deliver parcelables
						fail_reading_all_lights=true;
						break;
					}
					all_lights.add(new LightHolder((LightModel) als[i]));

				}
				if(fail_reading_all_lights){
					// their views are gone already
					current_lights.clear();
					return;
				}

				Parcelable[] cls = intent.getExtras().getParcelableArray("current_lights");
				current_lights.clear();
				for (int i = 0; i < cls.length; i++) {
					current_lights.add(new LightHolder((LightModel) cls[i]));
				}

				// While this is true, lights go to the left list; it turns false once the primary
				// light is placed, so later lights go to the right list.
				boolean before = true;

				int cntr = 0;
				int clsize = current_lights.size();
				for (LightHolder light : current_lights) {
					light.inflate(this, lights_container);

					// the last light becomes the main one if none is primary
					if (light.model.is_primary || (first == null && cntr == clsize - 1)) {
						light.model.is_primary = true;
						// The primary light is inserted before the last three children of the
						// container, not appended.
						lights_container.addView(light.container, lights_container.getChildCount() - 3);
						before = false;
						first = light;

						service.call(3, light.model.light_id, 0, null);

					} else if (before) {
						left_lights.addView(light.container);
					} else if (!before) {
						right_lights.addView(light.container);
					}
					cntr++;
				}

				// show first available one
				local_location_time = data.getLong("local_location_time");
				location_time = data.getLong("location_time");
				local_time_diff = data.getLong("local_time_diff");
				// Example: green is 20000 ms after location_time, local_time_diff is 0, and 2000
				// ms have passed since local_location_time, so timeout is 18000 ms.
				timeout = (int) (first.model.green - location_time);
				timeout += local_time_diff;
				timeout = (int) (timeout - (System.currentTimeMillis() - local_location_time)); // ms

				// At least one full second must remain; otherwise the welcome view is shown and
				// the activity closes without starting a timer.
				if (timeout > 999) {
					switchVisibility(VIEW_COUNTDOWN);
					tv_junction.setText(first.model.light_name);
					ALog.l("call fn_timeoutset " + timeout);
					service.call(2, timeout, 0, null);
					App.getApp().last_timeout = timeout + System.currentTimeMillis();
				}else{
					switchVisibility(VIEW_WELCOME);
					ALog.l("timer act finish new timeout low");
					finish();
					return;
				}

			} catch (JSONException e) {
				ALog.l("onstart", e);
				e.printStackTrace();
			}
			// A running Timer is reused, so a repeated delivery only updates timeout and the
			// layout.
			if (timer == null) {
				warning_timeout = App.getApp().ntf_timeout;

				timer = new Timer();
				// The first tick is delayed by the sub-second part of timeout so that later ticks
				// fall on whole seconds: for 18350 ms the first tick comes after 350 ms, then one
				// every 1000 ms. An exact multiple of 1000 waits a full second.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						handler.post(runnable);
					}
				}, timeout % 1000 > 0 ? timeout % 1000 : 1000, 1000); // timeout + resolution(1 sec)
			}
		} else if (MainService.ACTION_DRIVE_START.equals(intent.getAction())) {
			// When the activity is reopened from the recent-apps list with this stale intent,
			// MainActivity is started in a new task instead.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				Intent i = new Intent(App.context, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.context.startActivity(i);
				finish();
			}
			ALog.l("main", "drive start");
			// Clearing last_timeout makes a later onResume finish instead of restoring the
			// countdown.
			stopTimer();
			App.getApp().last_timeout = 0;
			ALog.l("timer act finish drive start"); 
			finish();
		} else if (Intent.ACTION_MAIN.equals(intent.getAction())) {
			switchVisibility(VIEW_WELCOME);
			ALog.l("timer act finish started by user");  
			finish();
		}

	};

	/**
	 * While in the foreground, GPS updates are requested at 100 ms with no distance limit, and the
	 * activity registers itself as App.timer_act until onStop.
	 */
	@Override
	protected void onResume() {
		ALog.l("Timer onResume");
		super.onResume();
		locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, locationListener);
		service.resume();

		App.timer_act = this;

		Intent in = resume_intent;
		// Only an intent with no action or one from the notification, or no new intent at all,
		// leads to the restore logic; intents handled in onNewIntent have already set the screen
		// up.
		if (in == null || MainService.ACTION_FROM_NOTIFICATION.equals(in.getAction()) || in.getAction() == null) { // ak sme
																													// prebrali
																													// intent
																													// cez
																													// onNewIntent
			ALog.l("resume last_timeout " + App.getApp().last_timeout + " sysmilis " + System.currentTimeMillis());
			// last_timeout is an absolute time in milliseconds, so a countdown is still running
			// only while it lies in the future.
			if (App.getApp().last_timeout > System.currentTimeMillis()) {
				// all_lights is empty after onStop, because stopTimer clears it.
				if (all_lights.size() > 0) {
					View v = null;
					for (LightHolder l : current_lights) {
						if (l.model.is_primary) {
							v = l.container;
						}

					}
					// v stays null when no current light is primary, and switchMainLight then
					// returns at once.
					switchMainLight(v);
				} else { // app was closed while timeout was counting
					service.sendIntent(new Intent(MainService.ACTION_REDELIVER_TIMEOUT));
				}
			} else {
				finish();
			}
		}

		// Cleared so that the next resume without a new intent takes the restore branch.
		resume_intent = null;
	};

	/**
	 * Location updates are only requested between onResume and onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		locationMgr.removeUpdates(locationListener);
	}

	/**
	 * Stopping the activity also stops the countdown and empties both light sets, so a later
	 * resume must get the data again from the service.
	 */
	@Override
	protected void onStop() {
		ALog.l("Timer onStop");
		App.timer_act = null;
		stopTimer();
		service.pause();
		super.onStop();
	}

	/* SAVE instance STATE */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Saves whether a Timer was running, the timeout, the junction name and the models of all
		// lights.
		super.onSaveInstanceState(state);
		ALog.l("Timer onSaveInstanceState");

		state.putBoolean("countdown", timer != null);
		state.putInt("timeout", timeout);
		state.putString("junction", tv_junction.getText().toString());
		LightModel[] als = new LightModel[all_lights.size()];
		int i = 0;
		for (LightHolder light : all_lights) {
			als[i++] = light.model;
		}
		state.putParcelableArray("all_lights", als);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		ALog.l("Timer onRestoreInstanceState");
		switchVisibility(VIEW_WELCOME);

		timeout = state.getInt("timeout");
		tv_countdown.setText(Integer.toString(timeout));
		tv_junction.setText(state.getString("junction"));

		ALog.l("Main onRestoreInstanceState " + state.getBoolean("countdown"));

		// Only the flag, timeout and junction are read back; the lights are requested again from
		// the service as a new delivery.
		if (state.getBoolean("countdown") && timeout > 1) {
			service.sendIntent(new Intent(MainService.ACTION_REDELIVER_TIMEOUT));
		}

	}

	/**
	 * Moves every light view from the old orientation's containers into the new ones and rebuilds
	 * the primary light and the light states.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ALog.l("Timer orientation change " + newConfig.toString());
		// The removals use the old container references; switchVisibility switches them to the new
		// orientation only afterwards.
		left_lights.removeAllViews();
		right_lights.removeAllViews();
		// Light views carry a tag, so only tagged children are removed, walking backwards so the
		// indexes stay valid.
		int ccnt = lights_container.getChildCount();
		for (int i = ccnt - 1; i >= 0; i--) {
			View subv = lights_container.getChildAt(i);
			if (subv.getTag() != null) {
				lights_container.removeViewAt(i);
			}
		}

		switchVisibility(currentVisibility);

		boolean before = true;
		long now = System.currentTimeMillis();

		for (LightHolder light : current_lights) {
			if (light.container.getParent() != null) {
				((ViewGroup) light.container.getParent()).removeView(light.container);
			}

			light.inflate(this, lights_container);

			// prot is the protect time converted to milliseconds remaining with the same formula
			// as timeout.
			Long prot = light.model.protect - location_time;
			prot += local_time_diff;
			prot = prot - (now - local_location_time); // ms

			if (light.model.is_primary) {
				lights_container.addView(light.container, lights_container.getChildCount() - 3);

				before = false;
				light.updateMainTimeout(tv_countdown, prot);

				// countdown is a long in milliseconds, so the division truncates: 4999 ms gives 4
				// s.
				timeout = (int) Math.floor(light.model.countdown / 1000); // s
				service.call(2, timeout * 1000, 0, null);
				App.getApp().last_timeout = timeout * 1000 + System.currentTimeMillis();

				service.call(3, light.model.light_id, 0, null);
				tv_junction.setText(light.model.light_name);
			} else if (before) {
				left_lights.addView(light.container);
			} else if (!before) {
				right_lights.addView(light.container);
			}
			light.updateLightTimeout(prot);

			if (light.model.countdown < 3 * 1000 && light.model.countdown > 0) {
				light.setYellowLight(do_real_lights);
			}
			if (light.model.countdown < 1 * 1000) {
				light.setGreenLight(do_real_lights);
			}
		}
	}

	/**
	 * Rebuilt each time the menu opens: every item except map and settings is removed, then one
	 * entry is added per distinct junction approach.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		int msize = menu.size();
		// Starts one past the last index; the clamp keeps i on a valid item as the menu shrinks
		// after each removal.
		for (int i = msize; i >= 0; i--) {
			if (i >= menu.size()) {
				i = menu.size() - 1;
			}
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_map || item.getItemId() == R.id.action_settings) {
				continue;
			}
			menu.removeItem(item.getItemId());
		}
		// Names already added are skipped, so lights that differ only in the stripped suffix share
		// one entry.
		HashSet<String> names = new HashSet<String>();
		if (all_lights.size() > 0) {
			for (LightHolder l : all_lights) {
				String nm = l.model.light_name.replaceFirst(" (vľavo|vpravo|rovno)", "");
				if (!names.contains(nm)) {
					names.add(nm);
					// Long names keep their end: a 30-character name becomes "..." followed by its
					// last 25 characters.
					if (nm.length() > 25) {
						nm = "..." + nm.substring(nm.length() - 25);
					}
					// The group id carries crossroad_id + 2500 and the item id from_direction +
					// 2500; onOptionsItemSelected subtracts 2500 from both.
					menu.add(l.model.crossroad_id + 2500, l.model.from_direction + 2500, l.model.from_direction, nm);
				}
			}
		}
		return true;
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Approach entries (item ids 2501 to 2549) switch the screen to that approach's lights; the
	 * item then falls through to the switch, where the default branch hands it to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rvalue = false;
		// Example: from_direction 3 on crossroad 12 gives item id 2503 and group 2512, so from is
		// 3 and from_crd is 12.
		if (item.getItemId() > 2500 && item.getItemId() < 2550) {
			int from = item.getItemId() - 2500;
			int from_crd = item.getGroupId() - 2500;

			// Order in which turn types are collected into current_lights, which sets their
			// left-to-right order around the primary light.
			int[] orderedls = new int[10];
			orderedls[0] = 6; // lava
			orderedls[1] = 4; // lava rovno
			orderedls[2] = 2; // rovno
			orderedls[3] = 1; // prava
			orderedls[4] = 9; // prava rovno
			orderedls[5] = 8; // prava obluk
			orderedls[7] = 3; // obluk
			orderedls[8] = 5; // lava obluk
			orderedls[9] = 7; // prava obluk

			if (all_lights.size() == 0) {
				return false;
			}

			// Every light loses the primary flag here; a matching light with turn type 9 or 1
			// becomes primary, the last such one in iteration order.
			LightHolder first = null;
			for (LightHolder l : all_lights) {
				l.model.is_primary = false;
				if (l.model.from_direction == from && l.model.crossroad_id == from_crd) {
					if (l.model.turn_type == 9 || l.model.turn_type == 1) {
						first = l;
					}
				}
			}

			// Fallback: the last light that matches the approach, or the first light in iteration
			// if none matches.
			if (first == null) {
				for (LightHolder l : all_lights) {
					if (first == null) {
						first = l;
					}
					if (l.model.from_direction == from && l.model.crossroad_id == from_crd) {
						first = l;
					}
				}
			}

			// The old views are detached before current_lights is refilled below.
			for (LightHolder light : current_lights) {
				((ViewGroup) light.container.getParent()).removeView(light.container);
			}

			if (first == null) {
				return false;
			}

			first.model.is_primary = true;
			current_lights.clear();

			ALog.l("lights", "from " + from);
			// A light is added for each entry of orderedls whose value equals its turn type.
			for (int i = 0; i < orderedls.length; i++) {
				for (LightHolder l : all_lights) {
					if (l.model.turn_type == orderedls[i] && l.model.from_direction == from && l.model.crossroad_id == from_crd) {
						current_lights.add(l);
					}
				}
			}

			boolean before = true;
			for (LightHolder light : current_lights) {

				light.inflate(this, lights_container);

				if (light.model.is_primary) {
					lights_container.addView(light.container, lights_container.getChildCount() - 3);
					before = false;
				} else if (before) {
					left_lights.addView(light.container);
				} else if (!before) {
					right_lights.addView(light.container);
				}
			}

			// Same remaining-time formula as in onNewIntent, in milliseconds; it is not checked
			// against the one-second minimum here.
			timeout = (int) (first.model.green - location_time);
			timeout += local_time_diff;
			timeout = (int) (timeout - (System.currentTimeMillis() - local_location_time)); // ms

			switchVisibility(VIEW_COUNTDOWN);
			tv_junction.setText(first.model.light_name);
			service.call(2, timeout, 0, null);
			App.getApp().last_timeout = timeout + System.currentTimeMillis();
		}
		// Approach entries also reach this switch and end in the default branch.
		switch (item.getItemId()) {
		case R.id.action_map:
			openMap(null);
			rvalue = true;
			break;
		case R.id.action_settings:
			openSettings(null);
			rvalue = true;
			break;
		default:
			rvalue = super.onOptionsItemSelected(item);
			break;
		}
		return rvalue;
	}

	/**
	 * Request code 0 comes from openSettings; the service is restarted only when the settings
	 * screen returns the flag set to true.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		if (request == 0 && result == RESULT_OK) {
			boolean do_restart = data.getBooleanExtra("do_restart_service", false);
			if (do_restart) {
				service.restart();
			}
		}
	}

	/**
	 * Runs once per second on the UI thread: it recomputes every light's countdown and protect
	 * time, updates the views, plays the warning sound at warning_timeout, and stops and finishes
	 * once timeout is no longer positive.
	 */
	private void timerTick() {
		// In the tick after timeout reaches 0, or if no light was primary so cur_timeout stayed
		// -1, the timer is stopped and the activity finishes.
		if (timeout > 0) {
			long now = System.currentTimeMillis();
			long cur_timeout = -1;

			for (LightHolder light : current_lights) {
				// countdown is written back into the shared model, and switchMainLight and
				// onConfigurationChanged read it from there.
				light.model.countdown = light.model.green - location_time;
				light.model.countdown += local_time_diff;
				light.model.countdown = light.model.countdown - (now - local_location_time); // ms
				// Rounded to the nearest whole second in milliseconds: 4600 ms becomes 5000 and
				// 4400 ms becomes 4000.
				light.model.countdown = Math.round(light.model.countdown / 1000f) * 1000;

				Long prot = light.model.protect - location_time;
				prot += local_time_diff;
				prot = prot - (now - local_location_time); // ms

				if (light.model.is_primary) {
					// Only the primary light sets the value that replaces timeout.
					cur_timeout = (int) Math.floor(light.model.countdown / 1000); // s
					light.updateMainTimeout(tv_countdown, prot);
				}
				light.updateLightTimeout(prot);
				if (light.model.countdown < 3 * 1000 && light.model.countdown > 0) {
					light.setYellowLight(do_real_lights);
				}
				if (light.model.countdown < 1 * 1000) {
					light.setGreenLight(do_real_lights);
				}
			}
			// From here timeout holds whole seconds of the primary light.
			timeout = (int) cur_timeout;
			// Matches for one tick only, so the sound plays once per countdown.
			if (cur_timeout == warning_timeout) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						String path = TimerActivity.this
								.getSharedPreferences(MainService.PKG_BASE + "_preferences", MODE_MULTI_PROCESS)
								.getString("pref_ntfsound", "defValue");

						// A chosen sound path plays as a ringtone; otherwise the bundled beep is
						// used.
						if (path.length() > 0 && !path.equals("defValue") && !path.equals("") ) {
							AudioManager audioManager = (AudioManager) TimerActivity.this.getApplication().getSystemService(
									Context.AUDIO_SERVICE);

							int mode = audioManager.getMode();
							// The audio mode is switched to in-call for the call to play() and set
							// back to its previous value right after.
							audioManager.setMode(AudioManager.MODE_IN_CALL);

							 Ringtone ringtone = RingtoneManager.getRingtone(TimerActivity.this,  Uri.parse(path));
							 ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
							 ringtone.play();
							audioManager.setMode(mode);
						} else {
							// The player frees itself when playback completes.
							MediaPlayer beep = MediaPlayer.create(TimerActivity.this, R.raw.beep);
							beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mp.release();
								}
							});
							beep.start();
						}

					}
				});
			}
		} else {

			// Cancelling the Timer here stops any further ticks from being posted.
			stopTimer();
			ALog.l("timer act finish timeout <= 0"); 
			finish();
		}
	}

	/**
	 * Detaches and forgets all lights, cancels the Timer, and reports to the service with call
	 * code 4 whether a Timer was running (1) or not (0).
	 */
	private void stopTimer() {
		ALog.l("timer","stopTimer");
		for (LightHolder light : current_lights) {
			((ViewGroup) light.container.getParent()).removeView(light.container);
		}
		all_lights.clear();
		current_lights.clear();

		// The countdown and junction texts are cleared only when a Timer was actually running.
		int wasactive = 0;
		if (timer != null) {
			wasactive = 1;
			timer.cancel();
			timer = null;
			
			
			tv_countdown.setText("");
			tv_junction.setText("");
			ALog.l("timer act finish stopTimer timer not null"); 
		}
		service.call(4, wasactive, 0, null);

	}

	/**
	 * Remembered so that onConfigurationChanged can reapply the same view after rotation.
	 */
	private boolean currentVisibility = VIEW_WELCOME;

	/**
	 * Besides toggling the views, this points lights_container, left_lights and right_lights at
	 * the horizontal or vertical set for the current orientation, so it must run before lights are
	 * added or removed.
	 */
	private void switchVisibility(boolean what) {
		currentVisibility = what;
		tv_countdown.setVisibility(what ? View.VISIBLE : View.GONE);
		tv_junction.setVisibility(what ? View.VISIBLE : View.GONE);
		placeholder_light.setVisibility(what ? View.GONE : View.VISIBLE);
		lights_container.setVisibility(what ? View.VISIBLE : View.GONE);
		// In landscape the countdown text stays hidden even when what is true; an orientation that
		// is neither portrait nor landscape leaves the container references unchanged.
		Configuration newConfig = this.getResources().getConfiguration();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ALog.l("orientation landscape");
			lights_container_h.setVisibility(View.GONE);
			lights_container_v.setVisibility(View.VISIBLE);
			lights_container = lights_container_v;
			left_lights = left_lights_v;
			right_lights = right_lights_v;
			tv_countdown.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			ALog.l("orientation portrait");
			lights_container_h.setVisibility(View.VISIBLE);
			lights_container_v.setVisibility(View.GONE);
			lights_container = lights_container_h;
			left_lights = left_lights_h;
			right_lights = right_lights_h;
			tv_countdown.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Only views tagged with a LightHolder are accepted (onResume passes null when no light is
	 * primary), and picking the current primary light does nothing.
	 */
	public void switchMainLight(View v) {
		if (v == null || v.getTag() == null || !v.getTag().getClass().equals(LightHolder.class)) {
			return;
		}
		LightHolder l = (LightHolder) v.getTag();

		// The chosen holder is flagged first; the loop below clears the flag on every other light
		// so exactly this one stays primary.
		if (l.model.is_primary) {
			return;
		}
		l.model.is_primary = true;

		boolean before = true;

		left_lights.removeAllViews();
		right_lights.removeAllViews();

		// Removes only the tagged light views, walking backwards so the indexes stay valid.
		int ccnt = lights_container.getChildCount();
		for (int i = ccnt - 1; i >= 0; i--) {
			View subv = lights_container.getChildAt(i);
			if (subv.getTag() != null) {
				lights_container.removeViewAt(i);
			}
		}

		long now = System.currentTimeMillis();

		for (LightHolder light : current_lights) {

			if (light.container.getParent() != null) {
				((ViewGroup) light.container.getParent()).removeView(light.container);
			}
			// Compared with equals because the chosen holder comes from the view tag rather than
			// from the loop.
			if (light.model.is_primary && !light.equals(l)) {
				light.model.is_primary = false;
			}

			light.inflate(this, lights_container);

			Long prot = light.model.protect - location_time;
			prot += local_time_diff;
			prot = prot - (now - local_location_time);

			if (light.model.is_primary) {
				lights_container.addView(light.container, lights_container.getChildCount() - 3);

				before = false;

				light.updateMainTimeout(tv_countdown, prot);

				timeout = (int) Math.floor(light.model.countdown / 1000);
				service.call(2, timeout * 1000, 0, null);
				App.getApp().last_timeout = timeout * 1000 + System.currentTimeMillis();

				service.call(3, light.model.light_id, 0, null);
				tv_junction.setText(light.model.light_name);
			} else if (before) {
				left_lights.addView(light.container);
			} else if (!before) {
				right_lights.addView(light.container);
			}
			light.updateLightTimeout(prot);

			if (light.model.countdown < 3 * 1000 && light.model.countdown > 0) {
				light.setYellowLight(do_real_lights);
			}
			if (light.model.countdown < 1 * 1000) {
				light.setGreenLight(do_real_lights);
			}
		}
	}

	public void openMap(View v) {
		startActivity(new Intent(this, MapActivity.class));
	}

	public void openSettings(View v) {
		startActivityForResult(new Intent(this, MainActivity.SettingsActivity.class), 0);
	}

	/**
	 * On API 12 and later, a device with a hardware menu key goes straight to settings; otherwise
	 * the options menu is opened.
	 */
	@SuppressLint("NewApi")
	public void openMenu(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			ViewConfiguration vconfig = ViewConfiguration.get(this);
			if (vconfig.hasPermanentMenuKey()) {
				openSettings(v);
				return;
			}
		}
		this.openOptionsMenu();
	}
	/**
	 * Clearing last_timeout means that if the activity is shown again, onResume finishes it
	 * instead of restoring the countdown.
	 */
	@Override
	public void onBackPressed() {
		App.getApp().last_timeout=0;
		super.onBackPressed();
	};
}
