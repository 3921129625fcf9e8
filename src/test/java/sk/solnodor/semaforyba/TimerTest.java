/*
 * Checks the countdown screen: open and show build a stop with RulesTest.stop and light, send it
 * as the service's TIMEOUT broadcast, step the host and wait until the countdown text is filled.
 * Tests then read the screen's views and the LightHolder tags of its side columns to check the
 * seconds shown, the lights turning yellow and green, the beep, the menu of other approaches,
 * taps, rotation, saved state and back. Several tests set App.getApp().ntf_timeout first, since
 * the beep and the closing depend on it.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.*;
import static sk.solnodor.semaforyba.RulesTest.light;
import static sk.solnodor.semaforyba.RulesTest.stop;

/** The countdown screen, opened by the TIMEOUT broadcast as the service sends it. */
@RunWith(Host.Runner.class)
public class TimerTest {
    @Rule
    public Host host = new Host();

    /**
     * Only the three Lamačská cesta lights get the given green times; the other two approaches
     * keep fixed values and make up the menu in menuPicksAnotherApproach.
     */
    TimerActivity open(long mainGreen, long leftGreen, long rightGreen) throws Exception {
        return show(stop(0,
                light(102, "Lamačská cesta rovno", 2, 1, 0, 13, mainGreen),
                light(101, "Lamačská cesta vľavo", 6, 1, 0, 12, leftGreen),
                light(103, "Lamačská cesta vpravo", 1, 1, 0, 12, rightGreen),
                light(121, "Karloveská radiála pri Botanickej záhrade rovno", 2, 3, 90, 30, 20000),
                light(111, "Brnianska vpravo", 9, 2, 180, 60, 30000)));
    }

    /** the service's TIMEOUT broadcast for this stop, and the screen once it counts down */
    TimerActivity show(JSONObject data) {
        host.app.sendBroadcast(RulesTest.timeout(host.service(), data));
        host.step();
        TimerActivity timer = host.showing(TimerActivity.class);
        // The screen is returned only once the countdown shows a number.
        host.await(() -> ((TextView) timer.findViewById(R.id.tv_countdown)).getText().length() > 0);
        return timer;
    }

    LightHolder side(TimerActivity timer, int column) {
        // A column's first child carries its LightHolder as the view tag.
        return (LightHolder) ((ViewGroup) timer.findViewById(column)).getChildAt(0).getTag();
    }

    @Test
    public void countsDownToGreen() throws Exception {
        // With a timeout of 2 the beep is expected when the countdown reads 2.
        App.getApp().ntf_timeout = 2;
        int[] beeps = {0};
        // Every MediaPlayer created is counted as one beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps[0]++);
        long green = System.currentTimeMillis() + 5500;
        TimerActivity timer = open(5500, 3500, 8400);
        TextView countdown = timer.findViewById(R.id.tv_countdown);
        // The number shown is the remaining seconds rounded up: with 5.4 s left the allowed range
        // is 5.2 to 6.6, so only 6 passes.
        assertEquals((green - System.currentTimeMillis()) / 1000.0 + 0.5, Integer.parseInt(countdown.getText().toString()), 0.7);
        assertEquals("Lamačská cesta rovno", ((TextView) timer.findViewById(R.id.tv_junction)).getText().toString());
        LightHolder left = side(timer, R.id.left_lights_h), right = side(timer, R.id.right_lights_h);
        assertEquals(101, left.model.light_id);
        assertEquals(103, right.model.light_id);
        // The right light's green is 2.9 s after the main one, so its number is three above the
        // countdown.
        assertEquals(Integer.parseInt(countdown.getText().toString()) + 3, Integer.parseInt(right.tv.getText().toString()));
        // The left light, 2 s ahead of the main one, turns yellow and then green while the main
        // countdown still runs.
        host.await(() -> left.is_yellow);
        host.await(() -> left.is_green);
        host.await(() -> beeps[0] == 1);
        assertEquals("2", countdown.getText().toString());
        // The screen closes by itself after the main light turns green.
        host.await(timer::isDestroyed);
    }

