package mobi.evvato.voice.tool;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import mobi.evvato.voice.App;
import mobi.evvato.voice.R;

import org.json.JSONObject;

/**
 * Reverse geocoding through the server's geocode service at the "server_url" setting (preferences "server").
 */
public class MapParser {

    /**
     * Blocks until the answer arrives. Returns null when the request fails and "" when the server
     * knows no address.
     */
    public static String loadAddressFromWeb(LatLng pos, String locale) {
        HttpURLConnection con = null;
        try {
            App app = App.getInstance();
            String server = app.getSharedPreferences("server", Context.MODE_PRIVATE).getString("server_url", app.getString(R.string.default_server_url));
            URL url = new URL(server + "/geocode?lat=" + pos.latitude + "&lng=" + pos.longitude + "&lang=" + URLEncoder.encode(locale, "UTF-8"));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return new JSONObject(new String(Tool.getBytes(con.getInputStream()), "UTF-8")).optString("address");
        } catch (Exception e) {
            App.track(e);
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
