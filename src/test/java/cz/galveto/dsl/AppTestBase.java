package cz.galveto.dsl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.SpeedTestServer;
import cz.galveto.dsl.activities.DSLMereniRychlosti;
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
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("localhost", server.getPort());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    public static ActivityController<DSLMereniRychlosti> launchApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(DSLMereniRychlosti.class, intent).setup();
    }

    protected DSLMereniRychlosti launch() {
        controller = launchApp();
        activity = controller.get();
        application = activity.application;
        return activity;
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
