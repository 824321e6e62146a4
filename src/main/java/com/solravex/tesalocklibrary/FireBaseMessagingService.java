/*
 * Receives push messages from Firebase Cloud Messaging and turns those carrying site data into
 * card change callbacks for the app. The message data is converted to JSON. If it has a site id
 * and name, the cards are read, the data is imported, and the cards are read again, so the before
 * and after lists can be compared for deletions and additions. A clean-database message only
 * triggers a remote refresh. Any other message, or any exception, goes to
 * onNonTESAMessageReceived. Service lifecycle overrides are final, so subclasses can only react
 * through the abstract card callbacks and the non-TESA hook.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class FireBaseMessagingService extends FirebaseMessagingService {
    /**
     * Returns the cards in cards whose id appears nowhere in missingFrom, compared by int value in
     * a nested scan. A card with a null id never matches, so it is always returned. Example: ids
     * [1,2,3] against [2,3,4] gives [1].
     */
    private ArrayList<SiteCard> cardsMissingFrom(ArrayList<SiteCard> cards, ArrayList<SiteCard> missingFrom) {
        ArrayList<SiteCard> missing = new ArrayList<>();
        for(SiteCard card : cards) {
            boolean found = false;

            for(SiteCard other : missingFrom) {
                if(card.getCardId() != null && other.getCardId() != null && card.getCardId().intValue() == other.getCardId().intValue()) {
                    found = true;
                    break;
                }
            }

            if(!found)
                missing.add(card);
        }
        return missing;
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        boolean isTesaCommunication = false;

        try {
            JSONObject data = new JSONObject(remoteMessage.getData());
            boolean handled = true;
            if(DatabaseSite.hasSiteIdAndName(data)) {
                // Snapshot taken before the import, so the comparison below can see what the
                // import removed or added.
                ArrayList<SiteCard> cards = TESALockLib.getAvailableCards(getBaseContext());
                ArrayList<SiteCard> refreshed = DataBaseHelper.importSiteCards(getBaseContext(), data);
                // onCardsChanged runs only for a non-empty result, while the deleted and added
                // callbacks below run even with empty lists.
                if(refreshed.size() > 0)
                    onCardsChanged(refreshed);

                ArrayList<SiteCard> newCards = TESALockLib.getAvailableCards(getBaseContext());
                // Cards present before the import and gone after it.
                ArrayList<SiteCard> deletedSites = cardsMissingFrom(cards, newCards);
                onCardsDeleted(deletedSites);

                // The same comparison with the arguments swapped gives the cards that are new
                // after the import.
                ArrayList<SiteCard> addedSites = cardsMissingFrom(newCards, cards);
                onCardsAdded(addedSites);

                TESALockLib.refreshCardsRemotely(getBaseContext(), null);

            } else if(DatabaseSite.shouldCleanDb(data)) {
                TESALockLib.refreshCardsRemotely(getBaseContext(), null);
            } else {
                handled = false;
            }

            TesaLockLogger.writeLog(this, "notifications", data.toString());

            // Only counts as handled once the notification has been logged
            isTesaCommunication = handled;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception, including a failed JSON conversion or import, leaves the flag false, so
        // the message is passed on as not handled.
        if(!isTesaCommunication)
            onNonTESAMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        TESALockLib.saveToken(this, token);
    }

    /**
     * Does nothing by default. Subclasses override it to handle messages from their own senders.
     */
    public void onNonTESAMessageReceived(RemoteMessage remoteMessage) {

    }
    public abstract void onCardsChanged(ArrayList<SiteCard> sites);
    public abstract void onCardsDeleted(ArrayList<SiteCard> sites);
    public abstract void onCardsAdded(ArrayList<SiteCard> sites);
    static boolean isLoggedIn(Context context) {
        return LockPreferences.getUserEmail(context) != null;
    }
    /**
     * Throws when no device id has been stored. If SHA-1 is unavailable, the stack trace is
     * printed and an empty array is returned instead of a hash.
     */
    static byte[] getHashedClientId(Context context) throws TesaLockException {
        String clientId = LockPreferences.getDeviceId(context);

        if(clientId == null) {
            throw new TesaLockException("Client ID is not found. This library requires internet connection");
        }

        // The id is encoded as UTF-8 so that the same id always hashes to the same bytes on any
        // device.
        byte[] data = clientId.getBytes(Charset.forName("UTF-8"));
        byte[] hash = new byte[0];
        try {
            hash = sha1(data);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return hash;
    }
    /**
     * Returns the 20-byte SHA-1 digest of the whole array.
     */
    static byte[] sha1(byte[] data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(data, 0, data.length);
        return digest.digest();
    }

    /**
     * This and each lifecycle override below only delegate to the superclass; declaring them final
     * keeps subclasses from changing service behaviour.
     */
    @Override
    public final void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public final void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
    }

    @Override
    public final void onSendError(String messageId, Exception exception) {
        super.onSendError(messageId, exception);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public final void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected final void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
    }

}
