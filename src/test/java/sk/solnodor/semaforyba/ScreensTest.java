/*
 * Drives the app's screens under Robolectric through the Host rule: each test opens an activity,
 * acts as a user would (menu items, dialog buttons, preference changes, preference clicks) and
 * then checks the intents started, stored preferences, result codes, toasts, the log file or the
 * map's markers. The map tests read markers from the GoogleMap class in stubs/maps, which records
 * every MarkerOptions it is given. They get data only when host.server() was called; without it
 * they wait for the failure line in the log. read() turns an unreadable log into an empty string,
 * so waits and asserts on it never throw.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.RingtonePreference;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's menu, the settings, sending the log and the junction map. */
@RunWith(Host.Runner.class)
public class ScreensTest {
    /**
     * JUnit makes a new test instance per test, so every test gets its own Host.
     */
    @Rule
    public Host host = new Host();

    /**
     * Opens the settings screen directly, with no intent, instead of through the main menu.
     */
    MainActivity.SettingsActivity settings() {
        return host.launch(MainActivity.SettingsActivity.class, null);
    }

    @Test
    public void menuOpensSettingsAndMap() {
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult s = shadowOf(main).getNextStartedActivityForResult();
        // Request code 0 is the one notifyTypeAndLoggingRestartTheService later hands back through
        // callOnActivityResult.
        assertEquals(0, s.requestCode);
        assertEquals(MainActivity.SettingsActivity.class.getName(), s.intent.getComponent().getClassName());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_map));
        assertEquals(MapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // opened by the user, the screen stays when a drive starts
        host.activities.get(0).newIntent(new Intent(MainService.ACTION_DRIVE_START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsShowSummaries() {
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Stored before the screen opens so the summary is built from it; commit, unlike apply,
        // writes before returning.
        host.prefs().edit().putString("pref_ntfsound", tone.toString()).commit();
        MainActivity.SettingsActivity settings = settings();
        // With nothing else stored, the list shows its entry text, the timeout its stored text,
        // and the info entries the app's version and uuid.
        assertEquals("Iba počas jazdy", settings.findPreference("pref_notifyServiceFG_type").getSummary());
        assertEquals("5", settings.findPreference("pref_ntftimeout").getSummary());
        assertEquals(RingtoneManager.getRingtone(settings, tone).getTitle(settings), settings.findPreference("pref_ntfsound").getSummary());
        assertEquals("1.0", settings.findPreference("pref_info_appver").getSummary());
        assertEquals(App.getApp().uuid, settings.findPreference("pref_info_uuid").getSummary());
        // The saved text must reach App.ntf_timeout as the number 8.
        saveTimeout(settings, "8");
        assertEquals(8, App.getApp().ntf_timeout);
        // an empty text is refused and the old value stays
        saveTimeout(settings, "");
        assertEquals("8", host.prefs().getString("pref_ntftimeout", ""));
        // Neither timeout save set an OK result, unlike the notify type and logging changes in
        // notifyTypeAndLoggingRestartTheService.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    /** the user types the text in the timeout's dialog and saves it */
    void saveTimeout(MainActivity.SettingsActivity settings, String text) {
        // Position 1 of the list must be the timeout entry; reordering the settings breaks this
        // helper.
        shadowOf(settings.getListView()).performItemClick(1);
        ((EditTextPreference) settings.findPreference("pref_ntftimeout")).getEditText().setText(text);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    @Test
    public void ringtoneSummaryRules() {
        MainActivity.SettingsActivity settings = settings();
        RingtonePreference ring = (RingtonePreference) settings.findPreference("pref_ntfsound");
        // With no sound stored the summary stays null.
        assertNull(ring.getSummary());
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        settings.onPreferenceChange(ring, tone.toString());
        assertEquals(RingtoneManager.getRingtone(settings, tone).getTitle(settings), ring.getSummary());
        // An empty value gives an empty summary, not a ringtone title.
        settings.onPreferenceChange(ring, "");
        assertEquals("", ring.getSummary());
    }

    @Test
    public void notifyTypeAndLoggingRestartTheService() {
        // Kept to prove by identity, at the end, that a new service replaced it.
        MainService before = host.service();
        MainActivity main = host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        host.step();
        // host.step() first, so the settings screen started from the menu is showing.
        MainActivity.SettingsActivity settings = host.showing(MainActivity.SettingsActivity.class);
        ((ListPreference) settings.findPreference("pref_notifyServiceFG_type")).setValue("SHOW");
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("do_restart_service", false));
        // Removing the extra makes the next check prove that the logging checkbox sets it again on
        // its own.
        shadowOf(settings).getResultIntent().removeExtra("do_restart_service");
        ((android.preference.CheckBoxPreference) settings.findPreference("pref_do_log")).setChecked(false);
        assertFalse(App.log_enabled);
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("do_restart_service", false));
        // Hands the result back as the system would, under the request code 0 checked in
        // menuOpensSettingsAndMap.
        shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        host.step();
        assertTrue(before != host.service());
        // The restarted service runs in the foreground with a notification, as the SHOW type asks.
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
    }

    @Test
    public void sendLogMailsTodaysLog() {
        MainActivity.SettingsActivity settings = settings();
        Preference send = settings.findPreference("pref_send_log");
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        // The started intent carries the mail intent inside its EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bugreport@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("SemaforyBA Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the uuid, Android and app version lines, separated by CRLF.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("uuid: " + App.getApp().uuid + "\r\nandroid: 15\r\napp: 1.0"));
        assertEquals(Uri.fromFile(new File(ALog.getLogName())), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Logging goes off before the delete, so the file is still gone when the click checks for
        // it.
        App.log_enabled = false;
        new File(ALog.getLogName()).delete();
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        assertEquals("Súbor neexistuje", ShadowToast.getTextOfLatestToast());
        // A missing log starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    List<MarkerOptions> markers(MapActivity map) {
        return ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
    }

    @Test
    public void mapShowsTheJunctions() throws Exception {
        host.server();
        MapActivity map = host.launch(MapActivity.class, null);
        // The markers are not there right after launch, so the test waits until three have been
        // added.
        host.await(() -> markers(map).size() == 3);
        MarkerOptions first = markers(map).get(0);
        assertEquals("Patrónka", first.getTitle());
        assertEquals(48.1542, first.getPosition().latitude, 1e-9);
        assertEquals(17.1464, first.getPosition().longitude, 1e-9);
    }

    @Test
    public void mapFallsBackWithoutAFailure() throws Exception {
        host.server();
        // An unreachable loopback address (port 1) goes first in the server list, so the map has
        // to move on to the working server.
        host.servers("127.0.0.1:1," + host.prefs().getString("pref_servers", ""));
        MapActivity map = host.launch(MapActivity.class, null);
        host.await(() -> markers(map).size() == 3);
        host.step();
        // The failed first address must not be logged as a crossroads failure once another server
        // answered.
        assertFalse(read(ALog.getLogName()).contains("crossroads failed"));
    }

    @Test
    public void mapWithoutServerHasNoMarkers() {
        // No host.server() here, so the crossroads request fails.
        MapActivity map = host.launch(MapActivity.class, null);
        host.await(() -> read(ALog.getLogName()).contains("map: crossroads failed"));
        assertTrue(markers(map).isEmpty());
        // The failure leaves the map open, just without markers.
        assertFalse(map.isFinishing());
    }

    /**
     * Any error, such as a log not written yet, gives "", so await keeps polling instead of
     * failing.
     */
    static String read(String file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(file).toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
