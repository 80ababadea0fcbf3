package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AboutTest extends AppTestBase {
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String open(int id) {
        click(id);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    private void about() {
        ((BottomBar) activity.findViewById(R.id.bottom_bar)).getTabAtPosition(3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void linksOpenTheirPagesAndVersionShows() {
        launch();
        idleUntil(() -> application.getConfig() != null, 20000);
        about();
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version_number)).getText().toString());
        assertEquals("market://search?q=pub:ExamplePublisher", open(R.id.link_developer));
        assertEquals("http://www.speedtest.example/", open(R.id.link_web));
        assertEquals("mailto:info@speedtest.example", open(R.id.link_email));
        assertEquals("http://endpoint.example:" + server.getPort() + "/privacy", open(R.id.link_privacy));
    }

    @Test
    public void linkThatCannotOpenShowsToast() {
        server.stop();
        launch();
        idleUntil(() -> application.getString(R.string.parse_error).equals(ShadowToast.getTextOfLatestToast()), 20000);
        about();
        String failed = application.getString(R.string.failed_to_load_url);
        click(R.id.link_privacy);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(application).checkActivities(true);
        click(R.id.link_web);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
