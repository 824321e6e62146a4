package com.solravex.tesalocklibrary;

import android.content.Context;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.bratevio.bluetoothlowenergy.tasks.ActionConnectToDevice;
import com.bratevio.bluetoothlowenergy.tasks.ActionDisconnect;
import com.bratevio.bluetoothlowenergy.tasks.ActionReadCharacteristics;
import com.bratevio.bluetoothlowenergy.tasks.ActionSubscribeToCharacteristics;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Opens a lock in one connection: connect, read the firmware revision, subscribe, authenticate
 * with the hashed client id, send the card's key and read the answer, disconnect. The result is
 * the lock's answer, or TIMED_OUT with UNKNOWN_RESPONSE when none arrived.
 */
final class LockOpenTask extends ActionsTask {

    /**
     * The state an opening ended in.
     */
    enum OpenState {
        OPENED,
        FAILED,
        BUSY,
        TIMED_OUT
    }

    /**
     * State codes of the answer, by value: 0 rejected, 1 opened, 2 busy.
     */
    private static final OpenState[] stateByCode = {OpenState.FAILED, OpenState.OPENED, OpenState.BUSY};

    private final CommandPayload payload;
    private final byte[] key;
    private volatile LockOpenResponse response = null;

    LockOpenTask(Context context, LockConnection connection, CommandPayload payload) throws TesaLockException {
        super(context, connection, 8000L, 8000L);
        this.payload = payload;
        // Built as BluetoothTaskLockUpdate builds its key: the hashed client id, cut or padded to 32
        // bytes.
        key = Arrays.copyOf(FireBaseMessagingService.getHashedClientId(context), 32);
    }

    /**
     * Decodes the first notification of the lock's answer. A short answer is [state, message]. A
     * long answer (byte 0 above 2, firmware 0520 and later) is [marker, length high, length low,
     * state, message], and its opening data, of that length, follows in the next notifications.
     * The state is 0 rejected, 1 opened, 2 busy; the message is a LockOpenResponse.LockMessage
     * ordinal. A missing or unknown state is FAILED and a missing or unknown message is
     * UNKNOWN_RESPONSE.
     */
    static LockOpenResponse parseResponse(byte[] data) {
        int offset = data.length > 0 && data[0] > 2 ? 3 : 0;
        int state = data.length > offset ? data[offset] & 0xFF : -1;
        int message = data.length > offset + 1 ? data[offset + 1] & 0xFF : -1;
        LockOpenResponse.LockMessage[] messages = LockOpenResponse.LockMessage.values();
        return new LockOpenResponse(data,
                state >= 0 && state < stateByCode.length ? stateByCode[state] : OpenState.FAILED,
                message >= 0 && message < messages.length ? messages[message] : LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
    }

    @Override
    protected List<BluetoothAction> createActions(LockConnection connection) {
        List<BluetoothAction> actions = new ArrayList<>();
        final LockOpenAction openAction = new LockOpenAction(connection, payload);

        actions.add(new ActionConnectToDevice(context, connection.getDevice(), 12000L, true));

        // The firmware revision tells the open action whether a long answer may come.
        ActionReadCharacteristics readVersionAction = new ActionReadCharacteristics(connection.getDevice(), LockConnection.deviceInfoServiceUuid, LockConnection.firmwareRevisionCharUuid);
        readVersionAction.setOnCharacteristicReadListener(new ActionReadCharacteristics.OnCharacteristicReadListener() {
            @Override
            public void onCharacteristicRead(UUID service, UUID characteristic, byte[] value) {
                openAction.setFirmwareRevision(HexManager.byteArrayToString(value));
            }
        });
        actions.add(readVersionAction);
        actions.add(new ActionSubscribeToCharacteristics(connection.getDevice()));
        actions.add(new EncryptedWriteAction(connection, key));

        openAction.setResultListener(new LockOpenAction.ResultListener() {
            @Override
            public void onResult(LockOpenResponse result) {
                response = result;
            }
        });
        actions.add(openAction);
        actions.add(new ActionDisconnect(connection.getDevice()));
        return actions;
    }

    @Override
    public Object getResult() {
        if (response == null) {
            return new LockOpenResponse(null, OpenState.TIMED_OUT, LockOpenResponse.LockMessage.UNKNOWN_RESPONSE);
        }
        return response;
    }
}
