package cz.galveto.dsl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * README's start command: AppTestBase starts the backend stand-in and launches the app under
 * Robolectric (its host here) as Android's launcher would; this lets the main looper run until the
 * meter screen has loaded its configuration, prints what the screen shows and saves
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        View start = activity.findViewById(R.id.start_button);
        try {
            idleUntil(start::isEnabled, 20000);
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
