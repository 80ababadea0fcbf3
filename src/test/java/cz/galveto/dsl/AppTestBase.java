package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.SpeedTestServer;
import cz.galveto.dsl.activities.DSLMereniRychlosti;
import cz.galveto.dsl.entities.GatheredData;
import cz.galveto.dsl.tools.MyApplication;

/**
 * Starts the backend stand-in for each test, points the app's Ion at it (the hosts file given to
 * the JVM points the other host names at this machine) and launches the app as the launcher does.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {
    protected SpeedTestServer server;
    protected ActivityController<DSLMereniRychlosti> controller;
    protected DSLMereniRychlosti activity;
    protected MyApplication application;

    @Before
    public void startBackend() throws Exception {
        CityGeocoder.found.clear();
        server = SpeedTestServer.start(0);
        proxy(server.getPort());
    }

    /** Points Ion's plain and TLS requests at a proxy on this machine's port. */
    protected static void proxy(int port) {
        Ion ion = Ion.getDefault(RuntimeEnvironment.getApplication());
        ion.configure().proxy("localhost", port);
        ion.getHttpClient().getSSLSocketMiddleware().enableProxy("localhost", port);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected DSLMereniRychlosti launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(DSLMereniRychlosti.class, intent).setup();
        activity = controller.get();
        application = activity.application;
        return activity;
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void tab(int position) {
        ((BottomBar) activity.findViewById(R.id.bottom_bar)).getTabAtPosition(position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Fetches one of the app's URLs from the backend stand-in, through it as proxy as Ion does. */
    protected String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", server.getPort())));
        assertEquals(200, c.getResponseCode());
        return new Scanner(c.getInputStream()).useDelimiter("\\A").next();
    }

    /** Keeps a measurement on the backend stand-in with the app's own signed results URL. */
    protected void keep(long bps, long upload, long ping, String network, double lat, double lon) throws IOException {
        GatheredData d = application.getGatheredData();
        d.bps = bps;
        d.upload = upload;
        d.ping = ping;
        d.connectionTypeVerbose = network;
        d.lat = lat;
        d.lon = lon;
        fetch(application.buildResultsUrl());
    }

    /** Lets the main looper run, as the device would, until done holds. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
