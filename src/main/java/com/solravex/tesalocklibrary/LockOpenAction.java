/*
 * Writes an encrypted open command to the lock's auth characteristic and assembles the reply that
 * arrives as notifications on the status characteristic. The first notification is parsed into a
 * LockOpenResponse. On firmware revision 520 or later, a first byte above 2 marks an extended
 * reply whose header gives how many more bytes follow. Those bytes are collected from later
 * notifications as the response's extra data. PARTIAL_RESULT is returned until the reply is
 * complete, then the listener is called once and cleared. setFirmwareRevision must be called
 * before the first notification for extended replies to be recognised.
 */
package com.solravex.tesalocklibrary;

import android.text.TextUtils;

import com.bratevio.bluetoothlowenergy.hexUtil.HexManager;
import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristicWithNotifyResponse;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

final class LockOpenAction extends ActionWriteCharacteristicWithNotifyResponse {
    private String firmwareRevision = null;

    private LockConnection owner;
    private byte[] payload;
    /**
     * Turns false on the first notification, so every later call takes the continuation branch.
     */
    private AtomicBoolean firstChunk = new AtomicBoolean(true);
    private int lastChunkLength;

    private boolean finished = false;

    private LockOpenResponse response = null;
    /**
     * Bytes still expected after the first notification; stays null when the reply is not
     * extended.
     */
    private Long remainingLength = null;
    private Long totalLength = null;
    private ResultListener resultListener;
    /**
     * Continuation bytes kept as hex text, turned back into bytes once the reply is complete.
     */
    private StringBuilder responseBuffer = new StringBuilder();

    interface ResultListener {
        void onResult(LockOpenResponse result);
    }

    LockOpenAction(LockConnection owner, CommandPayload payload) {
        super(owner.getDevice(), LockConnection.serviceUuid,
                LockConnection.statusCharUuid, LockConnection.serviceUuid, LockConnection.authCharUuid); // Notify and write services are the same
        this.owner = owner;
        // The write value comes from the hex form of the command; the CommandPayload's raw bytes
        // are not read here.
        this.payload = HexManager.hexStringToByteArray(payload.getHexString());
    }

    @Override
    public byte[] getValueToWrite() {
        if(owner != null)return owner.encryptKeyNotify(payload);
        else return payload;
    }

    @Override
    public BluetoothAction.BluetoothActionResult parseResult(byte[] notifyData) {
        this.lastChunkLength = notifyData.length;

        // Es el primero??
        if(firstChunk.get()){
            // Ya no es el primero así que cambiamos la bandera.
            firstChunk.set(false);
            // Parseamos el primer bloque como siempre.
            response = LockOpenTask.parseResponse(notifyData);

            // Indica si la respuesta viene repartida en varios bloques.
            boolean extended = false;
            if(firmwareRevision != null && !TextUtils.isEmpty(firmwareRevision)){
                try {
                    // Both tests must pass, or the reply is treated as a single notification. A
                    // revision that is not a number throws here and is handled the same way.
                    if(Integer.parseInt(firmwareRevision) >= 520 && notifyData[0] > 2 ){
                        extended = true;
                        // Bytes 1 and 2 are turned into hex text and parsed base 16, so the two
                        // bytes act as a big-endian count of the bytes still to come.
                        remainingLength = Long.parseLong(HexManager.byteArrayToString(Arrays.copyOfRange(notifyData,1,3)),16);
                        totalLength = remainingLength;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // A non-extended reply, or an extended header that announces zero further bytes,
            // finishes on this first notification.
            finished = !extended || remainingLength == 0;
        }else{
            // No es el primero así que queda almacenarlo
            if(remainingLength != null && remainingLength > 0 ){
                // A notification longer than what is still expected is cut to the remaining count.
                // With 5 bytes left and a 20-byte notification, only 5 are kept and the count
                // drops to 0.
                if(remainingLength < notifyData.length){
                    notifyData = Arrays.copyOf(notifyData,remainingLength.intValue() );
                    remainingLength = 0l;
                }else{
                    remainingLength -= notifyData.length;
                }

                responseBuffer.append(HexManager.byteArrayToString(notifyData));
            }
            // Notifications that arrive after the count is spent, or for a non-extended reply,
            // simply report finished again.
            finished = remainingLength == null || remainingLength < 1;
        }

        // The listener is called only once the reply is complete and the first notification has
        // been parsed.
        if(resultListener != null && response != null && finished){
            response.setExtraData(HexManager.hexStringToByteArray(responseBuffer.toString()));
            if(response.getSource() == LockOpenTask.OpenState.OPENED && response.getExtraData().length > 0 ){
            }
            resultListener.onResult(response);
        }

        // Clearing the listener stops a second callback if more notifications arrive later.
        if(finished)resultListener = null;
        return finished ? BluetoothAction.BluetoothActionResult.COMPLETED : BluetoothAction.BluetoothActionResult.PARTIAL_RESULT;
    }

    @Override
    public double getWeightAfterCMD(){
        // Once the reply is complete, or it was never extended, the whole 300 is reported.
        // Mid-stream, each notification reports its share of the total: a 20-byte notification of
        // a 300-byte reply gives 20 * 300 / 300 = 20.
        if(remainingLength == null || remainingLength == 0) return 300;
        return (double)lastChunkLength * 300 / totalLength;
    }

    void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public double getTotalCMDWeight() {
        return 300;
    }

    public void setFirmwareRevision(String firmwareRevision){
        this.firmwareRevision = firmwareRevision;
    }
}
