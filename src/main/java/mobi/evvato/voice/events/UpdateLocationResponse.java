/*
 * Bus event holding a latitude and longitude pair, both fixed at construction and read back
 * through two getters; nothing can change them afterwards.
 */
package mobi.evvato.voice.events;

import mobi.evvato.voice.Bus;

/**
 * The device's current position in degrees.
 */
public class UpdateLocationResponse implements Bus.Event {

    private double lat;
    private double lon;

    public UpdateLocationResponse(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
