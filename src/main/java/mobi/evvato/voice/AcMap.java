/*
 * Lets the user view a map position or pick one. When the "my_location" extra is true (the
 * default), the map starts at the location stored in preferences. A tap moves a single marker, and
 * the point is reverse-geocoded into a description and a city. Tapping the info window returns the
 * coordinates and text as the result. Otherwise the screen only shows the position and description
 * from the intent extras. When the platform geocoder yields no description, the address is fetched
 * from the web on App.tm and handed back to the UI thread through updateInfoWindow.
 */
package mobi.evvato.voice;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import mobi.evvato.voice.events.UpdateLocationResponse;
import mobi.evvato.voice.tool.MapParser;
import mobi.evvato.voice.tool.Tool;

public class AcMap extends BaseActivity implements View.OnClickListener, Bus.Subscriber {

    private GoogleMap map;
    /**
     * User's own position: starts from the extras, is replaced by the stored preferences in pick
     * mode, and is later updated by UpdateLocationResponse events.
     */
    private LatLng myPosition;
    /**
     * The point currently marked; it is the one returned in the result and the one passed to the
     * web address lookup.
     */
    private LatLng curPosition;
    private Marker curMarker;
    /**
     * Address text for curPosition; null or empty means none is known yet, which sends the info
     * window path to the web lookup.
     */
    private String description;
    /**
     * Second address line, appended after a comma in the result description.
     */
    private String city;
    private String locale;
    /**
     * True for pick mode, where the map reacts to taps and the info window returns a result; false
     * for view-only mode.
     */
    private boolean isMyPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call);

        // Locale for reverse geocoding and the web address lookup; the device's when none is stored.
        locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", Locale.getDefault().getLanguage());

        findViewById(R.id.bSelectLocation).setOnClickListener(this);
        findViewById(R.id.bBack).setOnClickListener(this);

        // Defaults to true, so an intent without this extra opens pick mode.
        isMyPosition = getIntent().getBooleanExtra("my_location", true);

        // Both points start at the extras, with 0 when absent; in pick mode they are overwritten
        // from preferences just below.
        curPosition = myPosition = new LatLng(getIntent().getDoubleExtra("latitude", 0),
                getIntent().getDoubleExtra("longitude", 0));

        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
        // The built-in location button, zoom controls, compass and location layer are turned off;
        // the bSelectLocation button recenters on the user instead.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.setMyLocationEnabled(false);

        if (isMyPosition) {
            // Coordinates are stored as strings and parsed with Double.valueOf; missing keys give
            // "0", so 0.0.
            curPosition = myPosition = new LatLng(Double.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("location_latitude", "0")),
                    Double.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("location_longitude", "0")));
            // (0,0) is treated as "location unknown": a toast warns, but the screen stays open,
            // and the camera below zooms out to level 1 without a marker.
            if (myPosition.latitude == 0 && myPosition.longitude == 0) {
                Tool.showToast(this, getString(R.string.error_my_location));
            }

            Geocoder gcd = new Geocoder(this, new Locale(locale));
            List<Address> addresses;

            try {
                addresses = gcd.getFromLocation(curPosition.latitude, curPosition.longitude, 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address.getMaxAddressLineIndex() > 0) {
                        description = address.getAddressLine(0);
                        if (address.getMaxAddressLineIndex() > 1)
                            city = address.getAddressLine(1);
                    } else {
                        description = null;
                        city = null;
                    }
                } else {
                    description = null;
                    city = null;
                }
            } catch (IOException e) {
                // A geocoder I/O failure is reported to App.track and treated like "no address".
                App.track(e);
                description = null;
                city = null;
            }

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Each tap replaces the marked point; the marker and camera follow it.
                    curPosition = latLng;

                    // The previous marker is removed so only one marker is ever on the map.
                    if (curMarker != null)
                        curMarker.remove();

                    curMarker = map.addMarker(new MarkerOptions().position(latLng).
                            icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)));

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(curPosition)      // Sets the center of the map to the selected point
                            .zoom(16)                  // Sets the zoom
                            .bearing(0)                // Sets the orientation of the camera to north
                            .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                            .build();                   // Creates a CameraPosition from the builder

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    Geocoder gcd = new Geocoder(AcMap.this, new Locale(locale));
                    List<Address> addresses;

                    try {
                        addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
                        if (addresses.size() > 0) {
                            Address address = addresses.get(0);
                            if (address.getMaxAddressLineIndex() > 0) {
                                description = address.getAddressLine(0);
                                // city is reset here, so a city from an earlier tap never sticks
                                // to a new point.
                                city = address.getMaxAddressLineIndex() > 1 ? address.getAddressLine(1) : null;
                            } else {
                                description = null;
                                city = null;
                            }
                        } else {
                            description = null;
                            city = null;
                        }
                    } catch (IOException e) {
                        App.track(e);
                        description = null;
                        city = null;
                    }

                    // Without a geocoded address, the lookup runs on App.tm's worker and the
                    // window opens later through updateInfoWindow; otherwise the window opens now
                    // and is built by the adapter below.
                    if (description == null || description.length() == 0) {
                        App.tm.exec(new Runnable() {
                            @Override
                            public void run() {
                                String address = MapParser.loadAddressFromWeb(curPosition, locale);
                                updateInfoWindow(address);
                            }
                        });
                    } else
                        curMarker.showInfoWindow();
                }
            });

            // Installed only in pick mode; in view mode, tapping the info window does nothing.
            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Intent intent = new Intent();
                    intent.putExtra("latitude", curPosition.latitude);
                    intent.putExtra("longitude", curPosition.longitude);
                    // Example: description "1 Main St" and city "Springfield" give "1 Main
                    // St,Springfield". A city alone gives ",Springfield", and both empty give "".
                    intent.putExtra("description", (Tool.isEmptyString(description) ? "" : description) + (Tool.isEmptyString(city) ? "" : ("," + city)));
                    AcMap.this.setResult(RESULT_OK, intent);
                    AcMap.this.finish();
                }
            });

        } else {
            // View mode: the text comes from the extras, and no tap listener is installed, so the
            // marker stays at the starting point.
            description = getIntent().getStringExtra("description");
        }

        // getInfoWindow always returns a view, so the map uses it as the whole window and never
        // asks getInfoContents.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                View view = LayoutInflater.from(AcMap.this).inflate(R.layout.side_menu_main_account, null);
                if (isMyPosition) {
                    if (description != null && description.length() != 0)
                        ((TextView) view.findViewById(R.id.tvUserName)).setText(description);
                    else {
                        // In pick mode with no address, the window is hidden and a web lookup
                        // starts; updateInfoWindow reopens the window once text arrives.
                        curMarker.hideInfoWindow();
                        App.tm.exec(new Runnable() {
                            @Override
                            public void run() {
                                String address = MapParser.loadAddressFromWeb(curPosition, locale);
                                updateInfoWindow(address);
                            }
                        });
                    }
                } else {
                    // View mode always uses the friend background and the extras' description.
                    view.findViewById(R.id.tvUserName).setBackgroundResource(R.drawable.friend_location);
                    ((TextView) view.findViewById(R.id.tvUserName)).setText(description);
                }
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false keeps the map's default marker-click behaviour of centering on
                // the marker and opening its info window.
                return false;
            }

        });

        CameraPosition.Builder build = new CameraPosition.Builder()
                .target(myPosition)      // Sets the center of the map to the initial position
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(30);                   // Sets the tilt of the camera to 30 degrees
        // An unknown (0,0) start shows the whole world at zoom 1 with no marker; a known start
        // gets zoom 16 and a marker.
        if (myPosition.latitude == 0 && myPosition.longitude == 0)
            build.zoom(1);
        else {
            build.zoom(16);

            curMarker = map.addMarker(new MarkerOptions().position(myPosition).
                    icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)));
            // Same "look up or show now" choice as for a map tap, applied to the starting point.
            if (description == null || description.length() == 0) {
                App.tm.exec(new Runnable() {
                    @Override
                    public void run() {
                        String address = MapParser.loadAddressFromWeb(curPosition, locale);
                        updateInfoWindow(address);
                    }
                });
            } else
                curMarker.showInfoWindow();
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(build.build()));
    }

    /**
     * Called from the App.tm worker. It stores the looked-up text and switches to the UI thread,
     * either to open the window (the adapter now finds a description) or to toast an error when
     * the text is empty.
     */
    private void updateInfoWindow(String address) {
        description = address;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (description != null && description.length() != 0) {
                    curMarker.showInfoWindow();
                } else {
                    Toast.makeText(AcMap.this, getString(R.string.error_address), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only while resumed, so location updates during a pause are not seen.
        Bus.getInstance().register(this, UpdateLocationResponse.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    @Override
    public void onEvent(Bus.Event evt) {
        if (evt instanceof UpdateLocationResponse) {
            UpdateLocationResponse event = (UpdateLocationResponse) evt;
            if (isMyPosition) {
                // Only the stored point changes; the marker and camera move when bSelectLocation
                // is tapped.
                myPosition = new LatLng(event.getLat(), event.getLon());
            }
        }

    }

    @Override
    public void onClick(View v) {
        App.sendEvent("OnClick", v.getId());

        switch (v.getId()) {
            case R.id.bSelectLocation: {
                // The same (0,0) rule as at start: with no known location the button only warns.
                if (myPosition.latitude == 0 && myPosition.longitude == 0) {
                    Tool.showToast(this, getString(R.string.error_my_location));
                } else {
                    curPosition = myPosition;

                    if (curMarker != null)
                        curMarker.remove();

                    curMarker = map.addMarker(new MarkerOptions().position(myPosition).
                            icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)));

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(myPosition)      // Sets the center of the map to the user's position
                            .zoom(16)                  // Sets the zoom
                            .bearing(0)                // Sets the orientation of the camera to north
                            .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                            .build();                   // Creates a CameraPosition from the builder

                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    // Clearing both makes the adapter call triggered by showInfoWindow find no
                    // description; in pick mode it then starts the web lookup for the new point.
                    description = city = null;
                    curMarker.showInfoWindow();
                }
                break;
            }
            case R.id.bBack: {
                finish();
                break;
            }
        }

    }
}
