package com.solravex.tesalocklibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bratevio.bluetoothlowenergy.tasks.BluetoothTask;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance singleton
 */
public final class TESALockLib {
    /**
     * A one-element array lets setMode change the mode while the field stays final. It chooses the
     * base URL and the mode sent at registration.
     */
    private static final LIBRARY_MODE[] libraryModes = new LIBRARY_MODE[]{LIBRARY_MODE.PRODUCTION};
    private static final AtomicBoolean refreshInProgress = new AtomicBoolean(false);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    private static TESALockLib instance = null;
    private static String appVersion = null;
    private final ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();

    private BleLockScanner bleScanner = null;
    private final MODE mode;
    private boolean doorsInRange = false;
    private OnDoorsOnRangeChangedListener doorsRangeListener;
    private DeviceInRangeListener deviceListener;

    // prevent their instantiation outside this class
    private TESALockLib(Context context, final MODE mode) {
        this.mode = mode;
        bleScanner = new BleLockScanner(context);
        this.bleScanner.setCountListener(new BleLockScanner.DeviceCountListener() {
            @Override
            public void onCountChanged(int count) {
                // The range flag is updated on every count change in every mode, but the listener
                // is told only when the flag flips and only in STAY_SCANNING. Counts 0, 2, 3, 0
                // give one call with true at 2 and one with false at 0.
                boolean doorsInRangeStatusChanged = TESALockLib.this.doorsInRange != count > 0;
                TESALockLib.this.doorsInRange = count > 0;
                if (doorsInRangeStatusChanged && TESALockLib.this.doorsRangeListener != null && mode == MODE.STAY_SCANNING) {
                    TESALockLib.this.doorsRangeListener.onDoorsOnRangeChanged(TESALockLib.this.doorsInRange);
                }
            }
        });
        this.bleScanner.setListener(new BleLockScanner.DeviceListener() {
            @Override
            public void onDeviceFound(DeviceInfo info) {
                DeviceInfo deviceToRemove = null;
                // Devices are matched by address, so the list holds at most one entry per address
                // and the newest info replaces the old one. The listener is told on every find,
                // repeats included.
                synchronized (TESALockLib.this.devices) {
                    for (DeviceInfo device : TESALockLib.this.devices) {
                        if (device.getAddress().equals(info.getAddress())) {
                            deviceToRemove = device;
                            break;
                        }
                    }
                    if (deviceToRemove != null) {
                        TESALockLib.this.devices.remove(deviceToRemove);
                    }
                    TESALockLib.this.devices.add(info);
                }
                if (TESALockLib.this.deviceListener != null) {
                    TESALockLib.this.deviceListener.onDeviceAdded(info);
                }
            }

            @Override
            public void onDeviceLost(DeviceInfo info) {
                DeviceInfo deviceToRemove = null;
                synchronized (TESALockLib.this.devices) {
                    for (DeviceInfo device : TESALockLib.this.devices) {
                        if (device.getAddress().equals(info.getAddress())) {
                            deviceToRemove = device;
                            break;
                        }
                    }
                    if (deviceToRemove != null) {
                        TESALockLib.this.devices.remove(deviceToRemove);
                    }
                }
                // The listener is told even when the lost device was not in the list.
                if (TESALockLib.this.deviceListener != null) {
                    TESALockLib.this.deviceListener.onDeviceRemoved(info);
                }
            }
        });
    }

    private static void requireLogin(Context context) throws EnvironmentChangedException {
        if (!amILoggedIn(context)) {
            return;
        }
        LIBRARY_MODE savedMode = LockPreferences.getLibraryMode(context);
        // This runs only when logged in. It throws when the mode saved at login differs from the
        // current one, so calling setMode after login makes every method that calls requireLogin
        // throw. Callers declare no throws clause, so the exception is unchecked.
        if (savedMode != libraryModes[0]) {
            throw new EnvironmentChangedException(savedMode, libraryModes[0]);
        }
    }


    /**
     * @param appVersion Send a version for your app (Android supports a String as the version name)
     */
    public static void setAppVersion(String appVersion) {
        TESALockLib.appVersion = appVersion;
    }

    /**
     * @param mode Change between test and production mode
     */
    public static void setMode(LIBRARY_MODE mode) {
        // Changing the mode after login makes requireLogin throw.
        TESALockLib.libraryModes[0] = mode;
    }

    static String getBaseUrl() {
        // The system property tesalock.baseUrl, when set, replaces both hosts (a service on this machine).
        String baseUrl = System.getProperty("tesalock.baseUrl");
        if (baseUrl != null) return baseUrl;
        return libraryModes[0] == LIBRARY_MODE.PRODUCTION ? "https://lock-services.example/" : "https://test.lock-services.example/";
    }

