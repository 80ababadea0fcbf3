/*
 * Checks the first screen after launch: four bottom tabs from meter to about, with the meter tab
 * selected and its fragment showing the start button.
 */
package cz.galveto.dsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.roughike.bottombar.BottomBar;

import org.junit.Test;

import cz.galveto.dsl.fragments.MeterFragment;

public class LaunchTest extends AppTestBase {
    @Test
    public void launchShowsBottomBarAndMeter() {
        launch();
        BottomBar bar = activity.findViewById(R.id.bottom_bar);
        assertEquals(4, bar.getTabCount());
        assertEquals(R.id.menu_list_meter, bar.getTabAtPosition(0).getId());
        assertEquals(R.id.menu_about, bar.getTabAtPosition(3).getId());
        assertEquals(0, bar.getCurrentTabPosition());
        assertTrue(shown() instanceof MeterFragment);
        // isShown also needs every ancestor visible, so this fails if the meter layout is hidden.
        assertTrue(activity.findViewById(R.id.start_button).isShown());
    }
}
