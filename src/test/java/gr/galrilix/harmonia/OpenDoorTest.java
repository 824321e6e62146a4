package gr.galrilix.harmonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solravex.tesalocklibrary.LockOpenResponse.LockMessage;
import com.solravex.tesalocklibrary.TESALockLib;
import com.solravex.tesalocklibrary.TESALockLib.RESULT;

import example.DartSide;
import io.flutter.plugin.common.MethodChannel;
import standin.lock.StandInLock;
import standin.webservice.LockWebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The openDoor job on the channel, against the web-service replacement and the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class OpenDoorTest {
    private LockWebService service;
    private MethodChannel channel;

    /**
     * Each test starts as a fresh process: the library's instance from an earlier test would keep
     * that test's application context (and its preferences) in a new test's application.
     */
    static void freshLibrary() throws ReflectiveOperationException {
        Field instance = TESALockLib.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshLibrary();
        service = new LockWebService().start();
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        StandInLock.install(RuntimeEnvironment.getApplication(), new File(LockWebService.DEFAULT_DATA_FILE));
        channel = DartSide.launch();
    }

    @After
    public void tearDown() {
        StandInLock.uninstall();
        service.stop();
        System.clearProperty("tesalock.baseUrl");
    }

    /** Logs the user in on the channel, downloads the cards and opens with the last; returns the reply. */
    private String openDoorAs(String email) throws Exception {
        Map<String, Object> args = new HashMap<>();
        // Each user gets a push token of their own, derived from the email.
        args.put("fcmToken", "token-" + email);
        DartSide.call(channel, "tesaFirebase", args);
        // Cleared so the token does not ride along on the login calls.
        args.clear();
        args.put("email", email);
        assertEquals("true", DartSide.call(channel, "requestVarificationPass", args));
        // The verification code is taken from the service's record of the last code it issued for
        // this email.
        args.put("verificationCode", service.lastCode(email));
        args.put("integrationID", 2);
        assertEquals("true", DartSide.call(channel, "emailVerification", args));
        assertEquals("true", DartSide.call(channel, "getKeysFromServer", null));
        // The site's plan is still downloading right after the import; openDoor asks to retry.
        String reply = DartSide.call(channel, "openDoor", null);
        // Up to 50 retries 100 ms apart, idling the main looper between them so the download can
        // finish; if it never does, the still-downloading reply is returned and the caller's
        // comparison fails.
        for (int i = 0; i < 50 && reply.contains("still been downloaded"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            reply = DartSide.call(channel, "openDoor", null);
        }
        return reply;
    }

    private static String reply(String door, RESULT result, LockMessage message) {
        Map<String, Object> map = new HashMap<>();
        map.put("doorNameH", door);
        // Enums travel on the channel as their ordinals.
        map.put("openResult", result.ordinal());
        map.put("lockMessage", message.ordinal());
        return map.toString();
    }

    @Test
    public void openDoorWithTheLocksKeyOpensAndReports() throws Exception {
        assertEquals(reply("Main Entrance", RESULT.COMPLETED, LockMessage.OPENED),
                openDoorAs("luis.moreno@example.com"));
        // The opening report reaches the service after the reply, so this polls up to 100 times at
        // 50 ms.
        for (int i = 0; i < 100 && service.openingReports().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(service.openingReports().isEmpty());
    }

    @Test
    public void openDoorWithAnotherKeyIsRejected() throws Exception {
        assertEquals(reply("Main Entrance", RESULT.FAILED, LockMessage.REJECTED_PERMISSION_LACK),
                openDoorAs("ana.garcia@example.com"));
    }

    @Test
    public void openDoorWithNoLockInRange() throws Exception {
        StandInLock.setInRange(false);
        String reply = openDoorAs("luis.moreno@example.com");
        // Only openResult is checked: the regex keeps its digits, and a reply without that key
        // stays whole and fails the comparison.
        assertEquals(String.valueOf(RESULT.NO_DOORS_IN_RANGE.ordinal()), reply.replaceAll(".*openResult=(\\d+).*", "$1"));
    }
}
