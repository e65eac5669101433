package com.mivonia.velnonor.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void applicationStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VelnonorApplication);
    }
}
