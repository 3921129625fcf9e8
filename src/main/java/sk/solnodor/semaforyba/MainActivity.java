/*
 * Main screen. It builds the welcome text with the app version, asks once for acceptance of the
 * terms, and keeps a ServiceComm link to MainService whose resume, pause and destroy calls follow
 * onResume, onStop and onDestroy. While resumed it listens for GPS fixes and asks the service to
 * resend a timeout that is still pending. The options menu opens the map or the nested
 * SettingsActivity, whose do_restart_service result onActivityResult turns into a service restart.
 * A drive-start intent closes the screen unless the user opened it, as tracked by startedByUser.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Main activity
 *
 */
public class MainActivity extends Activity {
    /**
     * Link to MainService, created in onCreate with an OutHandler that receives its messages.
     */
    public ServiceComm service;
    private Handler handler;
    private TextView tv_welcome;
    private LocationManager locationMgr;
	/**
	 * Latest GPS fix written by locationListener; null until one arrives.
	 */
	private Location location;
	private LocationListener locationListener;

    /**
     * True only after an ACTION_MAIN intent, the launch's or a new one, and until the next onStop.
     * It decides whether a drive-start intent closes this screen.
     */
    private boolean startedByUser = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so the framework restores no saved state
        // into this activity.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // load default preferences if none
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        ALog.l("Main onCreate");
        service = new ServiceComm(this,MainService.class,new OutHandler(this));

        locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        location = null;
        locationListener =  new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                location = loc;
            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }
        };

        handler = new Handler();
        // A launcher start delivers ACTION_MAIN. Any other launching intent leaves the screen
        // marked as not user-opened.
        startedByUser = Intent.ACTION_MAIN.equals(getIntent().getAction());

		
        // app version
        String appver = "";
        try {
            // If the package lookup fails, the version stays empty and the text reads "v " with no
            // number.
            appver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
        // set info to welcome screen
        tv_welcome = (TextView) findViewById(R.id.tv_welcome);
        String welcome_text = getString(R.string.app_name) + " v" +
                appver + " " + getString(R.string.welcome_app_ver) + "\n\n" +
                getString(R.string.welcome_data) + "\n\n" +
                getString(R.string.welcome_warning);
        tv_welcome.setText(welcome_text);

        // check if terms accepted
        boolean tosconfirm = getSharedPreferences(MainService.PKG_BASE + "_preferences",
                Activity.MODE_MULTI_PROCESS).
                getBoolean("terms_accepted",false);

        // Keeps the in-memory flag in step with the stored one on every launch.
        App.terms_accepted = tosconfirm;

        // if not, bring up dialog
        if(!tosconfirm) {
            // Posted to run 250 ms later on this handler, after onCreate has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.this);
                    bld.setTitle(R.string.tosconfirm_title);
                    bld.setMessage(R.string.tosconfirm_text);
                    bld.setPositiveButton(R.string.tosconfirm_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Sets the in-memory flag and stores it, so later launches skip this
                            // dialog.
                            App.terms_accepted = true;
                            SharedPreferences prefs = getSharedPreferences(MainService.PKG_BASE + "_preferences",
                                    Activity.MODE_MULTI_PROCESS);
                            SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean("terms_accepted", true);
                            e.apply();
                            e.commit();
                        }
                    });
                    bld.setNegativeButton(R.string.tosconfirm_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining closes the screen. The stored flag stays false, so the
                            // dialog returns on the next launch.
                            MainActivity.this.finish();
                        }
                    });
                    // Back presses cannot dismiss the dialog, so one of the two buttons decides.
                    bld.setCancelable(false);
                    AlertDialog ald = bld.create();
                    ald.show();
                }
            }, 250);

        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        ALog.l("new intent action "+(intent.getAction()==null?"null":intent.getAction()));
        // Timeout intents are ignored here. onNewIntent does not call setIntent, so getIntent()
        // keeps returning the launch intent.
        if(!MainService.ACTION_TIMEOUT.equals(intent.getAction())) {
            if(MainService.ACTION_DRIVE_START.equals(intent.getAction())) {
                ALog.l("main","drive start");
                if(!startedByUser) { // not opened by the user, close again
                    finish();
                }

            } else if(Intent.ACTION_MAIN.equals(intent.getAction())){
                // A later launcher start marks the screen as user-opened, so drive starts stop
                // closing it until the next onStop.
                startedByUser = true;
            }
        }


    }

    @Override
    protected void onResume() {
        ALog.l("Main onResume");
        super.onResume();
        // Registers this screen as the app's current activity each time it comes to the front.
        App.current_act = this;

        // GPS updates with a 100 ms minimum interval and no minimum distance. They are removed in
        // onPause, so they run only while the screen is resumed.
        locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100,0, locationListener);

        // start binding service
        service.resume();

        // redeliver a pending timeout
        // last_timeout in the future means a timeout is still pending, so the service is asked to
        // send it again.
        if(App.getApp().last_timeout>System.currentTimeMillis()) {
            service.sendIntent(new Intent(MainService.ACTION_REDELIVER_TIMEOUT));
        }
    }

    @Override
    protected void onPause() {
        ALog.l("Main onPause");
        locationMgr.removeUpdates(locationListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        ALog.l("Main onStop");
        // Leaving the foreground clears user ownership, so a drive start that brings the screen
        // back closes it again.
        startedByUser = false;
        // Pauses the service link; it is resumed in onResume.
        service.pause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ALog.l("Main onDestroy");

        //stop service binding
        service.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ALog.l("Main onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // append menu items
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        // Settings and map are handled here and return true. Any other item goes to the
        // superclass.
        switch(item.getItemId()) {
            case R.id.action_settings:
                openSettings(null);
                break;

            case R.id.action_map:
                openMap(null);
                break;

            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }
    /**
     * catch result of Settings activity by restarting service if returned true
     */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		ALog.l("onActivityResult");
	    // 0 is the request code openSettings uses.
	    if (requestCode == 0) {
	        if (resultCode == RESULT_OK) {
	            // data is non-null here, because SettingsActivity sets RESULT_OK only together
	            // with an intent.
	            boolean do_restart = data.getBooleanExtra("do_restart_service",false);
	            if(do_restart) {
	            	service.restart();
	            }
	        } 
	    } 

	}

    /**
     * open map Activity by main menu item
     * @param v
     */
    public void openMap(View v) {
        Intent i = new Intent(this,MapActivity.class);
        startActivity(i);
    }

    /**
     * Settings preference activity
     */
    public static class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
                                                                                Preference.OnPreferenceChangeListener {

        private PreferenceManager pm;

        public void onCreate( Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.pm = getPreferenceManager();
            // Set before addPreferencesFromResource, so this screen reads and writes the
            // preferences in multi-process mode.
            this.pm.setSharedPreferencesMode(Activity.MODE_MULTI_PROCESS);
            addPreferencesFromResource(R.xml.preferences);
            ListPreference notifyType = (ListPreference) findPreference("pref_notifyServiceFG_type");
            // Summaries start with the current values and are refreshed by the change listeners
            // below.
            notifyType.setSummary(notifyType.getEntry());
            EditTextPreference ntfTimeout = (EditTextPreference) findPreference("pref_ntftimeout");
            ntfTimeout.setSummary(ntfTimeout.getText());
            ntfTimeout.setOnPreferenceChangeListener(this);
            RingtonePreference ringPref = (RingtonePreference) findPreference("pref_ntfsound");
            ringPref.setOnPreferenceChangeListener(this);
            // "defValue" stands for an unset preference and "" for silent. In both cases the
            // summary stays as declared in the XML.
            String ringtonePath = ringPref.getSharedPreferences().getString(ringPref.getKey(),"defValue");
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtonePath));
            if(ringtone!=null && !ringtonePath.equals("defValue") && !ringtonePath.equals("")) {
                ringPref.setSummary(ringtone.getTitle(this));
            }
            Preference appver = findPreference("pref_info_appver");
            appver.setSummary(App.getApp().getAppVer());
            Preference uuidpref = findPreference("pref_info_uuid");
            uuidpref.setSummary(App.getApp().uuid);

            Preference logbtn =  findPreference("pref_send_log");
            // Builds a send intent with the uuid, Android release and app version in its text and
            // the log file attached by file URI. Without a log file it only toasts and logs.
            // Returning false leaves the default click handling in place.
            logbtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Toast.makeText(getApplicationContext(),"pripravujem log",Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreport@mail.example"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "SemaforyBA Log");
                    i.putExtra(Intent.EXTRA_TEXT, "uuid: "+App.getApp().uuid+
                                                "\r\nandroid: "+Build.VERSION.RELEASE+
                                                "\r\napp: "+App.getApp().getAppVer()+
                                                "\r\n\r\n");
                    File lfile = new File(ALog.getLogName());
                    if(!lfile.exists()) {
                        Toast.makeText(getApplicationContext(),"S\u00fabor neexistuje",Toast.LENGTH_SHORT).show();
                        ALog.l("logfile not found");
                    } else {
                        Uri uri = Uri.fromFile(lfile);
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(i, "Email..."));
                    }
                    return false;
                }
            });
        }

        /**
         * Returning true lets the new value be saved. The summary is updated from newValue before
         * it is stored. A timeout that is not a decimal integer is refused and the old one stays.
         */
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if("pref_ntftimeout".equals(preference.getKey())) {
                try {
                    Integer.valueOf((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            // An empty path, meaning silent, clears the summary. A path that resolves to no
            // ringtone leaves the old summary.
            if("pref_ntfsound".equals(preference.getKey())) {
                RingtonePreference ringPref = (RingtonePreference) preference;

                String ringtonePath = (String) newValue;
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtonePath));
                if(ringtone!=null && !ringtonePath.equals("defValue") && !ringtonePath.equals("")) {
                    ringPref.setSummary(ringtone.getTitle(this));
                } else if(ringtonePath.equals("")){
                    ringPref.setSummary("");
                }
            }
            return true;
        }


        /**
         * Called only between onResume and onPause, while the listener is registered. Notify type
         * and logging changes set RESULT_OK with do_restart_service, which onActivityResult turns
         * into a service restart.
         */
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Preference preference = findPreference(key);
            if("pref_notifyServiceFG_type".equals(key)) {
                ListPreference notifyType = (ListPreference) preference;
                preference.setSummary(notifyType.getEntry());
                // ask for service restart
                Intent result = new Intent();
                result.putExtra("do_restart_service", true);
                setResult(RESULT_OK, result);
            }
            if("pref_ntftimeout".equals(key)) {
                EditTextPreference ntfTimeout = (EditTextPreference) preference;
                ntfTimeout.setSummary(ntfTimeout.getText());
                // onPreferenceChange lets only a decimal integer be saved.
                App.getApp().ntf_timeout = Integer.valueOf(ntfTimeout.getText());
            }
            if("pref_ntfsound".equals(key)) {
                RingtonePreference ringPref = (RingtonePreference) preference;

                String ringtonePath = ringPref.getSharedPreferences().getString(ringPref.getKey(), "defValue");
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtonePath));
                if (ringtone != null && !ringtonePath.equals("defValue") && !ringtonePath.equals("")) {
                    ringPref.setSummary(ringtone.getTitle(this));
                } else if (ringtonePath.equals("")) {
                    ringPref.setSummary("");
                }
            }
            if("pref_do_log".equals(key)) {
                // Logging counts as on when the key is absent.
                App.log_enabled = prefs.getBoolean(key,true);
                // ask for service restart
                Intent result = new Intent();
                result.putExtra("do_restart_service", true);
                setResult(RESULT_OK, result);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and unregistered in onPause, so only changes made while this screen
            // is visible are handled.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();

        }
    }

    /**
     * open Settings activity
     * @param v
     */
    public void openSettings(View v) {
        Intent i = new Intent(this,SettingsActivity.class);
        startActivityForResult(i, 0);

    }

    /**
     * Handler for messages from service
     */
	public static class OutHandler extends Handler {
		private Activity activity;

		public OutHandler(Activity act) {
			activity = act;
		}
		@Override
		public void handleMessage(Message msg) {
			// Only logs the message code. The base handleMessage does nothing with the message.
			ALog.l("handleMessage "+Integer.toString(msg.what));
			super.handleMessage(msg);
		}		
	}
}
