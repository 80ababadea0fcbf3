/*
 * Hosts the main screen. A bottom tab bar swaps fragments into one container, and a Google API
 * client drives fused location updates. Each location is stored on the shared application object,
 * and a background thread looks up its city. onResume builds the location request and connects.
 * onConnected checks permission, fetches the last known location and subscribes to updates.
 * onPause unsubscribes and disconnects. Helper methods let fragments show dialogs, an interstitial
 * ad and a loading view, and enable or disable the tabs.
 */
package cz.galveto.dsl.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

import cz.galveto.dsl.R;
import cz.galveto.dsl.fragments.AboutFragment;
import cz.galveto.dsl.fragments.HistoryFragment;
import cz.galveto.dsl.fragments.MapRedirectFragment;
import cz.galveto.dsl.fragments.MeterFragment;
import cz.galveto.dsl.tools.MyApplication;
import cz.galveto.dsl.tools.SimpleCallbackListener;

import java.util.Locale;

/**
 * Implementing LocationListener lets both the last-known-location path and the update callback
 * feed the same onLocationChanged.
 */
public class DSLMereniRychlosti extends AppCompatActivity
                               implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public ActionBar actionBar;
    public BroadcastReceiver br;
    public GoogleApiClient googleApiClient;
    public LocationRequest locationRequest;
    public MyApplication application;
    private InterstitialAd interstitial;
    private BottomBar bottomBar;
    /**
     * Set by every switchToFragment call and read by onBackPressed to decide whether back leaves
     * the activity.
     */
    private Fragment currentFragment;
    private View loading;
    /**
     * Stays null until onConnected passes its permission check, which is why onPause tests it
     * before removing updates.
     */
    private LocationCallback locationCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are initialized here so that a later showInterstitial call can load an ad.
        MobileAds.initialize(this, "ADMOB_APP_ID_PLACEHOLDER");
        // The screen stays on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The theme is applied before setContentView so the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.main);

        loading = findViewById(R.id.loading);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_action_home);
            actionBar.setTitle(" ");
            actionBar.setSubtitle(R.string.meter);
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.hide(); //MeterFragment doesn't need actionBar
        }

        application = (MyApplication) getApplication();
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                // Any tab change hides a loading view that the previous fragment may have left
                // visible.
                hideLoading();
                switch (tabId) {
                    case R.id.menu_list_history:
                        actionBar.show();
                        // Each selection builds a fresh fragment instance, so fragment state is
                        // not kept across tab switches.
                        switchToFragment(new HistoryFragment());
                        break;
                    case R.id.menu_about:
                        actionBar.show();
                        switchToFragment(new AboutFragment());
                        break;
                    case R.id.menu_show_map:
                        actionBar.show();
                        switchToFragment(new MapRedirectFragment());
                        break;
                    case R.id.menu_list_meter:
                        // Unlike the other tabs, this case does not call actionBar.show().
                        switchToFragment(new MeterFragment());
                        break;
                }
            }
        });

        // The client is only built here. It connects in onResume and disconnects in onPause.
        googleApiClient = new GoogleApiClient.Builder(this)
                                             .addApi(LocationServices.API)
                                             .addConnectionCallbacks(this)
                                             .addOnConnectionFailedListener(this)
                                             .build();
    }

    public void switchToFragment(Fragment newFragment) {
        switchToFragment(newFragment, null);
    }

    public void switchToFragment(Fragment newFragment, Bundle bundle) {
        // A null fragment is ignored, and the current fragment stays in place.
        if (newFragment == null) {
            return;
        }

        // The one-argument overload passes null here, so fragments must tolerate missing
        // arguments.
        newFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment view with this fragment
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.fragment, newFragment).commit();
        // commit() only schedules the transaction, so the fragment may not be attached yet when it
        // is recorded as current.
        currentFragment = newFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // connect() returns before the connection exists. onConnected later reads locationRequest,
        // which the next lines build.
        googleApiClient.connect();

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates arrive about every 60 000 ms (one minute), and no more often than every 30 000
        // ms (30 seconds).
        locationRequest.setInterval(1000 * 60);
        locationRequest.setFastestInterval(1000 * 30);
    }

    @Override
    public void onPause() {
        // Location updates stop here; onResume connects again and onConnected requests them anew.
        if (locationCallback != null) {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        }
        googleApiClient.disconnect();
        super.onPause();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Either permission lets the code continue. When neither is granted, only coarse location
        // is requested, with request code 0, and the early return leaves updates off until
        // onRequestPermissionsResult connects again.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Check Permissions Now
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
            return;
        }

        // The last known location is delivered first, so gathered data can fill before the first
        // scheduled update arrives.
        refreshLastKnownLocation();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null && !locationResult.getLocations().isEmpty()) {
                    // Only the first location of each batch is used; the rest are dropped.
                    onLocationChanged(locationResult.getLocations().get(0));
                }
            }
        };
        // Looper.myLooper() makes results arrive on the thread that runs onConnected.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    public void refreshLastKnownLocation() {
        // Without either permission, nothing is requested and no location is delivered.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        // A successful task can still hold a null location; onLocationChanged
                        // returns early on null.
                        onLocationChanged(task.getResult());
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant results are not inspected. The current permission state is
        // queried again, and connect() is called when either permission is held.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleApiClient.connect();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null is skipped so that an empty last-known-location result leaves the stored data
        // unchanged.
        if (location == null) {
            return;
        }

        application.lastLocation = location;
        // Any exception while writing the coordinates is swallowed, and geocoding is still
        // started.
        try {
            application.getGatheredData().lat = location.getLatitude();
            application.getGatheredData().lon = location.getLongitude();
        } catch (Exception e) {
        }

        Geocoder gcd;
        try {
            // A Czech locale is preferred for addresses, with the device default as the fallback
            // if construction throws.
            gcd = new Geocoder(this, new Locale("cs", "CZ"));
        } catch (Exception e) {
            gcd = new Geocoder(this, Locale.getDefault());
        }

        // The lookup may go over the network, so it runs off the main thread.
        final Geocoder geocoder = gcd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Coordinates are read back from the gathered data, and at most one address is
                    // requested. An empty result throws on get(0), and every exception is
                    // swallowed, so the stored city keeps its earlier value. A new thread starts
                    // for each location change.
                    application.getGatheredData().city = application.getCityFromAddress(geocoder.getFromLocation(application.getGatheredData().lat, application.getGatheredData().lon, 1).get(0));
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void showQuestion(String question, String positiveLabel, SimpleCallbackListener positiveCallback, boolean shouldFinish) {
        // The short form labels the negative button with the close string, gives it no callback
        // and keeps the dialog cancelable.
        showQuestion(question, positiveLabel, positiveCallback, getString(R.string.close), null, shouldFinish, true);
    }

    public void showQuestion(String question, String positiveLabel, SimpleCallbackListener positiveCallback,
                             String negativeLabel, SimpleCallbackListener negativeCallback,
                             boolean shouldFinish, boolean cancelable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // cancelable decides whether back or an outside touch can dismiss the dialog.
        alertDialogBuilder.setCancelable(cancelable);
        alertDialogBuilder
            .setMessage(question)
            .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On the negative button, non-cancelable dialogs are cancelled explicitly. The
                    // negative callback runs if one is given, and the activity finishes when
                    // shouldFinish is set.
                    if (!cancelable) {
                        dialog.cancel();
                    }
                    if (negativeCallback != null) {
                        negativeCallback.callback();
                    }
                    if (shouldFinish) {
                        finish();
                    }
                }
            })
            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // positiveCallback is called without a null check, and the positive button
                    // never finishes the activity.
                    positiveCallback.callback();
                }
            })
            .create().show();
    }

    public void showInterstitial() {
        // Each call creates a new ad object and replaces the field. The ad shows as soon as
        // loading completes.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ADMOB_AD_UNIT_ID_PLACEHOLDER");
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        });
        // Requests from the listed test devices receive test ads.
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_1")
            .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER_2")
            .build();
        interstitial.loadAd(adRequest);
    }

    public void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loading.setVisibility(View.GONE);
    }

    public void enableTabs() {
        // Every tab is switched on or off together, for example while a fragment runs work that
        // must not be interrupted.
        for (int i = 0; i < bottomBar.getTabCount(); i++) {
            bottomBar.getTabAtPosition(i).setEnabled(true);
        }
    }

    public void disableTabs() {
        for (int i = 0; i < bottomBar.getTabCount(); i++) {
            bottomBar.getTabAtPosition(i).setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits through the default handling only from the meter fragment. Elsewhere, if tab
        // 0 is already current, the meter fragment is swapped in directly. Otherwise, selecting
        // tab 0 runs the tab listener, which also hides the loading view and switches to a new
        // MeterFragment.
        if (currentFragment instanceof MeterFragment) {
            super.onBackPressed();
        } else {
            //handle back in other fragments as meter
            if (bottomBar.getCurrentTabPosition() == 0) {
                switchToFragment(new MeterFragment());
            } else {
                bottomBar.selectTabAtPosition(0);
            }
        }
    }
}
