/*
 * Tests the map screen against a Robolectric shadow geocoder whose answers and requested locale
 * each test sets through static fields. located() gives the emulated GPS a fix, starts the app's
 * dispatcher and services, and waits on the bus until a location response has been posted. Tests
 * then open the map, tap its view and read the address shown in the user-name text view. Clicking
 * that text picks the place and finishes the screen with latitude, longitude and description
 * extras, except when a shared place is only being viewed.
 */
package mobi.evvato.voice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.evvato.voice.events.ForceLocationEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AcMap: pick a place to share, view a shared one, jump to my position. */
@Config(shadows = MapTest.DeviceGeocoder.class)
public class MapTest extends AppTestBase {

    /** The device's geocoder: it knows what a test tells it and notes the language it was asked in. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the shadow instance created by the screen and the test see the same value:
         * the locale passed to the last geocoder constructed.
         */
        static Locale locale;
        /**
         * Returned as is for every reverse lookup. The same list object is handed out, so a test
         * that adds to it changes what later lookups return.
         */
        static List<Address> known;

        @Implementation
        protected void __constructor__(Context ctx, Locale l) {
            locale = l;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return known;
        }
    }

    @Before
    public void knowNothing() {
        // An empty list makes the device lookup find nothing. The tests that wait for the Kyiv or
        // London addresses without adding a place depend on that.
        DeviceGeocoder.known = new ArrayList<>();
    }

    /** The GPS has a fix; a resumed main screen asks the service for it. */
    private void located(double lat, double lng) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        pref().edit().putBoolean("eula_accepted", true).commit();
        App.startDispatcher();
        startServices();
        AtomicBoolean got = new AtomicBoolean();
        Bus.Subscriber s = evt -> got.set(true);
        // Registers for the response before posting the request, so a reply that comes at once is
        // not missed. Unregistering afterwards keeps this subscriber from hearing later location
        // traffic.
        Bus.getInstance().register(s, "UpdateLocationResponse");
        Bus.getInstance().post(new ForceLocationEvent());
        waitFor("the position", got::get);
        Bus.getInstance().unregister(s);
    }

    private View map(Activity a) {
        // The map is a framework fragment, so it is found through getFragmentManager and not a
        // support manager.
        return a.getFragmentManager().findFragmentById(R.id.mapFragment).getView();
    }

    private void tap(View v, float x, float y) {
        // Down and up at the same coordinates with no move in between, which the map takes as a
        // single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private String window(Activity a) {
        TextView tv = a.findViewById(R.id.tvUserName);
        // Returns null when the screen has no such view, so waits can test for a text before it
        // exists.
        return tv == null ? null : tv.getText().toString();
    }

    /** An address the device's geocoder knows, a line each. */
    private static Address place(String... lines) {
        // Lines are set by index from 0, so place("Volodymyrska St", "Kyiv", "Ukraine") has the
        // street at index 0 and the country at index 2.
        Address a = new Address(Locale.US);
        for (int i = 0; i < lines.length; i++)
            a.setAddressLine(i, lines[i]);
        return a;
    }

    @Test
    public void pickAPlaceReturnsItWithItsAddress() throws Exception {
        located(50.4501, 30.5234);
        AcMap a = open(AcMap.class).get();
        waitFor("my place's address", () -> "Khreshchatyk St, Kyiv".equals(window(a)));
        View v = map(a);
        // A quarter of the way into the view is away from its centre, so the picked point differs
        // from the GPS fix. The last two asserts check this: within 0.01 degrees of it, but not
        // equal.
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        // The geocoder still returns an empty list here, and the wait expects the same street as
        // for the fix.
        waitFor("the web's address", () -> "Khreshchatyk St, Kyiv".equals(window(a)));
        DeviceGeocoder.known.add(place("Volodymyrska St", "Kyiv", "Ukraine"));
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        // Once the geocoder knows a place, the text is set without waiting and shows only the
        // first address line.
        assertEquals("Volodymyrska St", window(a));
        a.findViewById(R.id.tvUserName).performClick();
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        // The description joins the first two address lines with a comma and no space; the country
        // line is dropped.
        assertEquals("Volodymyrska St,Kyiv", r.getStringExtra("description"));
        assertEquals(50.4501, r.getDoubleExtra("latitude", 0), 0.01);
        assertNotEquals(50.4501, r.getDoubleExtra("latitude", 0), 0.0);
    }

    /** Away from the places the server keeps (Lisbon), the address is the point's coordinates. */
    @Test
    public void pickAPlaceAnywhere() throws Exception {
        located(38.72, -9.14);
        AcMap a = open(AcMap.class).get();
        waitFor("my place's address", () -> "38.72000, -9.14000".equals(window(a)));
        View v = map(a);
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        // The tapped point gives a different coordinate text, so waiting for any other non-null
        // text is enough.
        waitFor("the tapped place's address", () -> window(a) != null && !"38.72000, -9.14000".equals(window(a)));
        a.findViewById(R.id.tvUserName).performClick();
        Intent r = shadowOf(a).getResultIntent();
        // The description is the returned latitude and longitude with five decimals in the root
        // locale; the fix 38.72, -9.14 reads as "38.72000, -9.14000".
        assertEquals(String.format(Locale.ROOT, "%.5f, %.5f", r.getDoubleExtra("latitude", 0), r.getDoubleExtra("longitude", 0)),
                r.getStringExtra("description"));
    }

    @Test
    public void viewASharedPlaceShowsItsDescription() {
        // my_location set to false, together with coordinates and a description, opens the screen
        // to view a shared place.
        AcMap a = open(AcMap.class, new Intent(app, AcMap.class).putExtra("my_location", false)
                .putExtra("latitude", 51.508).putExtra("longitude", -0.1281).putExtra("description", "Meet here")).get();
        assertEquals("Meet here", window(a));
        a.findViewById(R.id.tvUserName).performClick();
        // While viewing, clicking the text picks nothing and the screen stays open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void jumpToMyPositionPicksIt() throws Exception {
        located(50.4501, 30.5234);
        AcMap a = open(AcMap.class).get();
        DeviceGeocoder.known.add(place("Volodymyrska St", "Kyiv", "Ukraine"));
        View v = map(a);
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        assertEquals("Volodymyrska St", window(a));
        // A new fix arrives while the screen is open, and the select button moves the marker to
        // it.
        located(51.508, -0.1281);
        a.findViewById(R.id.bSelectLocation).performClick();
        // The tapped place's address does not stay with my position.
        waitFor("my position's address", () -> "Trafalgar Square, London".equals(window(a)));
        a.findViewById(R.id.tvUserName).performClick();
        assertEquals(51.508, shadowOf(a).getResultIntent().getDoubleExtra("latitude", 0), 0);
        assertEquals(-0.1281, shadowOf(a).getResultIntent().getDoubleExtra("longitude", 0), 0);
        assertEquals("Trafalgar Square, London", shadowOf(a).getResultIntent().getStringExtra("description"));
    }

    /** F14: with no position stored yet, the place found later can still be picked. */
    @Test
    public void pickWorksWhenThePositionComesLater() throws Exception {
        AcMap a = open(AcMap.class).get();
        // With no fix yet the screen shows the location error toast but stays open.
        assertEquals(a.getString(R.string.error_my_location), ShadowToast.getTextOfLatestToast());
        located(51.508, -0.1281);
        a.findViewById(R.id.bSelectLocation).performClick();
        waitFor("the marker's address", () -> "Trafalgar Square, London".equals(window(a)));
        a.findViewById(R.id.tvUserName).performClick();
        assertTrue(a.isFinishing());
        assertEquals("Trafalgar Square, London", shadowOf(a).getResultIntent().getStringExtra("description"));
    }

    /** A two-line address has no city, so the city of the place tapped before does not stay. */
    @Test
    public void aTwoLineAddressTakesNoEarlierCity() {
        AcMap a = open(AcMap.class).get();
        DeviceGeocoder.known.add(place("Volodymyrska St", "Kyiv", "Ukraine"));
        View v = map(a);
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        // Replacing the only entry changes what the next tap finds: a street line and a country
        // line.
        DeviceGeocoder.known.set(0, place("Oak St", "UK"));
        tap(v, v.getWidth() / 4f, v.getHeight() / 4f);
        a.findViewById(R.id.tvUserName).performClick();
        // Only the street comes back, with no comma after it.
        assertEquals("Oak St", shadowOf(a).getResultIntent().getStringExtra("description"));
    }

    /** A map left for another screen hears no more of my position. */
    @Test
    public void aPausedMapLeavesTheBus() {
        open(AcMap.class).pause();
        // Pausing alone, without destroying the screen, must take it off the bus.
        assertFalse(Bus.getInstance().isRegistered("AcMap"));
    }

    /** F13: with no language chosen, addresses are asked for in the device's. */
    @Test
    public void addressesComeInTheDeviceLanguageWhenNoneIsChosen() throws Exception {
        located(50.4501, 30.5234);
        open(AcMap.class);
        // The shadow constructor recorded the locale; "en" is the test device's default language.
        assertEquals("en", DeviceGeocoder.locale.getLanguage());
    }
}
