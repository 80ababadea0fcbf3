/*
 * Drives the whole app under Robolectric against the test backend held in the server field. Each
 * test launches the activity and waits with idleUntil for the start button to become enabled. It
 * then clicks start or disturbs the network, and checks views, toasts, bottom-bar tabs and
 * application state. Failures are provoked by stopping server or by calling proxy with port 1, so
 * every test also depends on the app reacting within the given idleUntil limits.
 */
package cz.galveto.dsl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import cz.galveto.dsl.entities.ConfigResponse;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.fragments.ResultsFragment;
import cz.galveto.dsl.tools.MyApplication;

public class MeasurementTest extends AppTestBase {
    /**
     * Start button of the activity, set by launchConfigured; tests that call launch() alone look
     * it up themselves.
     */
    private View start;

    private void launchConfigured() {
        launch();
        start = activity.findViewById(R.id.start_button);
        // Until the button is enabled the measurement cannot be started, so every test that clicks
        // start goes through here first.
        idleUntil(start::isEnabled, 20000);
    }

    /**
     * Searches only inside the R.id.fragment container, so the id resolves within the fragment
     * currently shown; a missing id or a view that is not a TextView throws instead of returning
     * text.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(R.id.fragment).findViewById(id)).getText().toString();
    }

    private boolean tabsEnabled() {
        // Only the tab at index 1 is checked; the tests use it as the marker for navigation being
        // locked while a measurement runs and unlocked once it ends or fails.
        return ((BottomBar) activity.findViewById(R.id.bottom_bar)).getTabAtPosition(1).isEnabled();
    }

    private void awaitToast(int res) {
        // String.valueOf turns a missing toast into the text null, so the check keeps polling
        // instead of throwing; an earlier toast with the same text also satisfies it, because only
        // the latest toast is read.
        idleUntil(() -> activity.getString(res).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20000);
    }

    @Test
    public void meterLoadsConfigurationAndReloadsOnConnectivityChange() {
        launchConfigured();
        ConfigResponse config = application.getConfig();
        // The download URL must end with the test server's port, which shows the configuration was
        // built from that server's response.
        assertTrue(config.getDownloadUrl().endsWith(":" + server.getPort() + "/download"));
        // The IP stored for the measurement must be the remote address reported in the
        // configuration.
        assertEquals(config.getRemoteAddr(), application.getGatheredData().ip);
        // Operator code, name and LTE type are set before the broadcast, so the app reads the new
        // values when it reacts to the connectivity change.
        ShadowTelephonyManager tm = shadowOf(application.telephonyManager);
        tm.setNetworkOperator("23002");
        tm.setNetworkOperatorName("O2");
        tm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued main-looper work, so the broadcast receiver has finished before the
        // synchronous checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the change, the configuration is cleared and start is disabled, while the
        // info texts already show LTE and the operator name for code 23002.
        assertNull(application.getConfig());
        assertFalse(start.isEnabled());
        assertEquals(activity.getString(R.string.lte), text(R.id.info_left));
        assertEquals(activity.getString(R.string.o2_name), text(R.id.info_right));
        // Waiting again shows the configuration is loaded anew: the result is a different object
        // from the one captured before the change.
        idleUntil(start::isEnabled, 20000);
        assertNotSame(config, application.getConfig());
    }

    @Test
    public void measurementEndsOnResultsWithProductsFromServer() throws Exception {
        launchConfigured();
        start.performClick();
        assertFalse(tabsEnabled());
        // Holds download, upload and the two max labels joined, as the meter showed them when the
        // ping phase was first seen; it is an array so the lambda can write to it.
        String[] meter = new String[3];
        idleUntil(() -> {
            // The meter[0] == null check makes the snapshot happen only on the first poll that
            // sees the ping phase; later polls just wait for the results fragment.
            if (meter[0] == null && MyApplication.currentMetric == MyApplication.SpeedMetric.PING) {
                meter[0] = text(R.id.download);
                meter[1] = text(R.id.upload);
                meter[2] = text(R.id.max_download) + text(R.id.max_upload);
                assertFalse(tabsEnabled());
                assertTrue(activity.findViewById(R.id.dynamic_view).isShown());
            }
            return shown() instanceof ResultsFragment;
        }, 60000);
        ViewGroup products = activity.findViewById(R.id.recommended_products);
        // More than one child is required because child 0 of this list is not a product, as the
        // size + 1 check below confirms.
        idleUntil(() -> products.getChildCount() > 1, 20000);
        assertTrue(tabsEnabled());
        GatheredData d = application.getGatheredData();
        assertTrue(d.bps > 0 && d.upload > 0 && d.ping >= 0);
        // The values the meter showed during ping must equal the final display strings, so
        // download and upload were already final when ping began.
        assertEquals(d.getDownloadForDisplay(), meter[0]);
        assertEquals(d.getUploadForDisplay(), meter[1]);
        assertNotEquals("5050", meter[2]);
        assertEquals(d.getDownloadForDisplay(), text(R.id.download));
        assertEquals(d.getUploadForDisplay(), text(R.id.upload));
        assertEquals(d.getPingForDisplay(), text(R.id.ping));
        // With child 0 being the extra view, the first product from the server is child 1.
        assertEquals(application.getRecommendedProducts().size() + 1, products.getChildCount());
        assertEquals(application.getRecommendedProducts().get(0).getName(),
                ((TextView) products.getChildAt(1).findViewById(R.id.plan)).getText().toString());
        // The history the server returns must contain this run's exact upload, download and ping,
        // in that key order; history is passed as the message so a failure prints it.
        String history = fetch(application.buildHistoryUrl());
        assertTrue(history, history.contains("\"upload\":" + d.upload + ",\"download\":" + d.bps + ",\"ping\":" + d.ping));
    }

    @Test
    public void failedSettingsFetchShowsParseError() {
        // Stopping the server before launch makes the settings request fail; the app must show the
        // parse_error toast and keep start disabled.
        server.stop();
        launch();
        awaitToast(R.string.parse_error);
        assertFalse(activity.findViewById(R.id.start_button).isEnabled());
    }

    @Test
    public void failedDownloadEndsInGuessToast() throws Exception {
        launchConfigured();
        // The configuration is already loaded, so stopping the server now makes the measurement
        // itself fail after start. The run ends with the guess toast and tabs enabled again.
        server.stop();
        start.performClick();
        assertFalse(tabsEnabled());
        awaitToast(R.string.guess_toast);
        assertTrue(tabsEnabled());
    }

    /** A connectivity change drops the configuration; nothing listens on port 1, so it stays lost. */
    private void loseConfiguration() {
        proxy(1);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waiting for parse_error confirms the reload was attempted and failed before the caller
        // goes on.
        awaitToast(R.string.parse_error);
    }

    @Test
    public void configurationLostDuringDownloadEndsInGuessToast() {
        launchConfigured();
        start.performClick();
        // Called right after start, so the configuration is lost during the first phase; unlike a
        // loss during ping, this ends with the guess toast.
        loseConfiguration();
        awaitToast(R.string.guess_toast);
        assertTrue(tabsEnabled());
    }

    @Test
    public void configurationLostDuringPingStillEndsOnResults() {
        launchConfigured();
        start.performClick();
        // Waits for the ping phase before dropping the configuration. Results are still shown, but
        // getRecommendedProducts stays null.
        idleUntil(() -> MyApplication.currentMetric == MyApplication.SpeedMetric.PING, 60000);
        loseConfiguration();
        idleUntil(() -> shown() instanceof ResultsFragment, 20000);
        assertTrue(tabsEnabled());
        assertNull(application.getRecommendedProducts());
    }
}
