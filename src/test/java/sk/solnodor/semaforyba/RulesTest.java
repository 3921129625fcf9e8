/*
 * Feeds MainService.identifyMyLight hand-built junction data. It checks which light becomes
 * primary, how duplicate lights merge and when the broadcast is delayed. It then checks
 * LightModel's parcel round trip and LightHolder's text. The static helpers place lights at metre
 * offsets north of a fixed stop point and wrap them with the call fields. They also produce the
 * TIMEOUT intent that AppTest reuses.
 */
package sk.solnodor.semaforyba;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The rules that the drive jobs rest on: matching the user's light, the light model and view. */
@RunWith(Host.Runner.class)
public class RulesTest {
    @Rule
    public Host host = new Host();
    /**
     * M is degrees of latitude per metre, so metresNorth * M puts a light that many metres north
     * of LAT.
     */
    static final double LAT = 48.15385, LON = 17.14673, M = 1 / 111195.0;

    /**
     * green is stored as an absolute time, the given number of ms from now. protect starts at 0.
     */
    static JSONObject light(int id, String name, int turn, int from, int angle, double metresNorth, long green) throws JSONException {
        return new JSONObject().put("light_id", id).put("crossroad_id", 1).put("light_name", name).put("turn_type", turn)
                .put("from_direction", from).put("from_angle", angle).put("lat", LAT + metresNorth * M).put("lon", LON)
                .put("green", System.currentTimeMillis() + green).put("protect", 0);
    }

    /** the junction data as doStop hands it to identifyMyLight: stopped at LAT, LON heading north */
    static JSONObject stop(double bearing, JSONObject... lights) throws JSONException {
        long now = System.currentTimeMillis();
        // All time fields are now and local_time_diff is 0, so the device clock and the data
        // agree.
        return new JSONObject().put("current_tst", now).put("lights", new JSONArray(Arrays.asList(lights)))
                .put("call_lat", LAT).put("call_lon", LON).put("call_bearing", bearing)
                .put("location_time", now).put("local_location_time", now).put("local_time_diff", 0);
    }

    /** the TIMEOUT broadcast that doStop sends for this data */
    static Intent timeout(MainService service, JSONObject data) {
        Intent i = new Intent(service, TimeoutReceiver.class).setAction(MainService.ACTION_TIMEOUT);
        // Fails the test unless a light is matched. The tests then read all_lights and
        // current_lights from this intent.
        assertTrue(service.identifyMyLight(data, i));
        return i.putExtra(MainService.EXTRA_JUNCTION_DATA, data.toString());
    }

    static LightModel[] lights(Intent i, String key) {
        Parcelable[] p = i.getParcelableArrayExtra(key);
        // A plain cast would fail because the extra comes back as a Parcelable array, so the
        // elements are copied into a LightModel array.
        return Arrays.copyOf(p, p.length, LightModel[].class);
    }

    int primary(JSONObject data) {
        for (LightModel l : lights(timeout(host.service(), data), "current_lights")) if (l.is_primary) return l.light_id;
        // 0 means no current light was marked primary.
        return 0;
    }

    @Test
    public void matchesByAngleAndDistance() throws Exception {
        // Light 9 is the nearest, at 5 m, yet it wins in neither case below; both stops head
        // north.
        JSONObject behind = light(9, "behind", 2, 2, 180, 5, 9000);
        // a nearer light wins whatever its angle once the best match is 1.5 times farther away
        assertEquals(2, primary(stop(0, light(1, "a", 2, 1, 0, 30, 9000), light(2, "b", 1, 1, 20, 15, 9000), behind)));
        // a smaller angle does not win when it is not nearer than 1.5 times the best match
        assertEquals(1, primary(stop(0, light(1, "a", 2, 1, 20, 10, 9000), light(2, "b", 1, 1, 0, 20, 9000), behind)));
        // Heading east (90) against a light at angle 0 matches nothing.
        assertFalse(host.service().identifyMyLight(stop(90, light(1, "a", 2, 1, 0, 30, 9000)), new Intent()));
        // A turn type of 0 is not matched, even 5 m ahead.
        assertFalse(host.service().identifyMyLight(stop(0, light(1, "a", 0, 1, 0, 5, 9000)), new Intent()));
    }

