package com.talrorex.mobile;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NoxApplicationTest {
    @Test
    public void manifestApplicationIsCreatedAndKeepsItsContext() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof NoxApplication);
        assertSame(RuntimeEnvironment.getApplication(), NoxApplication.getAppContext());
    }
}
