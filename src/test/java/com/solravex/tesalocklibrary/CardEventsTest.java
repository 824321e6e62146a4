/*
 * Calls the library's Java API directly and through its push and job services, against a local
 * LockWebService reached via the tesalock.baseUrl property. Site ids reported by the registered
 * CardsChangeReceiver and by PushService are collected in three lists, and waitFor polls a
 * condition while idling the main looper until it holds or ten seconds pass. Some tests import
 * site notifications straight into the database with DataBaseHelper.importSiteCards to set up
 * stored cards without a login; others log in as Ana and refresh from the service.
 */
package com.solravex.tesalocklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import standin.webservice.LockWebService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The library calls other callers use: card broadcasts, site edits, push messages and the job services. */
@RunWith(RobolectricTestRunner.class)
public class CardEventsTest {
    private static final String ANA = "ana.garcia@example.com";
    private Context context;
    /**
     * Site ids reported as added, changed and deleted, filled by both the receiver and
     * PushService.
     */
    private final List<String> added = new ArrayList<>();
    private final List<String> changed = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();
    private boolean loggedOut;
    private LockWebService service;

    /** Receives the push messages as an app's subclass does. */
    public static class PushService extends FireBaseMessagingService {
        /**
         * Robolectric creates the service itself, so the test instance is reached through this
         * static field, set before the service is built.
         */
        static CardEventsTest test;

        @Override
        public void onCardsChanged(ArrayList<SiteCard> sites) {
            test.changed.addAll(ids(sites));
        }

        @Override
        public void onCardsDeleted(ArrayList<SiteCard> sites) {
            test.deleted.addAll(ids(sites));
        }

        @Override
        public void onCardsAdded(ArrayList<SiteCard> sites) {
            test.added.addAll(ids(sites));
        }
    }

