/*
 * Sends a command payload's bytes to the lock's firmware characteristic in packets, after
 * encrypting the whole payload through the owning LockConnection. The looping write framework
 * calls getTotalAmountOfPackets first, which swaps the payload for its encrypted form. It then
 * calls getPacket for each position, which slices the encrypted bytes into chunks whose size is a
 * multiple of 16. Progress and rate go to an optional listener using the same callback shape as
 * the file-send action.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristicOnLoop;
import com.bratevio.bluetoothlowenergy.tasks.BluetoothAction;

import java.util.Locale;

final class FirmwareWriteTask extends ActionWriteCharacteristicOnLoop {
    private final LockConnection owner;
    private long startTime;
    private byte[] payload;
    private int bytesSent;
    private FirmwareFileSendAction.ProgressListener listener;

    FirmwareWriteTask(LockConnection owner, CommandPayload content) {
        super(owner.getDevice(), 4000.0F, LockConnection.serviceUuid, LockConnection.firmwareCharUuid);
        this.owner = owner;
        this.payload = content.getData();
    }


    // Bytes per packet: mtu minus 3, rounded down to a multiple of 16.
    private int getPayloadChunkSize(int mtu) {
        // Example: mtu 23 leaves 20, minus 20 % 16 = 4, giving 16 bytes. mtu 247 leaves 244, minus
        // 4, giving 240.
        int threeByteOffset = 3;
        int packetLength = mtu - threeByteOffset;
        int AESBlockSize = 16;
        return packetLength - (packetLength % AESBlockSize);
    }

    // Payload length rounded up to a multiple of 16.
    private int getPaddedPayloadLength() {
        int AESBlockSize = 16;
        // Example: 20 bytes pad to 20 + 12 = 32, while 32 bytes stay 32; used only for the packet
        // count and progress.
        return payload.length + ((payload.length % AESBlockSize) == 0 ? 0 : (AESBlockSize - (payload.length % AESBlockSize)));
    }

    @Override
    public int getTotalAmountOfPackets(int mtu) {
        // The payload is replaced here, so packets are cut from the encrypted bytes only if this
        // runs before getPacket. A second call would pass already encrypted bytes to encryptKey
        // again.
        payload = owner.encryptKey(payload);
        // Example: 40 bytes at mtu 23 pad to 48, and 48 / 16 gives 3 packets.
        double roundedUpAmountOfPackets = Math.ceil((double)
                getPaddedPayloadLength() / (double) getPayloadChunkSize(mtu));
        return (int) roundedUpAmountOfPackets;
    }

    @Override
    public byte[] getPacket(int currentPosition, int mtu) {
        if (currentPosition == 0) {
            startTime = System.currentTimeMillis();
            bytesSent=0;
        }

        int chunkSize = getPayloadChunkSize(mtu);

        int begin = chunkSize * currentPosition;
        int end = begin + chunkSize;
        int index = 0;
        byte[] packet;
        float progress;
        int sentBytes;

        // The final-packet branch is taken once end reaches payload.length - 1, and that packet
        // carries every remaining byte from begin. With 48 bytes in 16-byte chunks, position 2 has
        // begin 32 and end 48, so it sends the last 16.
        if (end >= payload.length - 1) {
            int size = payload.length - begin;
            packet = new byte[size];
            for (int i = begin; i < begin + size; ++i) {
                packet[index++] = payload[i];
            }

            progress = ((float) (begin + size) / (getPaddedPayloadLength()-1)) * 100f;
            // The rate counts the last packet from its start, while full packets count through
            // their end.
            sentBytes=begin;
        } else {

            packet = new byte[chunkSize];
            for (int i = begin; i < end; ++i) {
                packet[index++] = payload[i];
            }

            progress = ((float) end / (getPaddedPayloadLength()-1)) * 100f;
            sentBytes=end;
        }

        float kbits=sentBytes*8f/(System.currentTimeMillis()-startTime);
        // El "Math.round(progress)" lo hacemos porque sino se muestran decimales.
        if(listener!=null)listener.onProgress(Math.round(progress),kbits);
        bytesSent += packet.length;
        if(currentPosition>0) String.format(Locale.getDefault(),"%.2fkbit/s", kbits);
        return packet;
    }

    @Override
    public BluetoothAction.BluetoothActionResult getActionResultAfterCharacteristicNotFound() {
        // A missing firmware characteristic ends this action as COMPLETED rather than with a
        // failure result.
        return BluetoothAction.BluetoothActionResult.COMPLETED;
    }
}
