/*
 * Translates the update task's internal states into the public listener states through a static
 * map filled once when the class loads. Eight states are mapped by matching names; any other
 * value, including null, yields UNKNOWN_STATE. The class has only static members and is declared
 * abstract, so it is used without instances.
 */
package com.solravex.tesalocklibrary;

import java.util.HashMap;

abstract class StateMapper {
    private final static HashMap<BluetoothTaskLockUpdate.OnFileTransferProgressChange.State, TesaLockUpdateLib.OnUpdateProgressChangedListener.State> stateMap;

    static {
        // Each internal state maps to the public state with the same name.
        stateMap = new HashMap<>();
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.CONNECTING, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.CONNECTING);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.AUTHENTICATING, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.AUTHENTICATING);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.SENDING_BOOTLOADER_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.SENDING_BOOTLOADER_FILE);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.WRITING_BOOTLOADER_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.WRITING_BOOTLOADER_FILE);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.SENDING_STACK_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.SENDING_STACK_FILE);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.WRITING_STACK_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.WRITING_STACK_FILE);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.SENDING_APP_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.SENDING_APP_FILE);
        stateMap.put(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State.WRITING_APP_FILE, TesaLockUpdateLib.OnUpdateProgressChangedListener.State.WRITING_APP_FILE);
    }

    /**
     * A new internal state must be added to the map, or listeners will see it as UNKNOWN_STATE.
     * containsKey(null) is false here because no null key is stored.
     */
    static TesaLockUpdateLib.OnUpdateProgressChangedListener.State mapState(BluetoothTaskLockUpdate.OnFileTransferProgressChange.State state) {
        return stateMap.containsKey(state) ? stateMap.get(state) : TesaLockUpdateLib.OnUpdateProgressChangedListener.State.UNKNOWN_STATE;
    }
}