    /**
     * Registered only by logInAndRefresh; tearDown unregisters it in every test.
     */
    private final TESALockLib.CardsChangeReceiver receiver = new TESALockLib.CardsChangeReceiver() {
        @Override
        public void onCardsChanged(ArrayList<SiteCard> cards) {
            changed.addAll(ids(cards));
        }

        @Override
        public void onCardsAdded(ArrayList<SiteCard> cards) {
            added.addAll(ids(cards));
        }

        @Override
        public void onLoggedOut() {
            loggedOut = true;
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = new LockWebService().start();
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        TESALockLib.setMode(LIBRARY_MODE.PRODUCTION);
    }

    @After
    public void tearDown() {
        TESALockLib.unregisterCardsChangeReceiver(context, receiver);
        service.stop();
        System.clearProperty("tesalock.baseUrl");
    }

    static List<String> ids(List<SiteCard> cards) {
        List<String> ids = new ArrayList<>();
        for (SiteCard card : cards)
            ids.add(card.getSiteId());
        return ids;
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper so posted callbacks run; one more
     * idle after the loop runs work posted just as the condition turned true, and the final assert
     * fails on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Logs in as Ana, registers the receiver and refreshes the cards. */
    private void logInAndRefresh() throws Exception {
        // done[0] is set by the code request's callback and done[1] by verification's; each call
        // is awaited before the next one starts.
        final boolean[] done = new boolean[2];
        TESALockLib.saveToken(context, "device-t5");
        TESALockLib.sendVerificationRequestCode(ANA, ok -> done[0] = ok);
        waitFor(() -> done[0]);
        TESALockLib.requestEmailVerification(context, ANA, service.lastCode(ANA), 1, ok -> done[1] = ok);
        waitFor(() -> done[1]);

        TESALockLib.registerCardsChangeReceiver(context, receiver);
        refresh();
    }

    private void refresh() throws Exception {
        final boolean[] done = new boolean[1];
        // Only onRefresh ends the wait; an error leaves done false, so waitFor fails after ten
        // seconds.
        TESALockLib.refreshCardsRemotely(context, new TESALockLib.onRefreshCardsRemotely() {
            @Override
            public void onRefresh() {
                done[0] = true;
            }

            @Override
            public void onError(String err) {
            }
        });
        waitFor(() -> done[0]);
    }

    @Test
    public void refreshBroadcastsTheNewCards() throws Exception {
        logInAndRefresh();
        // The added broadcast is awaited on its own after the refresh callback.
        waitFor(() -> added.size() == 2);
        // Both cards, 1001 then 2047, are reported as changed and as added.
        assertEquals(Arrays.asList("1001", "2047"), changed);
        assertEquals(Arrays.asList("1001", "2047"), added);
    }

    @Test
    public void everyRefreshSyncsAndLastYearsSyncDatesAreDue() throws Exception {
        logInAndRefresh();
        // Day-first format; the stored sync dates are checked as strings equal to today's
        // formatted date.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        String today = format.format(new Date());
        BooleanSupplier synced = () -> today.equals(LockPreferences.getWeeklySyncDate(context)) && today.equals(LockPreferences.getDailySyncDate(context));
        waitFor(synced);
        // Last synced a year ago less a day: a year boundary lies between then and now.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.YEAR, -1);
        last.add(Calendar.DAY_OF_YEAR, 1);
        // Both stored dates are set back before the next refresh, which must bring both to today
        // again.
        LockPreferences.setWeeklySyncDate(context, format.format(last.getTime()));
        LockPreferences.setDailySyncDate(context, format.format(last.getTime()));
        refresh();
        waitFor(synced);
    }

    @Test
    public void lateFullMessageKeepsTheKeysAndNullOtaKeyClearsIt() throws Exception {
        JSONObject site = service.siteNotification("1001");
        site.remove("user_plan_id");
        site.remove("site_logo");
        // Each import gets a copy of the JSON, so the put calls never change site itself.
        DataBaseHelper.importSiteCards(context, new JSONObject(site.toString()).put("timestamp", 100));
        DataBaseHelper.importSiteCards(context, new JSONObject(site.toString()).put("type", "2").put("timestamp", 300));
        // This message carries timestamp 200, older than the 300 already imported, and its "00"
        // key must not replace the stored open key.
        DataBaseHelper.importSiteCards(context, new JSONObject(site.toString()).put("timestamp", 200).put("tesa_key", "00"));
        DataBaseHelper helper = new DataBaseHelper(context);
        assertEquals(site.getString("tesa_key"), helper.findActiveSiteByRemoteId("1001").getOpenKey());

        // A newer message with an explicit JSON null for ota_key clears the stored value.
        DataBaseHelper.importSiteCards(context, new JSONObject(site.toString()).put("timestamp", 400).put("ota_key", JSONObject.NULL));
        assertNull(helper.findActiveSiteByRemoteId("1001").getOtaKey());
    }

    @Test
    public void anotherDeviceOfTheUserLogsThisOneOut() throws Exception {
        logInAndRefresh();
        waitFor(() -> added.size() == 2);

        // The other phone's app asks for a code and registers its device with it.
        assertEquals(200, new UserInfoTask(ANA).request().getInt("responseCode"));
        JSONObject otherDevice = new JSONObject().put("deviceId", "device-t5-other")
                .put("fkUser", new JSONObject().put("email", ANA).put("confirmationCode", service.lastCode(ANA)));
        // Posts the other device's registration, with the code just mailed, straight to the
        // service's device endpoint with a 20 s timeout.
        assertEquals(200, new HttpRequestTask(TESALockLib.getBaseUrl() + "LOCKS/ws/", "device", 20000,
                "API_USER", "API_PASSWORD").sendRequest(otherDevice).getInt("responseCode"));

        // The next refresh must log this device out: the receiver's onLoggedOut fires and the
        // stored cards are gone.
        refresh();
        waitFor(() -> loggedOut);
        assertFalse(TESALockLib.amILoggedIn(context));
        assertTrue(TESALockLib.getAvailableCards(context).isEmpty());
    }

    @Test
    public void renamedSiteKeepsItsNameAndDeletedSiteIsHidden() throws Exception {
        DataBaseHelper.importSiteCards(context, service.siteNotification("1001"));
        DataBaseHelper.importSiteCards(context, service.siteNotification("2047"));
        ArrayList<SiteCard> cards = TESALockLib.getAvailableCards(context);

        // Relies on getAvailableCards listing 1001 before 2047, the import order.
        TESALockLib.overrideSiteName(context, cards.get(0), "Front door");
        TESALockLib.deleteSite(context, cards.get(1));
        cards = TESALockLib.getAvailableCards(context);
        // Only the renamed site is still listed, under the overriding name.
        assertEquals(Arrays.asList("1001"), ids(cards));
        assertEquals("Front door", cards.get(0).getSiteName());
    }

    @Test
    public void pushMessageTellsTheCallbacksAndNewTokenIsSaved() throws Exception {
        PushService.test = this;
        PushService push = Robolectric.buildService(PushService.class).create().get();
        JSONObject site = service.siteNotification("1001");
        // RemoteMessage data is a string map, so every field of the site JSON is copied as a
        // string.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = site.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, site.getString(key));
        }
        // The receiver is not registered in this test, so the lists are filled by PushService's
        // overrides only.
        push.onMessageReceived(new RemoteMessage(data));
        assertEquals(Arrays.asList("1001"), changed);
        assertEquals(Arrays.asList("1001"), added);
        assertTrue(deleted.isEmpty());
        assertEquals(Arrays.asList("1001"), ids(TESALockLib.getAvailableCards(context)));

        // The new token is stored as the device id.
        push.onNewToken("token-2");
        assertEquals("token-2", LockPreferences.getDeviceId(context));
    }

    @Test
    @Config(qualifiers = "ar")
    public void reportJobUploadsTheStoredReports() throws Exception {
        // An OPENED response with no state; the extra data {0x0A, 0x1B} is expected upstream as
        // the hex text "0A1B".
        LockOpenResponse opened = new LockOpenResponse(new byte[]{1}, null, LockOpenResponse.LockMessage.OPENED);
        DataBaseHelper.saveOpeningReport(context, "1001", LockOpenResponse.withExtraData(opened, new byte[]{0x0A, 0x1B}));
        JobReportLockData job = Robolectric.buildService(JobReportLockData.class).create().get();

        // true from onStartJob means the work goes on elsewhere; the shadow reports when
        // jobFinished is called and whether a reschedule was asked for.
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals(1, service.openingReports().size());
        assertEquals("1001", service.openingReports().get(0).getString("SiteID"));
        assertEquals("0A1B", service.openingReports().get(0).getString("OpeningsData"));
        assertTrue(service.openingReports().get(0).getString("Timestamp").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Uploaded reports are removed from the local store.
        assertTrue(DataBaseHelper.getOpeningReports(context).isEmpty());
    }

    @Test
    public void failedPlanDownloadIsRetriedByTheJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JSONObject site = service.siteNotification("1001");
        // With the service stopped the plan download fails, and the import leaves job 18 pending
        // and the site still needing its plan.
        service.stop();
        DataBaseHelper.importSiteCards(context, site);
        waitFor(() -> scheduler.getPendingJob(18) != null);
        assertNotNull(DataBaseHelper.findSiteNeedingCrossScript(context));

        service.start();
        // The property is set again from the restarted service's reported address before the job
        // runs.
        System.setProperty("tesalock.baseUrl", service.getBaseUrl());
        JobDownloadCrossScript job = Robolectric.buildService(JobDownloadCrossScript.class).create().get();
        assertTrue(job.onStartJob(null));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertNull(DataBaseHelper.findSiteNeedingCrossScript(context));
        // The stored plan must equal the service's plan bytes, compared as hex text.
        assertEquals("0107E903E8000000010100000A1F3C00FFFF00000201000007001500FF7F0000",
                com.bratevio.bluetoothlowenergy.hexUtil.HexManager.byteArrayToString(
                        new DataBaseHelper(context).findActiveSiteByRemoteId("1001").getCrossScript()));
    }

    @Test
    public void planJobFinishesWhenAnotherDownloadServedTheSite() throws Exception {
        JSONObject site = service.siteNotification("1001");
        site.remove("user_plan_id");
        site.remove("site_logo");
        DataBaseHelper.importSiteCards(context, site);
        DataBaseHelper helper = new DataBaseHelper(context);
        DatabaseSite stored = helper.findActiveSiteByRemoteId("1001");
        // A plan link is set by hand on a site imported without one, so the site needs a download.
        stored.setCrossScriptLink("PLN-1001-7");
        helper.saveSite(stored);

        // The flag makes the job find a download already running; half a second later the link is
        // cleared, as if that download had served the site, the flag is released, and the job must
        // then finish.
        PlanDownloadTask.isLoading().set(true);
        JobDownloadCrossScript job = Robolectric.buildService(JobDownloadCrossScript.class).create().get();
        assertTrue(job.onStartJob(null));
        Thread.sleep(500);
        stored.setCrossScriptLink(null);
        helper.saveSite(stored);
        PlanDownloadTask.isLoading().set(false);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }
}
