// Stand-in for the Google Maps renderer's BitmapDescriptor.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
