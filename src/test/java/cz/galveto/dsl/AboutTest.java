/*
 * Checks the about tab: once the configuration loads, each link opens its page and the version
 * shows, and a link that cannot open shows a toast instead.
 */
package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends AppTestBase {
    /**
     * Clicks the view, expects a view intent as the next started activity, and returns that
     * intent's data URI as text.
     */
    private String open(int id) {
        click(id);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    @Test
    public void linksOpenTheirPagesAndVersionShows() {
        launch();
        idleUntil(() -> application.getConfig() != null, 20000);
        tab(3);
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
        tab(3);
        String failed = application.getString(R.string.failed_to_load_url);
        click(R.id.link_privacy);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // Clearing toasts stops the next assertion passing on the privacy link's toast;
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent.
        ShadowToast.reset();
        shadowOf(application).checkActivities(true);
        click(R.id.link_web);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