    private static void checkAppVersion(final Context context) {
        // The version is reported once per version string. The flag is set only on success, so a
        // failed report is retried on the next startScanning.
        if (appVersion != null && !LockPreferences.hasFlag(context, appVersion)) {
            AppVersionUpdateTask task = new AppVersionUpdateTask(context, appVersion) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                protected void handleResponse(JSONObject jsonResponse) {
                    if (isSuccessful(jsonResponse)) {
                        LockPreferences.setFlag(context, TESALockLib.appVersion);
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * Refresh the cards by downloading the remote notifications sent by the server (app remove, site credentials updates, etc...)
     * It's recommended to run this method when entering into your app
     * (OnStart, OnResume, etc...)
     * Remember this method uses Internet connection and may take long to finish
     *
     * @param context  Context of your app
     * @param listener Listener to receive the result. You may optionally send null
     */
    public static void refreshCardsRemotely(final Context context, final onRefreshCardsRemotely listener) {
        TESALockLib.syncDueData(context);
        // Without a stored token no request is made, and the listener is never called.
        if (LockPreferences.getDeviceId(context) != null) {
            DeleteNotificationTask task = new DeleteNotificationTask(context) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                protected void handleResponse(JSONObject jsonResponse) {
                    if (jsonResponse.has("")) {
                        // The first payload that fails stops the loop. The rest are skipped, and
                        // only onError reaches the listener.
                        try {
                            JSONArray jsonNotification = jsonResponse.getJSONArray("");
                            for (int i = 0; i < jsonNotification.length(); i++) {
                                handleCardPush(context, jsonNotification.getJSONObject(i).getString("Payload"));
                            }
                            if (listener != null) {
                                listener.onRefresh();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (listener != null) {
                                listener.onError(ex.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                }
            };
            task.execute();
        }
    }

    private static void handleCardPush(Context context, String payload) {
        try {
            JSONObject notificationPayload = new JSONObject(payload).getJSONObject("data");
            if (DatabaseSite.hasSiteIdAndName(notificationPayload)) {
                // The card list is read before and after the import, so the two diffs below can
                // report removed and new cards. Broadcasts go out in this order: changed, deleted,
                // added.
                ArrayList<SiteCard> oldCards = getAvailableCards(context);
                ArrayList<SiteCard> modifiedCards = DataBaseHelper.importSiteCards(context, notificationPayload);
                if (modifiedCards.size() > 0) {
                    broadcastCardsChanged(context, modifiedCards);
                }
                ArrayList<SiteCard> newCards = getAvailableCards(context);
                broadcastCardsDeleted(context, diffCards(oldCards, newCards));
                broadcastCardsAdded(context, diffCards(newCards, oldCards));
            } else if (DatabaseSite.shouldCleanDb(notificationPayload)) {
                // This branch clears the database and reports a logout to receivers. It runs only
                // when the payload has no site id and name.
                DataBaseHelper helper = new DataBaseHelper(context.getApplicationContext());
                helper.clearDatabase(context);
                broadcastLoggedOut(context);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // cards of the first list whose id is not in the second list
    private static ArrayList<SiteCard> diffCards(ArrayList<SiteCard> newCards, ArrayList<SiteCard> oldCards) {
        ArrayList<SiteCard> cardsDifference = new ArrayList<>();
        for (SiteCard newCard : newCards) {
            boolean found = false;
            for (SiteCard oldCard : oldCards) {
                // A card with a null id never matches, so it is always part of the result. Old ids
                // {1, 2} and new ids {2, 3} give deleted [1] and added [3].
                if (newCard.getCardId() != null && oldCard.getCardId() != null && newCard.getCardId().intValue() == oldCard.getCardId().intValue()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                cardsDifference.add(newCard);
            }
        }
        return cardsDifference;
    }

    private static void syncDueData(final Context context) {
        TesaLockLogger.initFlags(context);
        // The check and the set happen under one lock, so two calls made at the same time cannot
        // both get past this point.
        synchronized (refreshInProgress) {
            if (refreshInProgress.get()) {
                return;
            }
            refreshInProgress.set(true);
        }
        // runs the weekly and the daily sync tasks when they are due
        final String lastWeeklySyncDate = LockPreferences.getWeeklySyncDate(context);
        final String lastDailySyncDate = LockPreferences.getDailySyncDate(context);
        // Both tasks need a stored user email. Without it neither sync task runs, but pending
        // openings are still uploaded below.
        boolean shouldRun = LockPreferences.getUserEmail(context) != null;
        boolean shouldRunWeekly = shouldRun;
        if (shouldRun && lastWeeklySyncDate != null) {
            // SimpleDateFormat is not thread-safe, so every parse and format of the shared
            // instance is done under this lock.
            synchronized (dateFormat) {
                try {
                    Date lastRun = dateFormat.parse(lastWeeklySyncDate);
                    Calendar lastRunCalendar = Calendar.getInstance();
                    lastRunCalendar.setTime(lastRun);
                    Date now = new Date();
                    Calendar nowCalendar = Calendar.getInstance();
                    nowCalendar.setTime(now);
                    // Whole weeks elapsed since the start of the last run's week, so a new week
                    // gives at least 1, across a year boundary too. A last run in week 10 and now
                    // in week 11 gives 1, so the weekly task runs.
                    lastRunCalendar.set(Calendar.DAY_OF_WEEK, lastRunCalendar.getFirstDayOfWeek());
                    int weeks = (int) ((nowCalendar.getTimeInMillis() - lastRunCalendar.getTimeInMillis()) / (7 * 24 * 60 * 60 * 1000L));
                    shouldRunWeekly = weeks >= 1;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (shouldRunWeekly) {
            DateSyncTask task = new DateSyncTask(context, 0) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                protected void handleResponse(JSONObject jsonResponse) {
                    if (isSuccessful(jsonResponse)) {
                        String now;
                        synchronized (dateFormat) {
                            now = dateFormat.format(new Date());
                        }
                        // The date is stored only on success, so after a failed request the next
                        // call treats the sync as still due.
                        LockPreferences.setWeeklySyncDate(context, now);
                    }
                    synchronized (refreshInProgress) {
                        refreshInProgress.set(false);
                    }
                }
            };
            task.execute();
        } else {
            synchronized (refreshInProgress) {
                refreshInProgress.set(false);
            }
        }

        // shouldRun is reused here. A missing daily sync date keeps the value from the email check, so
        // the daily task runs.
        if (shouldRun && lastDailySyncDate != null) {
            synchronized (dateFormat) {
                try {
                    Date lastRun = dateFormat.parse(lastDailySyncDate);
                    Calendar lastRunCalendar = Calendar.getInstance();
                    lastRunCalendar.setTime(lastRun);
                    Date now = new Date();
                    Calendar nowCalendar = Calendar.getInstance();
                    nowCalendar.setTime(now);
                    // Whole days elapsed since the start of the last run's day, so a new day gives
                    // at least 1, across a year boundary too. Day 45 and day 46 give 1, so the
                    // daily task runs.
                    int days = (int) ((nowCalendar.getTimeInMillis() - lastRunCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000L));
                    shouldRun = days >= 1;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        if (shouldRun) {
            DateSyncTask task = new DateSyncTask(context, 1) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                protected void handleResponse(JSONObject jsonResponse) {
                    if (isSuccessful(jsonResponse)) {
                        String now;
                        synchronized (dateFormat) {
                            now = dateFormat.format(new Date());
                        }
                        LockPreferences.setDailySyncDate(context, now);
                    }
                    synchronized (refreshInProgress) {
                        refreshInProgress.set(false);
                    }
                }
            };
            task.execute();
        } else {
            synchronized (refreshInProgress) {
                refreshInProgress.set(false);
            }
        }
        // This upload runs on every call that gets past the guard, whether or not either sync task
        // was started.
        OpeningsUploadTask.uploadPendingOpenings(context);
    }

    /**
     * Initiate the TESALockLib in MODE.SCAN_WHEN_OPENING
     *
     * @return by returning the only One Instance of TESALockLib you can trigger the 'openDoor()'method
     */
    public static TESALockLib getInstance(Activity activity) {
        // The first context and mode are kept for the life of the process. This overload does not
        // start the due-data sync, unlike the Context overload.
        if (instance == null)
            instance = new TESALockLib(activity, MODE.SCAN_WHEN_OPENING);
        return instance;
    }

    /**
     * Initiate the TESALockLib
     *
     * @param context Context of your app
     * @return by returning the only One Instance of TESALockLib you can trigger the 'openDoor()'method
     */
    @SuppressWarnings("unused")
    public static TESALockLib getInstance(Context context) {
        // The sync is attempted on every call, even when the instance already exists.
        TESALockLib.syncDueData(context);
        if (instance == null)
            instance = new TESALockLib(context, MODE.SCAN_WHEN_OPENING);
        return instance;
    }

    /**
     * Initiate the TESALockLib
     *
     * @param mode - IMPORTANT Any mode different than MODE.SCAN_WHEN_OPENING throws an IllegalArgumentException
     * @return by returning the only One Instance of TESALockLib you can trigger the 'openDoor()'method
     * @deprecated Use getInstance(Context) instead
     */
    @Deprecated
    public static TESALockLib getInstance(Activity activity, MODE mode) {
        // Only SCAN_WHEN_OPENING is accepted. The call is passed on to getInstance(Activity).
        if (mode != MODE.SCAN_WHEN_OPENING)
            throw new IllegalArgumentException("The only available mode is MODE.MODE.SCAN_WHEN_OPENING. Please change your parameter or use the 'TESALockLib getInstance(Activity activity)' method");
        return getInstance(activity);
    }

    /**
     * @param email            user email
     * @param responseListener Listener to receive the result. You may optionally send null
     */
    @SuppressWarnings("unused")
    public static void sendVerificationRequestCode(final String email, final OnWebserviceResponseReceivedListener responseListener) {
        UserInfoTask task = new UserInfoTask(email) {
            @Override
            protected void onPostExecute(Object json) {
                handleResponse((JSONObject) json);
            }

            protected void handleResponse(JSONObject jsonResponse) {
                // The base handling runs before the listener is told.
                super.onPostExecute(jsonResponse);
                if (responseListener != null) {
                    responseListener.onWebserviceResponseReceived(isSuccessful(jsonResponse));
                }
            }
        };
        task.execute();
    }

    /**
     * Sync the site logo with the server
     *
     * @param context Context of your app
     * @param site    site to sync
     */
    static void downloadSiteImage(final Context context, final DatabaseSite site) {
        SiteLogoTask task = new SiteLogoTask(site) {
            @Override
            protected void onPostExecute(Object json) {
                handleResponse((JSONObject) json);
            }

            protected void handleResponse(JSONObject jsonResponse) {
                super.onPostExecute(jsonResponse);

                ArrayList<SiteCard> changedCards = new ArrayList<>();
                changedCards.add(new SiteCard(site));

                DataBaseHelper helper = new DataBaseHelper(context);
                try {
                    DatabaseSite storedSite = helper.findActiveSiteByRemoteId(site.getRemoteId());
                    if (jsonResponse.has("img") && storedSite != null) {
                        // The img value is split at commas and the second part is decoded as
                        // Base64. For example, "data:image/png;base64,AAAA" yields "AAAA". A value
                        // with no comma makes base64[1] throw.
                        String[] base64 = jsonResponse.getString("img").split(",");
                        // The file name comes from the site passed in. The stored site only gets
                        // that name and the loaded flag after the write succeeds.
                        FileOutputStream fileOutputStream = context.openFileOutput(site.getHeaderLogo(), Context.MODE_PRIVATE);
                        fileOutputStream.write(Base64.decode(base64[1], Base64.DEFAULT));
                        fileOutputStream.close();
                        storedSite.setHasLoadedHeader(true);
                        storedSite.setHeaderLogo(site.getHeaderLogo());
                        helper.saveSite(storedSite);
                    }
                    // The update broadcast is sent whenever no exception occurs, even when there
                    // is no image or the site is no longer active.
                    broadcastCardsUpdated(context, changedCards);
                } catch (SQLException | JSONException | FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    /**
     * Sync the site cross script with the server
     *
     * @param context Context of your app
     * @param site    site to sync
     */
    static void downloadSiteData(final Context context, final DatabaseSite site) {
        //sync cross script
        if (!site.getHasLoadedCrossScript() && site.getCrossScriptLink() != null) {
            PlanDownloadTask task = new PlanDownloadTask(site, site.getCrossScriptLink());
            task.setPlanListener(new PlanDownloadTask.PlanListener() {
                @Override
                public void onPlanReceived(final byte[] data) {
                    // Saved on the main thread, where the import and the logo download save the
                    // same site, so that none of them overwrites the others' changes.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DataBaseHelper helper = new DataBaseHelper(context);
                            try {
                                DatabaseSite storedSite = helper.findActiveSiteByRemoteId(site.getRemoteId());
                                // A site whose link was cleared or that is no longer active is not
                                // touched.
                                if (storedSite != null && storedSite.getCrossScriptLink() != null) {
                                    // An empty download keeps any existing cross script, yet still marks
                                    // it loaded and clears the link, so it is not fetched again.
                                    if (data.length > 0) {
                                        storedSite.setCrossScript(data);
                                    }
                                    storedSite.setHasLoadedCrossScript(true);
                                    storedSite.setCrossScriptLink(null);
                                    helper.saveSite(storedSite);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    // The retry job is scheduled only on API 21 and later. On older devices a
                    // failed download is retried only when openDoor calls downloadSiteData again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        JobDownloadCrossScript.scheduleJob(context);
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Save lock's FireBase ID
     *
     * @param context Context of your app
     * @param token   the token ID
     */
    public static void saveToken(Context context, String token) {
        String storedToken = LockPreferences.getDeviceId(context);
        // The value is written only when it differs from the stored token. commit writes
        // synchronously.
        if (storedToken == null || !storedToken.equals(token)) {
            Log.e("FirebaseLockLibrary", "Refreshed token");
            SharedPreferences.Editor editor = context.getSharedPreferences("2GABVxgMbq8UQvvS", Context.MODE_PRIVATE).edit();
            editor.putString("ALn5a4aBcFJtpsNH", token);
            editor.commit();
        }
    }

    /**
     * Request the verification of an email, sending along the FireBase ID to validate the request
     *
     * @param context                    Context of your app
     * @param email                      email of the user
     * @param confirmationCode           any string ID that your server could use as verification code (gift card code, Apple receipt, etc...)
     * @param integrationId              integration ID
     * @param onResponseReceivedListener Listener to receive the result. You may optionally send null
     */
    public static void requestEmailVerification(Context context, String email, String confirmationCode, int integrationId, final OnWebserviceResponseReceivedListener onResponseReceivedListener) {
        String deviceId = LockPreferences.getDeviceId(context);

        if (deviceId != null) {
            RegisterDeviceTask task = new RegisterDeviceTask(context, email, confirmationCode, integrationId, deviceId, libraryModes[0], appVersion) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                protected void handleResponse(JSONObject jsonResponse) {
                    super.onPostExecute(jsonResponse);
                    if (jsonResponse != null) {
                        Log.e("Lock Response >>>>", jsonResponse.toString());
                    }
                    if (onResponseReceivedListener != null) {
                        onResponseReceivedListener.onWebserviceResponseReceived(isSuccessful(jsonResponse));
                    }
                }
            };
            task.execute();
        } else {
            // This throws at once, with no request sent, until a token has been saved.
            throw new IllegalArgumentException("The FireBase service has not received a token ID yet");
        }
    }

    /**
     * Get the status of the SDK
     *
     * @param context Context of your app
     * @return true if already emailed
     */
    @SuppressWarnings("unused")
    public static boolean amILoggedIn(Context context) {
        return FireBaseMessagingService.isLoggedIn(context);
    }

    /**
     * Logout current session
     *
     * @param context          Context of your app
     * @param responseListener Listener to receive the result. You may optionally send null
     */
    public static void logout(final Context context, final OnWebserviceResponseReceivedListener responseListener) {
        if (LockPreferences.getDeviceId(context) != null) {
            DeleteDeviceTask task = new DeleteDeviceTask(context) {
                @Override
                protected void onPostExecute(Object json) {
                    handleResponse((JSONObject) json);
                }

                // Preferences and the database are cleared on any response, success or not. The
                // listener only receives the success flag.
                protected void handleResponse(JSONObject jsonResponse) {
                    super.onPostExecute(jsonResponse);
                    LockPreferences.clearAll(context);
                    DataBaseHelper helper = new DataBaseHelper(context);
                    helper.clearDatabase(context);
                    if (responseListener != null) {
                        responseListener.onWebserviceResponseReceived(isSuccessful(jsonResponse));
                    }
                }
            };
            task.execute();
        } else {
            // Without a stored token this throws at once and sends no request.
            throw new IllegalArgumentException("The FireBase service has not received a token ID yet");
        }
    }

    /**
     * @param context Context of your app
     * @return Get all the sites/doors this lock has been registered to
     */
    public static ArrayList<SiteCard> getAvailableCards(Context context) {
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context);
        ArrayList<SiteCard> cards = null;
        try {
            // On an SQL failure the error is logged and null is returned.
            cards = helper.getVisibleSiteCards();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        helper.close();
        return cards;
    }

    /**
     * All card broadcasts use one action and are local to this process. The extra key tells
     * receivers the kind of change, and the keys must match those read in CardsChangeReceiver.
     */
    static void broadcastCardsChanged(Context context, ArrayList<SiteCard> definitions) {
        Intent intent = new Intent("8U74ZCwQ2SaYnRJfR");
        intent.putParcelableArrayListExtra("wr1Fz5GBvHXVhHTpn", definitions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastCardsUpdated(Context context, ArrayList<SiteCard> definitions) {
        Intent intent = new Intent("8U74ZCwQ2SaYnRJfR");
        intent.putParcelableArrayListExtra("c7YSSeQFHUybzR4Ub", definitions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastCardsDeleted(Context context, ArrayList<SiteCard> definitions) {
        Intent intent = new Intent("8U74ZCwQ2SaYnRJfR");
        intent.putParcelableArrayListExtra("hp8QmgaAHbOuFbxAM", definitions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastCardsAdded(Context context, ArrayList<SiteCard> definitions) {
        Intent intent = new Intent("8U74ZCwQ2SaYnRJfR");
        intent.putParcelableArrayListExtra("g4BtDJOvw8DTxpAaN", definitions);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void broadcastLoggedOut(Context context) {
        Intent intent = new Intent("8U74ZCwQ2SaYnRJfR");
        intent.putExtra("879HpkqXsBoz%Cp@P", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Register to get notified when the Site list changed
     *
     * @param context  Context of your app
     * @param receiver No documentation required here
     */
    public static void registerCardsChangeReceiver(Context context, CardsChangeReceiver receiver) {
        requireLogin(context);
        IntentFilter intentFilter = new IntentFilter("8U74ZCwQ2SaYnRJfR");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
    }

    /**
     * Stop receiving notifications when the Site list changed
     *
     * @param context  Context of your app
     * @param receiver No documentation required here
     */
    public static void unregisterCardsChangeReceiver(Context context, CardsChangeReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * This method will override the name of the site with the name specified
     *
     * @param context             Context of your app
     * @param card                Site card to modify
     * @param overriddenName      the overriden name
     */
    public static void overrideSiteName(Context context, SiteCard card, String overriddenName) {
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context);
        try {
            DatabaseSite site = helper.getSite(card);
            if (site == null) {
                throw new IllegalArgumentException("Could not find card on DB");
            }
            site.setOverriddenName(overriddenName);
            helper.saveSite(site);
        } catch (SQLException e) {
            e.printStackTrace();
            // An SQL failure reaches the caller as an IllegalArgumentException carrying the same
            // message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * This method will disable the site from the list (hide the card) when replying getAvailableCards()
     * Use this method if the site is not valid anymore
     *
     * @param context Context of your app
     * @param card    Site card to modify
     */
    public static void deleteSite(Context context, SiteCard card) {
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context);
        try {
            DatabaseSite site = helper.getSite(card);
            if (site == null) {
                throw new IllegalArgumentException("Could not find card on DB");
            }
            // The site stays in the database and is only hidden from getAvailableCards.
            site.setIsHidden(true);
            helper.saveSite(site);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    static Bitmap decodeBitmap(byte[] array, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(array, 0, array.length, options);
        // The first decode only fills in the image bounds in options. The second pass decodes the
        // pixels with the same options.
        options.inJustDecodeBounds = false; // Set bound options to false again
        return BitmapFactory.decodeByteArray(array, 0, array.length, options);
    }

    /**
     * @param context Context of your app
     * @return the cards with update credentials, or null when access is denied
     */
    @SuppressWarnings("unused")
    public static ArrayList<SiteCard> getCardsWithUpdateCredentials(Context context) {
        // The stack element is used only to name the method in the denial log.
        StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
        if (!checkCallerAllowed(context, trace.getMethodName())) {
            // A denied caller gets null before any login check.
            return null;
        }
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context);
        ArrayList<SiteCard> cards = null;
        try {
            cards = helper.getSiteCardsWithOtaKey();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        helper.close();
        return cards;
    }

    /**
     * Return the email used on login
     *
     * @param context Context of your app
     * @return an Email or null if the user hasn't login yet
     */
    public static String getLoggedUserEmail(Context context) {
        requireLogin(context);
        return LockPreferences.getUserEmail(context);
    }

    /**
     * Check instantly if any doors are in range in MODE.STAY_SCANNING. In mode different to MODE.STAY_SCANNING this method
     * always return true because an open command will scan for doors in ranges therefore we are sure a door is in range
     *
     * @param context Context of your app
     * @return true door is in range, false otherwise
     */
    @SuppressWarnings("unused")
    public boolean areDoorsInRange(Context context) {
        StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
        if (!checkCallerAllowed(context, trace.getMethodName())) {
            return false;
        }
        // In SCAN_WHEN_OPENING this is true for allowed callers, since the open command scans
        // first. A denied caller always gets false.
        return this.doorsInRange || this.mode == MODE.SCAN_WHEN_OPENING;
    }

    /**
     * Start scanning for doors to open. The result could return n doors used on the search
     *
     * @param context Context of your app
     */
    @SuppressWarnings("unused")
    public void startScanning(Context context) {
        // The version check runs before the caller check, so it runs for any package.
        checkAppVersion(context);
        StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
        if (!checkCallerAllowed(context, trace.getMethodName())) {
            return;
        }
        // Scanning starts here only in STAY_SCANNING. In SCAN_WHEN_OPENING, openDoor and
        // updateDoor start it themselves.
        if (mode == MODE.STAY_SCANNING) {
            bleScanner.startScanning();
        }
    }

    @SuppressWarnings("unused")
    public boolean checkBLE(){
        return bleScanner.isBluetoothEnabled();
    }
    /**
     * Stop scanning for doors to open.
     *
     * @param context Context of your app
     */
    @SuppressWarnings("unused")
    public void stopScanning(Context context) {
        StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
        if (!checkCallerAllowed(context, trace.getMethodName())) {
            return;
        }
        bleScanner.stopScanning();
    }

    /**
     * Open the door by card Id.
     * There are here two possible scenarios:
     * + On mode STAY_SCANNING this method is instant because if the door is available an open command is send
     * + On mode SCAN_WHEN_OPENING a scan search of up to 8 seconds is done. If there's a door in range the open command is send to that door.
     *
     * @param context          Context of your app
     * @param card             SiteCard to open
     * @param responseListener Listener to receive the result
     * @throws IllegalArgumentException cards not saved on database
     * @throws IllegalStateException    data not yet loaded on database
     */
    @SuppressWarnings("unused")
    public void openDoor(final Context context, final SiteCard card, final OnOpenResponseReceivedListener responseListener) throws IllegalArgumentException, IllegalStateException {
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context.getApplicationContext());
        try {
            DatabaseSite site = helper.getSite(card);
            if (site == null) {
                throw new IllegalArgumentException("Could not find card on DB");
            }
            // The download is started and the call then fails. The caller must retry openDoor
            // after the cross script has been stored.
            if (!site.getHasLoadedCrossScript() && site.getCrossScriptLink() != null) {
                TESALockLib.downloadSiteData(context, site);
                throw new IllegalStateException("Some of the data required to use this door is still been downloaded. Try again later");
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        }

        if (this.mode == MODE.STAY_SCANNING) {
            startOpenDoor(context, card, responseListener);
        } else {
            final long startTime = System.currentTimeMillis();
            // The flag is reset before the scan starts, so a value left from an earlier scan
            // cannot end the wait at once.
            this.doorsInRange = false;
            this.bleScanner.startScanning();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The loop waits until the count listener reports a door or 8000 ms have
                    // passed since startTime, checking every 100 ms. An interrupt during this wait
                    // ends the wait early.
                    while (!TESALockLib.this.doorsInRange && System.currentTimeMillis() < startTime + 8000) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // A door seen before the deadline gets 500 ms more before the open command. A
                    // door seen at 1.2 s gives an open at about 1.7 s. With no door, the open
                    // starts at about 8 s with no extra wait.
                    if (System.currentTimeMillis() < startTime + 8000) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // This runs on the worker thread, so an IllegalArgumentException from
                    // startOpenDoor is reported to the listener as a failure.
                    try {
                        TESALockLib.this.startOpenDoor(context, card, responseListener);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        responseListener.OnOpenResponseReceived(null, RESULT.FAILED, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
                    }
                }
            });
            thread.start();
        }
    }

    @SuppressWarnings("unused")
    public void updateDoor(final Activity context, SiteCard card, FileDescription stackFile, FileDescription appFile, final TesaLockUpdateLib.OnUpdateProgressChangedListener progressChangedListener, final TesaLockUpdateLib.OnUpdateCompletedListener completedListener) {
        StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
        if (!checkCallerAllowed(context, trace.getMethodName())) {
            return;
        }
        requireLogin(context);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen is kept on during the update. The wrapper clears the flag on the UI
                // thread before passing the result on.
                context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // The 8000 ms deadline counts from here, before scanning starts. The wait logic matches
        // openDoor.
        final long startTime = System.currentTimeMillis();
        TesaLockUpdateLib.OnUpdateCompletedListener wrapperOnUpdateCompletedListener = new TesaLockUpdateLib.OnUpdateCompletedListener() {
            @Override
            public void onUpdateCompleted(BluetoothTask.BluetoothTaskResponse taskResponse, TESA_LockUpdateResponse lockResponse) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
                completedListener.onUpdateCompleted(taskResponse, lockResponse);
            }
        };
        this.doorsInRange = false;
        this.bleScanner.startScanning();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (!TESALockLib.this.doorsInRange && System.currentTimeMillis() < startTime + 8000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                if (System.currentTimeMillis() < startTime + 8000) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    TESALockLib.this.startUpdate(context, card, stackFile, appFile, progressChangedListener, wrapperOnUpdateCompletedListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    wrapperOnUpdateCompletedListener.onUpdateCompleted(BluetoothTask.BluetoothTaskResponse.FAILED, new TESA_LockUpdateResponse(BluetoothTask.BluetoothTaskResponse.FAILED, null, null, null));
                }
            }
        });
        thread.start();
    }

    private void startUpdate(Context context, SiteCard card, FileDescription stackFile, FileDescription appFile, TesaLockUpdateLib.OnUpdateProgressChangedListener progressChangedListener, TesaLockUpdateLib.OnUpdateCompletedListener wrapperOnUpdateCompletedListener) throws IllegalArgumentException {
        DataBaseHelper helper = new DataBaseHelper(context.getApplicationContext());
        // Scanning is stopped before the update connects to the lock.
        this.stopScanning(context);
        try {
            String otaKey = helper.getOtaKey(card);
            this.bleScanner.updateLock(otaKey, stackFile, appFile, progressChangedListener, wrapperOnUpdateCompletedListener);
        } catch (TesaLockException exception) {
            exception.printStackTrace();
            throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        }
    }

    private void startOpenDoor(final Context context, final SiteCard card, final OnOpenResponseReceivedListener responseListener) throws IllegalArgumentException {
        requireLogin(context);
        DataBaseHelper helper = new DataBaseHelper(context.getApplicationContext());
        try {
            CommandPayload payload = helper.getSiteCredentials(card);
            if (payload != null) {
                this.bleScanner.connectNearest(payload, new BleLockScanner.ConnectCallback() {
                    @Override
                    public void onResult(String siteName, RESULT result, LockOpenResponse.LockMessage message) {
                        // Scanning is started again after each result in STAY_SCANNING.
                        if (TESALockLib.this.mode == MODE.STAY_SCANNING) {
                            TESALockLib.this.bleScanner.startScanning();
                        }
                        responseListener.OnOpenResponseReceived(siteName, result, message);
                    }
                });
            } else {
                // A null payload means the card has no stored credentials.
                throw new IllegalArgumentException("Could not find card on DB");
            }
        } catch (TesaLockException exception) {
            exception.printStackTrace();
            throw new IllegalArgumentException("There is no notification token available. The acquisition of this token requires Internet Connection");
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Could not find the card");
        }
    }

    /**
     * Only the application package with this exact name is allowed. Other apps get a log entry and
     * the method's denial value.
     */
    private static boolean checkCallerAllowed(Context context, String methodName) {
        if (context.getApplicationContext().getPackageName().equals("com.solravex.openow")) {
            return true;
        }
        Log.e("TESALockLib ERROR", "Access denied to method " + methodName);
        return false;
    }

    /**
     * Register for any changes on the doors on range. Only available on MODE.STAY_SCANNING
     *
     * @param onDoorsOnRangeChangedListener callback handler to receive
     */
    @SuppressWarnings("unused")
    public void setOnDoorsOnRangeChangedListener(OnDoorsOnRangeChangedListener onDoorsOnRangeChangedListener) {
        this.doorsRangeListener = onDoorsOnRangeChangedListener;
    }

    /**
     * Possible states of the process
     */
    public enum RESULT {
        ALL_DOORS_IN_RANGE_HAVE_FAILED,
        NO_DOORS_IN_RANGE,
        INCOMPLETE,
        COMPLETED,
        FAILED
    }

    /**
     * Types of different scanning available.
     */
    public enum MODE {
        @Deprecated
        STAY_SCANNING,
        SCAN_WHEN_OPENING
    }

    public interface onRefreshCardsRemotely {

        void onRefresh();

        void onError(String err);
    }

    /**
     * Implement this listener if you are interested to receive the result of the web service requests
     */
    public interface OnWebserviceResponseReceivedListener {
        void onWebserviceResponseReceived(boolean isSuccess);
    }

    /**
     * Implement this listener if you are interested to receive the result of the process trigger by 'openDoor()'
     */
    public interface OnOpenResponseReceivedListener {
        void OnOpenResponseReceived(String siteName, RESULT result, LockOpenResponse.LockMessage lockMessage);
    }

    /**
     * On mode STAY_SCANNING implementing this listener will provide two possible states: NO DOORS ON RANGE and DOORS ON RANGE
     */
    @SuppressWarnings("unused")
    public interface OnDoorsOnRangeChangedListener {
        void onDoorsOnRangeChanged(boolean isDoorInRange);
    }

    public static abstract class CardsChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean changed = false;
            if (intent.hasExtra("wr1Fz5GBvHXVhHTpn")) {
                ArrayList<SiteCard> definitions = intent.getParcelableArrayListExtra("wr1Fz5GBvHXVhHTpn");
                onCardsChanged(definitions);
                changed = true;
            }
            // An update carries a list but only triggers the generic onCardsChanged().
            if (intent.hasExtra("c7YSSeQFHUybzR4Ub")) {
                changed = true;
            }
            if (intent.hasExtra("g4BtDJOvw8DTxpAaN")) {
                ArrayList<SiteCard> definitions = intent.getParcelableArrayListExtra("g4BtDJOvw8DTxpAaN");
                onCardsAdded(definitions);
                changed = true;
            }
            if (intent.hasExtra("hp8QmgaAHbOuFbxAM")) {
                ArrayList<SiteCard> definitions = intent.getParcelableArrayListExtra("hp8QmgaAHbOuFbxAM");
                onCardsDeleted(definitions);
                changed = true;
            }
            if (intent.hasExtra("879HpkqXsBoz%Cp@P")) {
                onLoggedOut();
            }
            if (changed) {
                onCardsChanged();
            }
        }

        public void onCardsChanged() {
        }

        public void onCardsChanged(ArrayList<SiteCard> definitions) {
        }

        public void onLoggedOut() {
        }

        public void onCardsDeleted(ArrayList<SiteCard> definitions) {
        }

        public void onCardsAdded(ArrayList<SiteCard> definitions) {
        }
    }

    private interface DeviceInRangeListener {
        void onDeviceAdded(DeviceInfo info);

        void onDeviceRemoved(DeviceInfo info);
    }
}
