package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TESALockLibTest {

    @After
    public void restoreMode() {
        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
    }

    @Test
    public void loggedInCallsRefuseAnotherEnvironment() {
        Context context = RuntimeEnvironment.getApplication();
        // Logged in on the test service, as a successful registration leaves it.
        LockPreferences.setLockKey(context, "user@example.com");
        LockPreferences.setLibraryMode(context, LIBRARY_MODE.TEST);

        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
        assertThrows(EnvironmentChangedException.class, () -> TESALockLib.getLoggedUserEmail(context));

        TESALockLib.setMode(LIBRARY_MODE.TEST);
        assertEquals("user@example.com", TESALockLib.getLoggedUserEmail(context));
    }
}