    @Test
    public void preferredLightAndTurnPreference() throws Exception {
        JSONObject[] ls = {light(1, "a", 2, 1, 0, 8, 9000), light(2, "b", 1, 1, 0, 9, 9000), light(3, "c", 9, 2, 180, 5, 9000)};
        // The preferred id picks light 3 even with angle 180 and turn type 9, and both key
        // spellings are read.
        assertEquals(3, primary(stop(0, ls).put("preferred_light_id", 3)));
        assertEquals(3, primary(stop(0, ls).put("preffered_light_id", 3)));
        // Without a preference, light 1 at 8 m wins. With pref_accurate_gps off, the choice moves
        // to light 2 at 9 m.
        assertEquals(1, primary(stop(0, ls)));
        host.prefs().edit().putBoolean("pref_accurate_gps", false).commit();
        assertEquals(2, primary(stop(0, ls)));
        // the match is a copy of light 5 that came from another approach, so its approach has no light
        assertFalse(host.service().identifyMyLight(stop(0, light(5, "a", 2, 2, 180, 5, 9000), light(5, "a", 2, 1, 0, 8, 9000)), new Intent()));
    }

    @Test
    public void duplicateIdsKeepTheEarliestGreenAndProtect() throws Exception {
        // Two entries for light 1: one turns green in 9 s with protect 500, the other in 4 s with
        // protect 300.
        JSONObject data = stop(0, light(1, "a", 2, 1, 0, 8, 9000).put("protect", 500), light(1, "a", 2, 1, 0, 8, 4000).put("protect", 300));
        LightModel[] all = lights(timeout(host.service(), data), "all_lights");
        // The two entries merge into one that keeps the second entry's green and protect.
        assertEquals(1, all.length);
        assertEquals(data.getJSONArray("lights").getJSONObject(1).getLong("green"), all[0].green);
        assertEquals(300, all[0].protect);
    }

    @Test
    public void protectDelaysTheBroadcastOnlyWithAKnownBearing() throws Exception {
        Field delay = MainService.class.getDeclaredField("stopIntentDelay");
        delay.setAccessible(true);
        JSONObject data = stop(0, light(1, "a", 2, 1, 0, 8, 9000));
        // A protect 2000 ms after current_tst gives a stopIntentDelay of 2000.
        data.getJSONArray("lights").getJSONObject(0).put("protect", data.getLong("current_tst") + 2000);
        timeout(host.service(), data);
        assertEquals(2000, delay.get(host.service()));
        // The field is reset first, so the next check shows whether the call writes it rather than
        // a leftover value.
        delay.set(host.service(), 0);
        // With a negative bearing, the delay stays 0.
        data.put("call_bearing", -2);
        timeout(host.service(), data);
        assertEquals(0, delay.get(host.service()));
    }

    @Test
    public void lightModelSurvivesAParcel() throws Exception {
        LightModel m = new LightModel(light(7, "Krížna vpravo", 1, 3, 270, 10, 5000).put("protect", 42));
        m.is_primary = true;
        m.countdown = 99;
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        // Rewinds the parcel so reading starts at the first written value.
        p.setDataPosition(0);
        LightModel r = LightModel.CREATOR.createFromParcel(p);
        // countdown comes back as 0 although 99 was set, so it is not carried through the parcel.
        // crossroad_id is the 1 that light sets.
        assertEquals(Arrays.asList(7, 1, 3, 270, 1, m.green, 42L, "Krížna vpravo", m.lat, m.lon, true, 0L),
                Arrays.asList(r.light_id, r.turn_type, r.from_direction, r.from_angle, r.crossroad_id, r.green, r.protect,
                        r.light_name, r.lat, r.lon, r.is_primary, r.countdown));
    }

    @Test
    public void lightHolderShowsWholeSecondsUnlessProtected() throws Exception {
        LightHolder h = new LightHolder(new LightModel(light(1, "a", 6, 1, 0, 8, 0)));
        h.inflate(host.app, new LinearLayout(host.app));
        TextView main = new TextView(host.app);
        h.model.countdown = 12999;
        h.updateMainTimeout(main, 0);
        h.updateLightTimeout(0);
        // 12999 ms shows as 12: whole seconds, rounded down.
        assertEquals("12 12", main.getText() + " " + h.tv.getText());
        h.updateMainTimeout(main, 1);
        h.updateLightTimeout(1);
        // Passing 1 empties both texts.
        assertEquals(" ", main.getText() + " " + h.tv.getText());
        h.model.countdown = -1500;
        h.updateMainTimeout(main, 0);
        h.updateLightTimeout(0);
        // Below zero, the main text shows 0 and the light's own text stays empty.
        assertEquals("0 ", main.getText() + " " + h.tv.getText());
    }
}
