/*
 * Tests TESALockLib's facade: logged-in calls compare the stored library mode with the current
 * one, TesaLockUpdateLib creates the Openow/R5BLE folder, and openDoor reports FAILED for cards
 * imported without a login. The mode set through setMode is static and outlives a test, so
 * restoreMode puts it back to PRODUCTION after each one.
 */
package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import standin.lock.StandInLock;
import standin.webservice.LockWebService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        LockPreferences.setUserEmail(context, "user@example.com");
        LockPreferences.setLibraryMode(context, LIBRARY_MODE.TEST);

        // Current mode PRODUCTION against stored mode TEST: the logged-in call throws instead of
        // answering.
        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
        assertThrows(EnvironmentChangedException.class, () -> TESALockLib.getLoggedUserEmail(context));

        TESALockLib.setMode(LIBRARY_MODE.TEST);
        assertEquals("user@example.com", TESALockLib.getLoggedUserEmail(context));
    }

    @Test
    public void packagesFolderIsCreated() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        TesaLockUpdateLib.forceCreateFolder(activity);
        assertTrue(new File(activity.getExternalFilesDir(null), "Openow/R5BLE").isDirectory());
    }

    @Test
    public void openingWithoutATokenReportsAFailure() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes getInstance below build a new instance on this
        // test's application.
        Field instance = TESALockLib.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StandInLock.install(context, new File(LockWebService.DEFAULT_DATA_FILE));
        try {
            // The cards go straight into the database from a site notification, skipping the
            // channel login that OpenDoorTest runs first.
            DataBaseHelper.importSiteCards(context, new LockWebService().siteNotification("2047"));
            AtomicReference<TESALockLib.RESULT> result = new AtomicReference<>();
            TESALockLib.getInstance(Robolectric.buildActivity(Activity.class).get()).openDoor(context,
                    TESALockLib.getAvailableCards(context).get(0), (door, openResult, message) -> result.set(openResult));
            // Waits up to 150 rounds of 100 ms, about 15 seconds, running the main looper each
            // round so posted callbacks can deliver the result.
            for (int i = 0; i < 150 && result.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(TESALockLib.RESULT.FAILED, result.get());
        } finally {
            StandInLock.uninstall();
        }
    }
}
