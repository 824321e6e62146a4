/*
 * Builds and tracks a lock firmware update as one ordered list of Bluetooth actions. In normal
 * mode it connects, reads the firmware revision and names, subscribes, sends an encrypted write
 * and the OTA key, then disconnects. In DFU or app-loader mode it starts at that disconnect. It
 * then appends an optional bootloader transfer from a bundled asset, an optional stack transfer
 * and the app transfer, each a connect-to-disconnect block, and finally reconnects to read the new
 * revision. Callbacks on these actions write shared result fields, which buildResponse packs into
 * a TESA_LockUpdateResponse.
 */
package com.solravex.tesalocklibrary;

import android.content.Context;

import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.bratevio.bluetoothlowenergy.tasks.ActionConnectToDevice;
import com.bratevio.bluetoothlowenergy.tasks.ActionDelay;
import com.bratevio.bluetoothlowenergy.tasks.ActionDisconnect;
import com.bratevio.bluetoothlowenergy.tasks.ActionReadCharacteristics;
import com.bratevio.bluetoothlowenergy.tasks.ActionRequestMTUChange;
import com.bratevio.bluetoothlowenergy.tasks.ActionSubscribeToCharacteristics;
import com.bratevio.bluetoothlowenergy.tasks.ActionWaitForDisconnect;
import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristic;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

class BluetoothTaskLockUpdate extends ActionsTask {


    /**
     * Null until a callback records an outcome. buildResponse picks its constructor based on
     * whether this is set.
     */
    private TESA_LockUpdateResponse.UpdateResp updateResult = null;

    /**
     * Revision read before the update, or a fixed marker when the lock is already in DFU or
     * app-loader mode.
     */
    private String lockVersion = "";
    /**
     * Revision read after the update by the final read action. It stays empty if that read never
     * reports.
     */
    private String lockRevision = "";
    /**
     * Stays TIMED_OUT unless an authentication, progress, shutdown or version-check callback
     * overwrites it.
     */
    private BluetoothTaskResponse responseCode = BluetoothTaskResponse.TIMED_OUT;
    private String deviceName = "";

    /**
     * Null means the lock-name characteristic was never read, in which case buildResponse falls
     * back to deviceName.
     */
    private String lockName = null;


    /**
     * Builds a fresh response from the current fields on every call, so it reflects only the
     * callbacks that have already run.
     */
    @Override
    public Object getResult() {
        return buildResponse();
    }

    private enum FileType {
        BOOTLOADER,
        STACK,
        APP
    }

    void setProgressListener(OnFileTransferProgressChange progressListener) {
        this.progressListener = progressListener;
    }

    public interface OnFileTransferProgressChange {
        /**
         * getValue returns the explicit number, not the declaration position. The bootloader
         * states carry 6 and 7 although the bootloader is sent before the stack states (2 and 3).
         */
        enum State {
            CONNECTING(0),
            AUTHENTICATING(1),
            SENDING_BOOTLOADER_FILE(6),
            WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2),
            WRITING_STACK_FILE(3),
            SENDING_APP_FILE(4),
            WRITING_APP_FILE(5);

            private final int value;

            State(int value) {
                this.value = value;
            }

            public int getValue() {
                return this.value;
            }
        }


        public void onBootLoaderProgressChange(int progressPercent, float kbps);
        public void onStackProgressChange(int progressPercent, float kbps);
        public void onAppProgressChange(int progressPercent, float kbps);
        public void onStateChange(State state);

