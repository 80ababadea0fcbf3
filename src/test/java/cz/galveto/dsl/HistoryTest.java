package cz.galveto.dsl;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import cz.galveto.dsl.fragments.HistoryFragment;

public class HistoryTest extends AppTestBase {
    /**
     * Waits until a new HistoryFragment shows either its list or its empty view, meaning the fetch
     * has ended; comparing with the old fragment stops an earlier screen from counting.
     */
    View openHistory() {
        Fragment old = shown();
        activity.findViewById(R.id.menu_list_history).performClick();
        idleUntil(() -> shown() != old && shown() instanceof HistoryFragment
                && (shows(shown(), android.R.id.list) || shows(shown(), android.R.id.empty)), 20000);
        return shown().getView();
    }

    static boolean shows(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds row i through the adapter and joins its six texts, each followed by '|':
     * timestamp|network|download|upload|ping|location|.
     */
    String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {R.id.timestamp, R.id.network, R.id.download_speed, R.id.upload_speed, R.id.ping_speed, R.id.location}) {
            s.append(((TextView) v.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void historyListsKeptMeasurementsNewestFirst() throws Exception {
        CityGeocoder.place("Brno", "Brno-venkov");
        launch();
        idleUntil(activity.findViewById(R.id.start_button)::isEnabled, 20000);
        SimpleDateFormat sdf = new SimpleDateFormat("d. M. yyyy, kk:mm");
        // Rows are compared with the minute before and after keeping, so a minute change in
        // between still passes.
        String before = sdf.format(System.currentTimeMillis());
        // The geocoder finds nothing at 0,0, so the place shows Neznámé like the upload of 0 and
        // ping of -1; 12345678 bps shows as 12.3 Mbit/s, and the place is the district, not the
        // city.
        keep(950, 0, -1, "EDGE", 0, 0);
        keep(12345678, 250000, 35, "LTE", 49.19, 16.6);
        String after = sdf.format(System.currentTimeMillis());
        View history = openHistory();
        assertEquals(View.GONE, history.findViewById(android.R.id.empty).getVisibility());
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        String[] want = {"|localhost LTE|12.3 Mbit/s|250 kbit/s|35 ms|Brno-venkov|", "|localhost EDGE|0.95 kbit/s|Neznámé|Neznámé|Neznámé|"};
        for (int i = 0; i < 2; i++) {
            String r = row(list, i);
            assertTrue(r, r.equals(before + want[i]) || r.equals(after + want[i]));
        }
    }

    @Test
    public void historyEmptyWhenNoneOrFetchFails() {
        launch();
        idleUntil(activity.findViewById(R.id.start_button)::isEnabled, 20000);
        View history = openHistory();
        assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, history.findViewById(android.R.id.list).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        server.stop();
        activity.findViewById(R.id.menu_list_meter).performClick();
        history = openHistory();
        assertEquals(View.VISIBLE, history.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, history.findViewById(android.R.id.list).getVisibility());
        assertTrue(ShadowToast.showedToast(application.getString(R.string.connection_error)));
    }
}
