// Stand-in for the Google Maps renderer's GoogleMap: a plain view whose x/y map linearly to longitude/latitude around the camera target (360/2^zoom degrees across), with markers and info windows.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private OnMapClickListener onMapClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMarkerClickListener onMarkerClick;
    private InfoWindowAdapter adapter;
    private FrameLayout view;
    private Marker shown;
    private View window;

    GoogleMap() {
        paint.setColor(Color.RED);
    }

    View createView(Context context) {
        view = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) tap(e.getX(), e.getY());
                return true;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                for (Marker m : markers) {
                    float[] p = point(m.getPosition());
                    canvas.drawCircle(p[0], p[1], radius() / 2, paint);
                }
            }
        };
        view.setWillNotDraw(false);
        return view;
    }

    private float radius() {
        return 24 * view.getResources().getDisplayMetrics().density;
    }

    private double degreesPerPixel() {
        return 360 / Math.pow(2, camera.zoom) / view.getWidth();
    }

    /**
     * Latitude is linear in y here; the real map uses Web Mercator, so away from the equator
     * positions differ.
     */
    private LatLng latLng(float x, float y) {
        double d = degreesPerPixel();
        return new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) * d,
                camera.target.longitude + (x - view.getWidth() / 2f) * d);
    }

    private float[] point(LatLng ll) {
        double d = degreesPerPixel();
        return new float[]{(float) (view.getWidth() / 2f + (ll.longitude - camera.target.longitude) / d),
                (float) (view.getHeight() / 2f - (ll.latitude - camera.target.latitude) / d)};
    }

    private void tap(float x, float y) {
        for (Marker m : markers) {
            float[] p = point(m.getPosition());
            if (Math.abs(p[0] - x) < radius() && Math.abs(p[1] - y) < radius()) {
                // On false the real map also centres the camera on the marker; this stub only
                // opens the info window.
                if (onMarkerClick == null || !onMarkerClick.onMarkerClick(m)) m.showInfoWindow();
                return;
            }
        }
        hideInfoWindow(shown);
        if (onMapClick != null) onMapClick.onMapClick(latLng(x, y));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Does nothing here; on the real map this turns on the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClick = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.adapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options.getPosition(), options.getTitle());
        markers.add(m);
        if (view != null) view.invalidate();
        return m;
    }

    /**
     * The camera jumps at once here; the real map animates to the new position over time.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        if (view != null) view.invalidate();
    }

    /** For Marker.remove(). */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
        if (view != null) view.invalidate();
    }

    /** For Marker.showInfoWindow(): the adapter's view (or the title) on top of the map; a tap on it is an info window click. */
    public void showInfoWindow(final Marker marker) {
        if (view == null) return;
        hideInfoWindow(shown);
        shown = marker;
        View w = adapter == null ? null : adapter.getInfoWindow(marker);
        if (w == null && adapter != null) w = adapter.getInfoContents(marker);
        if (w == null) {
            w = new TextView(view.getContext());
            ((TextView) w).setText(marker.getTitle());
        }
        // The adapter may have hidden the window meanwhile.
        if (shown != marker) return;
        window = w;
        w.setOnClickListener(v -> {
            if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(marker);
        });
        // The real map draws the window as an image above the marker; here the live view sits at
        // top centre, so its own widgets take touches.
        view.addView(w, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    /** For Marker.hideInfoWindow(). */
    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != shown) return;
        shown = null;
        if (window != null) view.removeView(window);
        window = null;
    }
}
