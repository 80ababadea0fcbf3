/*
 * Runs full measurements through the UI and checks what ResultsFragment shows and does: results
 * texts, the share chooser, product links, restart, and the rating prompt. The first test sets
 * permissions, operator, network type, a CityGeocoder place and a GPS fix before the run, so every
 * results field has a known expected value. It then restarts from the results screen and waits for
 * a second results fragment. The second test creates ResultsFragment instances directly and
 * records which of them open a rating dialog.
 */
package cz.galveto.dsl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.galveto.dsl.entities.ConfigResponse;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.fragments.MeterFragment;
import cz.galveto.dsl.fragments.ResultsFragment;
import cz.galveto.dsl.tools.MyApplication;

public class ResultsTest extends AppTestBase {
    /**
     * Unlike MeasurementTest's helper, this reads from the view of whatever fragment shown()
     * returns.
     */
    String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /**
     * Accepts only a results fragment other than old whose product list has more than one child.
     * Passing null accepts the first one; passing the previous fragment waits for the one the
     * restarted run produces.
     */
    void awaitResults(Fragment old) {
        idleUntil(() -> shown() instanceof ResultsFragment && shown() != old
                && ((ViewGroup) shown().getView().findViewById(R.id.recommended_products)).getChildCount() > 1, 90000);
    }

    @Test
    public void measurementShowsResultsSharesAndRestarts() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Location and phone-state permissions are granted up front, so the operator and location
        // set below are readable by the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("23003");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Registers Brno and Brno-venkov with CityGeocoder; later the test expects Brno in
        // info_right and Brno, in the share text.
        CityGeocoder.place("Brno", "Brno-venkov");
        launch();
        Location loc = new Location("gps");
        loc.setLatitude(49.19);
        loc.setLongitude(16.6);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        View start = activity.findViewById(R.id.start_button);
        idleUntil(start::isEnabled, 20000);
        start.performClick();
        awaitResults(null);
        GatheredData d = application.getGatheredData();
        assertTrue(d.bps > 0 && d.upload > 0);
        assertEquals(d.getDownloadForDisplay(), text(R.id.download));
        assertEquals(d.getUploadForDisplay(), text(R.id.upload));
        // Ping is checked against the raw value followed by ms, not against getPingForDisplay.
        assertEquals(d.ping + " ms", text(R.id.ping));
        // Code 23003 must show the provider name checked here, and NETWORK_TYPE_LTE must show as
        // LTE; the IP is the loopback address of the local backend.
        assertEquals("Vodafone", text(R.id.provider));
        assertEquals("LTE", text(R.id.network));
        assertEquals("127.0.0.1", text(R.id.ip));
        // Only the prefix is compared: today's numeric date including the year. Whatever follows
        // it is not checked.
        assertTrue(text(R.id.info_left).startsWith(DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE)));
        assertEquals("Brno", text(R.id.info_right));

        shown().getView().findViewById(R.id.share).performClick();
        // Sharing goes through a chooser. The real share intent is its EXTRA_INTENT, whose text
        // fills share_text with the device model, the df2-formatted speed in Mbit/s, the city with
        // a comma, the provider with the network, and a provider hashtag.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(String.format(app.getString(R.string.share_text), Build.MODEL,
                        MyApplication.df2.format(d.getMbps()) + " Mbit/s", "Brno,", "Vodafone LTE", "#Vodafone"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Child 1 is the first product, because child 0 of the list is not a product.
        View product = ((ViewGroup) shown().getView().findViewById(R.id.recommended_products)).getChildAt(1);
        product.performClick();
        String url = application.getRecommendedProducts().get(0).getUrl();
        assertTrue(url.startsWith("http://endpoint.example/produkty/"));
        // The first click starts an activity whose data is the product URL.
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric throws when no activity resolves an intent. The
        // second click therefore reaches the app's error path and must show the url_error toast.
        shadowOf(app).checkActivities(true);
        product.performClick();
        assertEquals(app.getString(R.string.url_error), ShadowToast.getTextOfLatestToast());

        ConfigResponse config = application.getConfig();
        Fragment results = shown();
        // Restart clears the configuration at once. Then the meter reappears with start hidden,
        // and a new configuration object is loaded.
        results.getView().findViewById(R.id.restart).performClick();
        assertNull(application.getConfig());
        idleUntil(() -> shown() instanceof MeterFragment && !activity.findViewById(R.id.start_button).isShown(), 20000);
        assertNotNull(application.getConfig());
        assertNotSame(config, application.getConfig());
        awaitResults(results);
        // Two measurements are counted: the first run and the one that followed restart.
        assertEquals(2, application.getMeasuresCount());
        assertEquals(application.getGatheredData().getDownloadForDisplay(), text(R.id.download));
    }

    @Test
    public void rateQuestionOn3rd8th13thUntilRated() {
        launch();
        idleUntil(activity.findViewById(R.id.start_button)::isEnabled, 20000);
        // Shows a results fragment 14 times, and the dialog must appear on the 3rd, 8th and 13th
        // only. Before the 14th, the count jumps to 17, which checks that no dialog appears once
        // the app is rated.
        for (int n = 1; n <= 14; n++) {
            if (n == 14) {
                application.setMeasuresCount(17);
            }
            // The reset makes getLatestAlertDialog return only a dialog opened for this fragment.
            ShadowAlertDialog.reset();
            Fragment f = new ResultsFragment();
            activity.switchToFragment(f);
            idleUntil(() -> shown() == f, 5000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("count " + n, n == 3 || n == 8 || n == 13, dialog != null && dialog.isShowing());
            if (dialog != null) {
                // Declining on the 3rd and 8th must leave isRated false; accepting on the 13th
                // must set it and start the store intent checked below.
                dialog.getButton(n == 13 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                idleUntil(() -> !dialog.isShowing(), 2000);
                assertEquals(n == 13, application.isRated());
            }
        }
        // The started activity must be the market details page for the app's package, opened by
        // the positive answer.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=cz.galveto.dsl", market.getDataString());
    }
}
