/*
 * Checks that launching MainActivity through Robolectric's full setup leaves a Capacitor bridge
 * whose plugin registered as StudyTimerActivity is an instance of StudyTimerActivityPlugin.
 */
package com.prileto.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpTheBridgeWithThePlugin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(StudyTimerActivityPlugin.class,
            activity.getBridge().getPlugin("StudyTimerActivity").getInstance().getClass());
    }
}
