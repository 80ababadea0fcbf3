/*
 * Shows a Google map with markers built from a KML document downloaded from application.kmlUrl.
 * onCreateView embeds a SupportMapFragment and, like onResume, calls setUpMapIfNeeded, which gets
 * the GoogleMap asynchronously, configures it when a location permission is granted, and starts
 * the download. The downloaded text goes to AsyncLoadKml, which parses placemarks into the shared
 * markers list on a background thread, then on the UI thread replaces the map's markers and moves
 * the camera to application.lastLocation. The three moveToLocation overloads turn a Location or
 * LatLng into one camera update that is either animated or applied at once.
 */
package cz.galveto.dsl.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetro.simpleKML.Serializer;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.Feature;
import com.calnetro.simpleKML.model.Geometry;
import com.calnetro.simpleKML.model.Kml;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import cz.galveto.dsl.R;
import cz.galveto.dsl.tools.MyApplication;

import java.util.ArrayList;

/**
 * Map showing fragment.
 */
public class MapDisplayFragment extends BaseFragment {
    /**
     * Markers parsed from the KML data.
     */
    private ArrayList<MarkerOptions> markers = new ArrayList<>();

    /**
     * Google Map instance.
     */
    private GoogleMap map;

    /**
     * Map support fragment.
     */
    private SupportMapFragment mapFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout parameters are not applied
        // against container.
        fragmentView = inflater.inflate(R.layout.map, null);

