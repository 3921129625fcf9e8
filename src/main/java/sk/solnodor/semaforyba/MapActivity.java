/*
 * Shows a Google map with one titled marker per junction, loaded once when the screen is created.
 * onCreate takes the map from the layout's MapFragment and then runs a Loader on App.URL_MAPDATA.
 * The Loader's handler walks semafory.crossroads and adds a marker at each lat/lon, titled with
 * the junction's name. A JSON error or a failed load is only logged, and the map is left without
 * the missing markers.
 */
package sk.solnodor.semaforyba;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Junction map: one marker per junction from crossroads.php.
 */
public class MapActivity extends Activity {
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        // map is assigned before the Loader runs, because the handler writes to it.
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        new Loader(App.URL_MAPDATA, new Loader.ResultHandler() {
            @Override
            public void handle(JSONObject result, Integer responsecode) {
                try {
                    // One malformed entry throws out of the loop: markers added before it stay,
                    // and the entries after it are skipped.
                    JSONArray crossroads = result.getJSONObject("semafory").getJSONArray("crossroads");
                    for (int i = 0; i < crossroads.length(); i++) {
                        JSONObject c = crossroads.getJSONObject(i);
                        map.addMarker(new MarkerOptions()
                                .position(new LatLng(c.getDouble("lat"), c.getDouble("lon")))
                                .title(c.getString("name")));
                    }
                } catch (JSONException e) {
                    ALog.l("map", e);
                }
            }

            @Override
            public void failed(Exception e) {
                ALog.l("map", "crossroads failed " + e);
            }
        }).setActivity(this).run();
    }
}