    @Test
    public void aStoredSoundLeavesTheAudioModeAlone() throws Exception {
        App.getApp().ntf_timeout = 2;
        host.prefs().edit().putString("pref_ntfsound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString()).commit();
        TimerActivity timer = open(3500, 9000, 9000);
        host.await(timer::isDestroyed);
        // The stored sound plays without switching the audio mode.
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }

    @Test
    public void theLastLightLeadsWhenNoneIsPrimary() throws Exception {
        // the nearer copy of light 102 matches, and only the first copy is kept
        TimerActivity timer = show(stop(0, light(102, "Lamačská cesta rovno", 2, 1, 0, 20, 20000),
                light(102, "Lamačská cesta rovno", 2, 1, 0, 8, 20000)));
        // A stop with only a duplicated light still keeps the screen open.
        assertFalse(timer.isFinishing());
    }

    @Test
    public void unreadableLightsLeaveAWorkingScreen() throws Exception {
        TimerActivity timer = open(20000, 15000, 25000);
        ActivityController<? extends Activity> controller = host.activities.get(0);
        // Empty junction data and a null light must not crash the screen through the pause and
        // resume cycles that follow.
        controller.newIntent(new Intent(MainService.ACTION_TIMEOUT).putExtra(MainService.EXTRA_JUNCTION_DATA, "{}")
                .putExtra("all_lights", new Parcelable[]{new LightModel(light(7, "A rovno", 2, 1, 0, 8, 20000)), null}));
        // the first resume takes the new intent, the next one restores the lights
        controller.pause().resume().pause().resume().pause().stop();
    }

    int primary(ViewGroup list) {
        // Child 1 is the middle column, between the left and right ones.
        return ((LightHolder) list.getChildAt(1).getTag()).model.light_id;
    }

    String junction(TimerActivity timer) {
        return ((TextView) timer.findViewById(R.id.tv_junction)).getText().toString();
    }

    @Test
    public void menuPicksAnotherApproach() throws Exception {
        TimerActivity timer = open(20000, 15000, 25000);
        RoboMenu menu = new RoboMenu(timer);
        timer.onCreateOptionsMenu(menu);
        timer.onPrepareOptionsMenu(menu);
        Map<String, MenuItem> items = new HashMap<>();
        for (int i = 0; i < menu.size(); i++) items.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        // The menu lists approach names without their direction, and the long name appears cut
        // from the left behind "...".
        assertEquals(new HashSet<>(Arrays.asList("Nastavenia", "Mapa", "Lamačská cesta", "Brnianska",
                "...la pri Botanickej záhrade")), items.keySet());
        timer.onOptionsItemSelected(items.get("Brnianska"));
        assertEquals("Brnianska vpravo", junction(timer));
        assertEquals(111, primary(timer.findViewById(R.id.lights_list_h)));
        // Picking Brnianska sets the next timeout to its green, 30 s ahead, within one second.
        assertEquals(System.currentTimeMillis() + 30000, App.getApp().last_timeout, 1000);
    }

    @Test
    public void tapRotateRestoreAndBack() throws Exception {
        TimerActivity timer = open(20000, 15000, 25000);
        ((ViewGroup) timer.findViewById(R.id.left_lights_h)).getChildAt(0).performClick();
        assertEquals("Lamačská cesta vľavo", junction(timer));
        Configuration land = new Configuration(timer.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ActivityController<? extends Activity> controller = host.activities.get(0);
        // In landscape the screen uses the vertical list, whose children 0 and 2 are the side
        // columns.
        controller.configurationChange(land);
        ViewGroup list = timer.findViewById(R.id.lights_list_v);
        assertEquals(R.id.left_lights_v, list.getChildAt(0).getId());
        assertEquals(101, primary(list));
        assertEquals(R.id.right_lights_v, list.getChildAt(2).getId());
        assertEquals(2, ((ViewGroup) list.getChildAt(2)).getChildCount());

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A new screen rebuilt from the bundle with an empty intent must show the same approach
        // and the saved seconds.
        TimerActivity restored = Robolectric.buildActivity(TimerActivity.class, new Intent()).create(state).start().restoreInstanceState(state).get();
        assertEquals("Lamačská cesta vľavo", junction(restored));
        assertEquals("" + state.getInt("timeout"), ((TextView) restored.findViewById(R.id.tv_countdown)).getText().toString());
        // Restoring asks the service to deliver the timeout again.
        assertEquals(MainService.ACTION_REDELIVER_TIMEOUT, host.shadow.getNextStartedService().getAction());
        timer.onBackPressed();
        // Back clears the pending timeout.
        assertEquals(0, App.getApp().last_timeout);
    }
}
