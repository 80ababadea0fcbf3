package cz.galveto.dsl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.SpeedTestServer;
import cz.galveto.dsl.activities.DSLMereniRychlosti;

/**
 * README's start command: starts the backend stand-in, launches the app under Robolectric (its
 * host here) as Android's launcher would, lets the main looper run until the meter screen has
 * loaded its configuration, prints what the screen shows and saves target/screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        SpeedTestServer server = SpeedTestServer.start(0);
        try {
            Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("localhost", server.getPort());
            DSLMereniRychlosti activity = AppTestBase.launchApp().get();
            View start = activity.findViewById(R.id.start_button);
            try {
                AppTestBase.idleUntil(start::isEnabled, 20000);
            } catch (AssertionError e) {
                System.out.println("The configuration did not load.");
            }
            BottomBar bar = activity.findViewById(R.id.bottom_bar);
            System.out.println("Selected tab: " + bar.getTabAtPosition(bar.getCurrentTabPosition()).getText());
            System.out.println("Screen texts:");
            printTexts(activity.findViewById(R.id.fragment));
            System.out.println("Start button enabled: " + start.isEnabled());

            View window = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window saved as target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
