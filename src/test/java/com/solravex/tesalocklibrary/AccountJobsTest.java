/*
 * Exercises the plugin's "TessaLocksPlugin" method channel end to end through DartSide, with the
 * library's requests pointed at a local LockWebService by the tesalock.baseUrl property. Each test
 * starts a fresh service and channel, and login() chains the token, code request and verification
 * calls as the Dart side would. Replies come back as strings, so booleans are compared as "true"
 * and "false" and a null result as "null".
 */
package com.solravex.tesalocklibrary;

import static example.DartSide.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;

import example.DartSide;
import io.flutter.plugin.common.MethodChannel;
import standin.webservice.LockWebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account and card jobs of the "TessaLocksPlugin" channel, against the web-service replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String LUIS = "luis.moreno@example.com";
    private static final String ANA = "ana.garcia@example.com";
    private LockWebService service;
    private MethodChannel channel;

    @Before
    public void setUp() throws Exception {
        // The property points the library's requests at this freshly started service; mode is
        // reset to PRODUCTION because one test switches it.
        service = new LockWebService().start();
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
        channel = DartSide.launch();
    }

    @After
    public void tearDown() {
        // Restores the property and mode so the next test starts from the same state.
        service.stop();
        System.clearProperty("tesalock.baseUrl");
        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
    }

    /**
     * Arguments alternate key and value; keys must be Strings and the count even, or the cast or
     * the index throws.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * The code is taken from the service's record of the last mailed code, so the login needs no
     * mailbox; returns the verification reply.
     */
    private String login(String email) throws Exception {
        call(channel, "tesaFirebase", args("fcmToken", "device-" + email));
        call(channel, "requestVarificationPass", args("email", email));
        return call(channel, "emailVerification", args("email", email, "verificationCode", service.lastCode(email), "integrationID", 1));
    }

    @Test
    public void verificationLogsInWithTheMailedCodeOnly() throws Exception {
        assertEquals("null", call(channel, "mode", args("isProduction", false)));
        assertEquals("device-1", call(channel, "tesaFirebase", args("fcmToken", "device-1")));
        assertEquals("false", call(channel, "requestVarificationPass", args("email", "nobody@example.com")));
        assertEquals("true", call(channel, "requestVarificationPass", args("email", LUIS)));
        String code = service.lastCode(LUIS);
        // Always differs from the real code: the value is incremented modulo one million and
        // zero-padded, so "999999" becomes "000000".
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);

        assertEquals("false", call(channel, "emailVerification", args("email", LUIS, "verificationCode", wrong, "integrationID", 1)));
        assertEquals("false", call(channel, "amILoggedIn", null));
        assertEquals("true", call(channel, "emailVerification", args("email", LUIS, "verificationCode", code, "integrationID", 1)));
        assertEquals("true", call(channel, "amILoggedIn", null));
        assertEquals(LUIS, call(channel, "getLoggedUserEmail", null));
        // Verification registered the token saved by tesaFirebase as the user's device.
        assertEquals(Collections.singletonList("device-1"), service.devicesOf(LUIS));

        // Logged in on the test service: switching to production refuses the account.
        call(channel, "mode", args("isProduction", true));
        assertTrue(call(channel, "getLoggedUserEmail", null).startsWith("error"));
        // An unknown method name gets "not implemented".
        assertEquals("not implemented", call(channel, "noSuchMethod", null));
    }

    @Test
    public void keysFromServerAreStoredWithLogoAndPlan() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("true", login(ANA));
        assertEquals("true", call(channel, "getKeysFromServer", null));
        // The plan and the logo arrive after the reply; both end up on the stored site.
        DataBaseHelper helper = new DataBaseHelper(context);
        DatabaseSite site = helper.findActiveSiteByRemoteId("1001");
        // The plan and logo arrive later, so the site is read again each round, polling every 20
        // ms for up to 10 s while idling the main looper.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
                && (site.getCrossScript() == null || !site.hasLoadedHeader()); site = helper.findActiveSiteByRemoteId("1001")) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(site.hasLoadedHeader());

        String cards = call(channel, "getAvailableCards", null);
        assertTrue(cards, cards.contains("siteId=1001") && cards.contains("siteType=SITE") && cards.contains("name=Main entrance"));
        assertTrue(cards, cards.contains("siteId=2047") && cards.contains("siteType=HOTEL") && cards.contains("name=Room 204"));

        // Expected bytes come from the service's own data file.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(LockWebService.DEFAULT_DATA_FILE)), "UTF-8"));
        String logo = data.getJSONObject("logos").getString("1001");
        // The logo value is cut after its first comma before decoding; without a comma indexOf
        // gives -1 and the whole string is decoded.
        assertArrayEquals(Base64.getDecoder().decode(logo.substring(logo.indexOf(',') + 1)),
                Files.readAllBytes(new File(context.getFilesDir(), "site_1001_logo.png").toPath()));
        assertArrayEquals(HexManager.hexStringToByteArray(data.getJSONObject("plans").getString("PLN-1001-7")), site.getCrossScript());

        // Reading the card's logo closes the file.
        final boolean[] closed = {false};
        // Wraps the context so the stream opened for the logo records when it is closed.
        Context tracking = new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
                return new FileInputStream(new File(getFilesDir(), name)) {
                    @Override
                    public void close() throws IOException {
                        closed[0] = true;
                        super.close();
                    }
                };
            }
        };
        assertTrue(TESALockLib.getAvailableCards(context).get(0).getHeaderLogo(tracking, new View(context)) != null);
        assertTrue(closed[0]);
    }

    @Test
    public void logoutRemovesTheDevice() throws Exception {
        assertEquals("true", login(LUIS));
        // Logout removes the device from the user's record on the service and clears the local
        // login.
        assertEquals("true", call(channel, "logout", null));
        assertTrue(service.devicesOf(LUIS).isEmpty());
        assertEquals("false", call(channel, "amILoggedIn", null));
    }
}