        // The map fragment is kept in a field, so a view recreated for this same fragment instance
        // puts the existing SupportMapFragment back into the layout instead of building a new map.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
        }

        // The child map fragment is placed into the R.id.fragment container of the just-inflated
        // layout; commit is asynchronous, but getMapAsync only delivers its callback once the map
        // exists.
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment, mapFragment);
        fragmentTransaction.commit();

        // Called here and again from onResume; the map == null checks keep a second request from
        // configuring the map or loading KML twice.
        setUpMapIfNeeded();

        application.trackPage(application, "/DetailMapy");

        return fragmentView;
    }

    /**
     * Fragment was resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.refreshLastKnownLocation(); // try to refresh user location
        setUpMapIfNeeded();
    }

    /**
     * Configure the map needed to show the markers.
     */
    private void setUpMapIfNeeded() {
        // Only requests a map while none has been delivered; once map is set, later calls do
        // nothing, so the KML is not reloaded on resume.
        if (map == null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // onCreateView and onResume may both ask before the map is ready; only the
                    // first answer loads the KML.
                    if (map != null) {
                        return;
                    }
                    map = googleMap;

                    if (map != null) {
                        // Without fine or coarse location permission the map is left unconfigured
                        // and no KML is requested at all.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            // map configuration
                            map.setMyLocationEnabled(true);
                            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                @Override
                                public View getInfoWindow(Marker marker) {
                                    // Returning null keeps the default window frame and asks
                                    // getInfoContents for the inner view.
                                    return null;
                                }

                                @Override
                                public View getInfoContents(Marker marker) {
                                    // Each info window inflates a fresh layout holding the
                                    // marker's title and snippet, which AsyncLoadKml filled from
                                    // the placemark name and description.
                                    View v = activity.getLayoutInflater().inflate(R.layout.info_window, null);
                                    TextView title = (TextView) v.findViewById(R.id.title);
                                    TextView snippet = (TextView) v.findViewById(R.id.description);

                                    title.setText(marker.getTitle());
                                    snippet.setText(marker.getSnippet());

                                    return v;
                                }
                            });

                            // load and parse KML file
                            Ion.with(application).load(application.kmlUrl).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                                @Override
                                public void onCompleted(Exception e, Response<String> result) {
                                    // A failed download is shown as an error; the raw KML text is
                                    // handed to a background task for parsing.
                                    if (e != null) {
                                        MyApplication.logError(e);
                                        application.showToast(application.getText(R.string.map_error), Toast.LENGTH_LONG);
                                        return;
                                    }
                                    // result.getResult() is the whole KML body as one string;
                                    // parsing it off the UI thread keeps large files from blocking
                                    // the interface.
                                    new AsyncLoadKml().execute(result.getResult());
                                }
                            });

                            // center on last known location if available
                            if (application.lastLocation != null) {
                                // Jumps without animation so the map starts on the user; after the
                                // KML loads the camera moves again, this time animated.
                                moveToLocation(application.lastLocation, false);
                            }
                        }
                    }
                }
            });
        }
    }

    private void moveToLocation(LatLng location, boolean animate) {
        // Zoom is 40% of the map's maximum; for example, a maximum of 21 gives zoom 8.4.
        moveToLocation(CameraUpdateFactory.newLatLngZoom(location, map.getMaxZoomLevel() * 0.40F), animate);
    }

    private void moveToLocation(Location location, boolean animate) {
        // Only latitude and longitude are used; accuracy, altitude and the other fields of the
        // Location are dropped.
        moveToLocation(new LatLng(location.getLatitude(), location.getLongitude()), animate);
    }

    /**
     * All camera moves end here, so map must already be set before any overload is called.
     */
    private void moveToLocation(CameraUpdate update, boolean animate) {
        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Load and parse KML data file.
     */
    class AsyncLoadKml extends AsyncTask<String, Void, Boolean> {
        /**
         * KML importer.
         */
        private Serializer kmlSerializer = new Serializer();

        /**
         * Runs on the UI thread before doInBackground, so the loading screen is visible during
         * parsing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show loading screen
            activity.showLoading();
        }

        @Override
        protected Boolean doInBackground(String... data) {
            try {
                // Cleared first so a repeated load replaces the previous markers instead of
                // appending to them.
                markers.clear();

                Kml kml = kmlSerializer.read(data[0]);

                // The root feature must be a Document and each child a Placemark; a cast failure
                // here goes to the outer catch, stops parsing and returns false, keeping the
                // markers added so far.
                for (Feature feature : ((Document) kml.getFeature()).getFeatureList()) {
                    Placemark place = (Placemark) feature;

                    for (Geometry geometry : place.getGeometryList()) {
                        try {
                            // Failures inside one geometry, such as a non-Point geometry or a
                            // missing name or description hitting trim(), are logged and only that
                            // geometry is skipped.
                            Point point = (Point) geometry;

                            LatLng position = new LatLng(point.getCoordinates().getLatitude(), point.getCoordinates().getLongitude());
                            BitmapDescriptor icon;

                            // The style URL picks the marker hue; any style not listed, including
                            // a missing one, falls through to green.
                            if ("#V".equals(place.getStyleUrl())) {
                                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED); // red
                            } else if ("#T".equals(place.getStyleUrl())) {
                                // Numeric hues are degrees on the 0–360 colour wheel accepted by
                                // defaultMarker.
                                icon = BitmapDescriptorFactory.defaultMarker(300.0F); // magenta
                            } else if ("#O".equals(place.getStyleUrl())) {
                                icon = BitmapDescriptorFactory.defaultMarker(240.0F); // blue
                            } else {
                                icon = BitmapDescriptorFactory.defaultMarker(120.0F); // green
                            }

                            markers.add(new MarkerOptions().icon(icon).title(place.getName().trim()).snippet(place.getDescription().trim()).position(position));
                        } catch (Exception e) {
                            MyApplication.logError(e);
                        }
                    }
                }
            } catch (Exception e) {
                MyApplication.logError(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Removes every marker left from an earlier load before adding the new set.
            map.clear();

            // copy markers to display
            ArrayList<MarkerOptions> newMarkers = new ArrayList<>();
            // Markers are added from a copy of the shared list that doInBackground filled.
            newMarkers.addAll(markers);

            for (MarkerOptions options : newMarkers) {
                map.addMarker(options);
            }

            // hide loading screen
            activity.hideLoading();
            // A failed parse still shows whatever markers were collected before the failure, then
            // reports the error.
            if (!result) {
                application.showToast(application.getText(R.string.map_error), Toast.LENGTH_LONG);
            }

            // centering to user location if available
            activity.refreshLastKnownLocation();
            // lastLocation is read again after the refresh request, so the animated move uses
            // whatever value it holds now.
            if (application.lastLocation != null) {
                moveToLocation(application.lastLocation, true);
            }
        }
    }
}