        /**
         * Fired by the pre-update device-name read only for a non-empty name, and by both
         * lock-name reads even when the name is empty. The post-update device-name read never
         * fires it.
         */
        public void onLockNameRead(String lockName);
    }

    /**
     * Looked up each time a callback runs. The exception is CONNECTING, which is sent only if a
     * listener is set before createActions.
     */
    private OnFileTransferProgressChange progressListener;

    /**
     * The start state is sent on the first progress report of a transfer. The write state below is
     * sent when that transfer's shutdown completes.
     */
    private static final HashMap<FileType, OnFileTransferProgressChange.State> startStateByFile = new HashMap<>();
    static {
        startStateByFile.put(FileType.BOOTLOADER, OnFileTransferProgressChange.State.SENDING_BOOTLOADER_FILE);
        startStateByFile.put(FileType.STACK, OnFileTransferProgressChange.State.SENDING_STACK_FILE);
        startStateByFile.put(FileType.APP, OnFileTransferProgressChange.State.SENDING_APP_FILE);
    }

    private static final HashMap<FileType, OnFileTransferProgressChange.State> writeStateByFile = new HashMap<>();
    static {
        writeStateByFile.put(FileType.BOOTLOADER, OnFileTransferProgressChange.State.WRITING_BOOTLOADER_FILE);
        writeStateByFile.put(FileType.STACK, OnFileTransferProgressChange.State.WRITING_STACK_FILE);
        writeStateByFile.put(FileType.APP, OnFileTransferProgressChange.State.WRITING_APP_FILE);
    }
    private final String stackFile;
    private final String appFile;

    /**
     * True when the app file path ends in .gbl in any letter case, for example "app.GBL". It
     * enables the bootloader step and the branch for revision 520 and up.
     */
    private final boolean isGbl;
    /**
     * Hashed client id cut or zero-padded by Arrays.copyOf to exactly 32 bytes. It is used for the
     * encrypted write after subscribing.
     */
    private final byte[] key;

    /**
     * Hex string, converted to bytes only when createActions builds the authentication action.
     */
    private final String otaKeyHex;

    private final String appVersion;

    private final String dataDir;

    /**
     * stackFile may be null, which skips the stack transfer. appFile must be non-null because its
     * path and version are read here.
     */
    BluetoothTaskLockUpdate(Context context, LockConnection connection, String otaKey, FileDescription stackFile, FileDescription appFile) throws TesaLockException {
        super(context, connection, 8000L, 8000L);
        this.stackFile = stackFile != null ? stackFile.getFilePath() : null;
        this.appFile = appFile.getFilePath();
        key = Arrays.copyOf(FireBaseMessagingService.getHashedClientId(context), 32);
        otaKeyHex = otaKey;
        appVersion = appFile.getVersion();
        dataDir = context.getApplicationInfo().dataDir;
        isGbl = appFile.getFilePath().toLowerCase().endsWith(".gbl");
    }

    /**
     * Builds the whole list up front. The read listener later marks parts of this same list as
     * skipped, so the list order also defines the skip ranges.
     */
    @Override
    protected List<BluetoothAction> createActions(LockConnection connection) {
        List<BluetoothAction> actions = new ArrayList<>();

        // Sent synchronously while the list is being built, before any action runs.
        if (progressListener != null) {
            progressListener.onStateChange(OnFileTransferProgressChange.State.CONNECTING);
        }

        //Read the current version of the lock.
        HashMap<UUID, List<UUID>> servicesCharacteristics = new HashMap<>();
        // One map drives both the pre-update and post-update reads: firmware revision, device name
        // and lock name, each under its service.
        List<UUID> deviceInfoUUID =new ArrayList<>();
        deviceInfoUUID.add(LockConnection.firmwareRevisionCharUuid);
        servicesCharacteristics.put(LockConnection.deviceInfoServiceUuid, deviceInfoUUID);

        List<UUID> deviceNameUUID =new ArrayList<>();
        deviceNameUUID.add(LockConnection.deviceNameCharUuid);
        servicesCharacteristics.put(LockConnection.genericAccessServiceUuid, deviceNameUUID);

        List<UUID> lockNameUUID =new ArrayList<>();
        lockNameUUID.add(LockConnection.lockNameCharUuid);
        servicesCharacteristics.put(LockConnection.serviceUuid, lockNameUUID);

        // In DFU or app-loader mode no authentication happens. The list starts with the disconnect
        // pair and then goes straight to the transfers.
        if (connection.isDfuMode() || connection.isAppLoader()) {
            lockVersion = "UNKNOWN (STACK)";
        } else {
            actions.add(new ActionConnectToDevice(context, connection.getDevice(), 12000L, true));

            //region Authenticate with the lock.
            final BluetoothActionWriteOTAKey authenticationAction = new BluetoothActionWriteOTAKey(connection, HexManager.hexStringToByteArray(otaKeyHex), appVersion);
            ActionReadCharacteristics readVersionAction = new ActionReadCharacteristics(connection.getDevice(), servicesCharacteristics);
            readVersionAction.setOnCharacteristicReadListener(new ActionReadCharacteristics.OnCharacteristicReadListener() {
                @Override
                public void onCharacteristicRead(UUID service, UUID characteristic, byte[] value) {
                    if (service.equals(LockConnection.deviceInfoServiceUuid) &&
                            characteristic.equals(LockConnection.firmwareRevisionCharUuid)) {
                        lockVersion = HexManager.byteArrayToString(value);
                        // "8900" is replaced before parsing, so it is both compared and reported
                        // as "0510".
                        if (lockVersion.equals("8900"))
                            lockVersion = "0510";

                        if (BluetoothTaskLockUpdate.this.progressListener != null) {
                            BluetoothTaskLockUpdate.this.progressListener.onStateChange(OnFileTransferProgressChange.State.AUTHENTICATING);
                        }
                        // A non-numeric revision throws here. The exception is printed and no
                        // actions are skipped, so the full update list stays as built.
                        try {
                            int version = Integer.parseInt(lockVersion);
                            if (version >= 520) {
                                // Runs after createActions has returned, so actions already holds
                                // every step. The loop counts connect-to-disconnect blocks and
                                // skips each action while the count is 2. For example, index 0
                                // opens block 1 and the bootloader connect opens block 2. Its MTU,
                                // reset, send, shutdown, disconnect, wait and delay are all
                                // skipped, until the stack or app connect makes the count 3.
                                if (isGbl) {
                                    boolean insideCheck = false;
                                    int connects  = 0;
                                    for (int k = 0; k < actions.size(); k++) {
                                        if (!insideCheck) {
                                            if (actions.get(k) instanceof ActionConnectToDevice) {
                                                connects++;
                                                insideCheck = true;
                                            }
                                        } else {
                                            if (actions.get(k) instanceof ActionDisconnect) {
                                                insideCheck = false;
                                            }
                                        }

                                        if (connects == 2) {
                                            actions.get(k).setSkipAction(true);
                                        }
                                    }

                                } else if (version >= 520) {
                                    // Reached for non-.gbl files on revision 520 or higher. It
                                    // skips authentication and, because the test is connects >= 2,
                                    // every action from the first transfer's connect to the end,
                                    // including the final reconnect and read. It then records
                                    // FAILED with INVALID_UPDATE_FORMAT.
                                    authenticationAction.setSkipAction(true);
                                    boolean insideCheck = false;
                                    int connects  = 0;
                                    for (int k = 0; k < actions.size(); k++) {
                                        if (!insideCheck) {
                                            if (actions.get(k) instanceof ActionConnectToDevice) {
                                                connects++;
                                                insideCheck = true;
                                            }
                                        } else {
                                            if (actions.get(k) instanceof ActionDisconnect) {
                                                insideCheck = false;
                                            }
                                        }

                                        if (connects >= 2) {
                                            actions.get(k).setSkipAction(true);
                                        }
                                    }
                                    responseCode = BluetoothTaskResponse.FAILED;
                                    updateResult = TESA_LockUpdateResponse.UpdateResp.INVALID_UPDATE_FORMAT;
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (service.equals(LockConnection.genericAccessServiceUuid) &&
                            characteristic.equals(LockConnection.deviceNameCharUuid)) {
                        try {
                            // ISO-8859-1 maps each byte to one char. trim drops spaces and control
                            // characters such as NUL, so an all-padding name becomes empty and is
                            // not reported.
                            deviceName = new String(value, "ISO-8859-1");
                            deviceName = deviceName.trim();
                            if (BluetoothTaskLockUpdate.this.progressListener != null && deviceName != null && deviceName.length() > 0) {
                                BluetoothTaskLockUpdate.this.progressListener.onLockNameRead(deviceName);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            deviceName = "";
                        }
                    }
                    if (service.equals(LockConnection.serviceUuid) &&
                            characteristic.equals(LockConnection.lockNameCharUuid)) {
                        try {
                            // Unlike the device name, the lock name is reported even when empty.
                            // Any non-null value later takes precedence over deviceName in
                            // buildResponse.
                            lockName = new String(value, "ISO-8859-1").trim();
                            if (BluetoothTaskLockUpdate.this.progressListener != null) {
                                BluetoothTaskLockUpdate.this.progressListener.onLockNameRead(lockName);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            lockName = null;
                        }
                    }

                }
            });

            actions.add(readVersionAction);
            actions.add(new ActionSubscribeToCharacteristics(connection.getDevice()));

            // Placed after subscribing and before the OTA key write.
            actions.add(new EncryptedWriteAction(connection, key));

            final PowerStateWriteAction resetPowerStateAction = PowerStateWriteAction.createResetAction(connection.getDevice());
            // Disabled by default. Only the authentication action's not-found callback enables it,
            // and it sits directly after that action in the list.
            resetPowerStateAction.setEnabled(false);
            authenticationAction.setOnCharacteristicNotFoundErrorListener(new ActionWriteCharacteristic.OnCharacteristicNotFoundErrorListener() {
                @Override
                public void OnCharacteristicNotFound() {
                    resetPowerStateAction.setEnabled(true);
                }
            });

            authenticationAction.setAuthenticationListener(new BluetoothActionWriteOTAKey.OnAuthenticationResponseListener() {
                @Override
                public void onAuthenticationResponse(RESP result) {
                    // Every outcome, SUCCESS included, records FAILED here. Only the app
                    // transfer's shutdown completion later turns the result into SUCCESS and
                    // COMPLETED.
                    responseCode = BluetoothTaskResponse.FAILED;
                    if (result == RESP.INVALID_VERSION) {
                        updateResult = TESA_LockUpdateResponse.UpdateResp.INVALID_VERSION_FILE;
                    } else if (result == RESP.AUTHENTICATION_FAILED) {
                        updateResult = TESA_LockUpdateResponse.UpdateResp.AUTHENTICATION_FAILED;
                    } else {
                        updateResult = TESA_LockUpdateResponse.UpdateResp.FAILED;
                    }

                }
            });

            actions.add(authenticationAction);
            actions.add(resetPowerStateAction);
            //endregion


        }
        // This disconnect and wait close the authentication block. In DFU or app-loader mode they
        // are the first actions in the list.
        actions.add(new ActionDisconnect(connection.getDevice()));
        actions.add(new ActionWaitForDisconnect(connection.getDevice(), 40f, 8000L));



        try {
            // The bootloader step is added only for .gbl updates on a lock not in app-loader mode.
            // The asset is read into a buffer sized by available(). If opening or reading it
            // throws, the error is printed and only the bootloader step is left out.
            if (isGbl && !connection.isAppLoader()) {
                InputStream is = context.getAssets().open("NewBootloaderSetter.ebl");

                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                actions.addAll(buildBootloaderActions(connection.getDevice(), buffer, new FirmwareFileSendAction.ProgressListener() {
                    @Override
                    public void onProgress(int progressPercent, float kbps) {
                        if (BluetoothTaskLockUpdate.this.progressListener != null) {
                            BluetoothTaskLockUpdate.this.progressListener.onBootLoaderProgressChange(progressPercent, kbps);
                        }
                    }
                }));
                actions.add(new ActionDelay(connection.getDevice(), 50f, 8000L));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }




        // The stack transfer is optional. A null stack file adds no actions and no delay.
        if (stackFile != null) {
            actions.addAll(buildFileActions(FileType.STACK, connection.getDevice(), stackFile, new FirmwareFileSendAction.ProgressListener() {
                @Override
                public void onProgress(int progressPercent, float kbps) {
                    if (BluetoothTaskLockUpdate.this.progressListener != null) {
                        BluetoothTaskLockUpdate.this.progressListener.onStackProgressChange(progressPercent, kbps);
                    }
                }
            }));
            actions.add(new ActionDelay(connection.getDevice(), 40f, 5000L));

        }

        // The app transfer is always added, and it is the only one whose shutdown completion
        // records success.
        actions.addAll(buildFileActions(FileType.APP, connection.getDevice(), appFile, new FirmwareFileSendAction.ProgressListener() {
            @Override
            public void onProgress(int progressPercent, float kbps) {
                if (BluetoothTaskLockUpdate.this.progressListener != null) {
                    BluetoothTaskLockUpdate.this.progressListener.onAppProgressChange(progressPercent, kbps);
                }
            }
        }));
        actions.add(new ActionDelay(connection.getDevice(), 40f, 2000L));

        // Reconnects after the update to read the new revision, reusing the same characteristic
        // map as the first read.
        actions.add(new ActionConnectToDevice(context, connection.getDevice(), 12000L, true));
        ActionReadCharacteristics newReadVersionAction = new ActionReadCharacteristics(connection.getDevice(), servicesCharacteristics);
        newReadVersionAction.setOnCharacteristicReadListener(new ActionReadCharacteristics.OnCharacteristicReadListener() {
            @Override
            public void onCharacteristicRead(UUID service, UUID characteristic, byte[] value) {
                if (service.equals(LockConnection.deviceInfoServiceUuid) &&
                        characteristic.equals(LockConnection.firmwareRevisionCharUuid)) {
                    // Stored as read into lockRevision, without the "8900" rewrite applied to the
                    // pre-update read.
                    lockRevision = HexManager.byteArrayToString(value);
                }
                if (service.equals(LockConnection.genericAccessServiceUuid) &&
                        characteristic.equals(LockConnection.deviceNameCharUuid)) {
                    try {
                        // Updates deviceName without notifying the listener. Only the lock name is
                        // reported again here.
                        deviceName = new String(value, "ISO-8859-1").trim();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        deviceName = "";
                    }
                }
                if (service.equals(LockConnection.serviceUuid) &&
                        characteristic.equals(LockConnection.lockNameCharUuid)) {
                    try {
                        lockName = new String(value, "ISO-8859-1").trim();
                        if (BluetoothTaskLockUpdate.this.progressListener != null) {
                            BluetoothTaskLockUpdate.this.progressListener.onLockNameRead(lockName);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        lockName = null;
                    }
                }
            }
        });
        actions.add(newReadVersionAction);
        actions.add(new ActionDisconnect(connection.getDevice()));

        return actions;


    }

    /**
     * Exactly one of filePath and blData is non-null. buildTransferActions chooses the send source
     * by checking filePath.
     */
    private ArrayList<BluetoothAction> buildFileActions(FileType state, ScannedDevice device, String filePath, FirmwareFileSendAction.ProgressListener progressListener) {
        return buildTransferActions(state, device, filePath, null, progressListener);
    }
    private ArrayList<BluetoothAction> buildBootloaderActions(ScannedDevice device, byte[] blData, FirmwareFileSendAction.ProgressListener progressListener) {
        return buildTransferActions(FileType.BOOTLOADER, device, null, blData, progressListener);
    }

    /**
     * Each transfer is a self-contained block: connect, request a 512-byte MTU, reset, send, shut
     * down, disconnect and wait. This leaves the lock disconnected before the next block's
     * connect.
     */
    private ArrayList<BluetoothAction> buildTransferActions(final FileType fileType, ScannedDevice device, String filePath, byte[] blData, final FirmwareFileSendAction.ProgressListener fileProgressListener) {
        ArrayList<BluetoothAction> actions = new ArrayList<>();
        actions.add(new ActionConnectToDevice(context, device, 12000L, true));
        actions.add(new ActionRequestMTUChange(device, 512));
        actions.add(PowerStateWriteAction.createResetAction(device));
        FirmwareFileSendAction sendAction;
        if (filePath != null){
            sendAction = new FirmwareFileSendAction(device, filePath);
        } else {
            sendAction = new FirmwareFileSendAction(device, blData);
        }
        // One-element array so the anonymous listener can change it. It limits the start-state
        // report and the failure marking to the first progress callback.
        final boolean failed[] = new boolean[] {false};
        sendAction.setProgressListener(new FirmwareFileSendAction.ProgressListener() {
            @Override
            public void onProgress(int progressPercent, float kbps) {
                // On the first progress report, and only when a task listener is set, the outcome
                // becomes a pending transfer failure. A transfer that stops midway then leaves
                // COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN instead of an earlier value.
                if (BluetoothTaskLockUpdate.this.progressListener != null && !failed[0]) {
                    updateResult = TESA_LockUpdateResponse.UpdateResp.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    responseCode = BluetoothTaskResponse.FAILED;
                    failed[0] = true;
                    BluetoothTaskLockUpdate.this.progressListener.onStateChange(startStateByFile.get(fileType));
                }

                // The per-file listener receives every report, including the first.
                if (fileProgressListener != null) {
                    fileProgressListener.onProgress(progressPercent, kbps);
                }
            }
        });
        actions.add(sendAction);
        PowerStateWriteAction shutdownAction = PowerStateWriteAction.createShutdownAction(device);
        shutdownAction.setCompleteListener(new PowerStateWriteAction.OnCompleteListener() {
            @Override
            public void onComplete() {
                // Finishing a bootloader or stack transfer keeps the failure pending, because the
                // app transfer follows in the list. Only the app shutdown records SUCCESS and
                // COMPLETED.
                if (!fileType.equals(FileType.APP)) {
                    updateResult = TESA_LockUpdateResponse.UpdateResp.COULD_NOT_COMPLETE_FILE_TRANSFER_PLEASE_TRY_AGAIN;
                    responseCode = BluetoothTaskResponse.FAILED;
                } else {
                    updateResult = TESA_LockUpdateResponse.UpdateResp.SUCCESS;
                    responseCode = BluetoothTaskResponse.COMPLETED;
                }
                if (BluetoothTaskLockUpdate.this.progressListener != null) {
                    BluetoothTaskLockUpdate.this.progressListener.onStateChange(writeStateByFile.get(fileType));
                }
            }
        });
        actions.add(shutdownAction);

        actions.add(new ActionDisconnect(device));
        actions.add(new ActionWaitForDisconnect(device, 40f, 8000L));

        return actions;
    }


    public TESA_LockUpdateResponse buildResponse() {
        if (updateResult == null) {
            // lockName is preferred over deviceName whenever it was read. Without an update
            // result, the shorter constructor is used.
            return new TESA_LockUpdateResponse(responseCode, lockName != null ? lockName: deviceName, lockVersion, lockRevision);
        } else {
            return new TESA_LockUpdateResponse(responseCode, updateResult, lockName != null ? lockName: deviceName, lockVersion, lockRevision);
        }
    }
}
