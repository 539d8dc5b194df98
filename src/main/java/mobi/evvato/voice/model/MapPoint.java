/*
 * Holds one map point read from JSON keys "lt", "lg" and "t", and places it on a GoogleMap as an
 * azure marker titled with its label. Missing coordinates stay 0.0 and a missing label stays null.
 */
package mobi.evvato.voice.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.evvato.voice.App;

import org.json.JSONObject;

public class MapPoint {

    private double lat, lon;
    private String label;

    public MapPoint(JSONObject jo) {
        if (jo.has("lt")) {
            lat = jo.optDouble("lt");
        }
        if (jo.has("lg")) {
            lon = jo.optDouble("lg");
        }
        if (jo.has("t")) {
            label = jo.optString("t");
        }
    }

    public void setToMap(GoogleMap map) {
        LatLng ll = new LatLng(lat, lon);
        map.addMarker(new MarkerOptions()
                .position(ll)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                .title(label));
        // Logs the position only after addMarker has returned.
        App.log("marker " + ll + " added");
    }
}
