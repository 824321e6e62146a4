/*
 * Streams a firmware image to a fixed characteristic in chunks, driven by a looping write action
 * that asks for the packet count and then for each packet in turn. The image is either bytes given
 * up front or a file path read on the first of those calls. A small state enum makes that read
 * happen once. Each packet also reports rounded progress and throughput to an optional listener.
 */
package com.solravex.tesalocklibrary;

import com.bratevio.bluetoothlowenergy.ScannedDevice;
import com.bratevio.bluetoothlowenergy.tasks.ActionWriteCharacteristicOnLoop;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

final class FirmwareFileSendAction extends ActionWriteCharacteristicOnLoop {
    static final UUID SERVICE_UUID = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * Called after each packet is built with the rounded percentage and the kbit/s rate so far.
     */
    interface ProgressListener {
        void onProgress(int progressPercent, float kbps);
    }

    private final String filePath;
    private byte[] data;
    private FirmwareFileSendAction.ProgressListener progressListener;
    private long startTime;
    /**
     * Goes from STARTING to SENDING after the one-time load, and to ENDING when the final packet
     * is built.
     */
    private TransferState state;

    FirmwareFileSendAction(ScannedDevice device, String filePath) {
        super(device, 4000.0F, SERVICE_UUID, CHARACTERISTIC_UUID);
        startTime=0;
        state = TransferState.STARTING;
        this.filePath = filePath;
    }

    FirmwareFileSendAction(ScannedDevice device, byte[] data) {
        super(device, 4000.0F, SERVICE_UUID, CHARACTERISTIC_UUID);
        startTime=0;
        state = TransferState.STARTING;
        this.filePath = null;
        this.data = data;
    }

    private void loadFileIfNeeded() {
        if (state == TransferState.STARTING) {
            if (filePath != null) {
                byte[] data = null;
                try {
                    File file = new File(filePath);
                    FileInputStream inputStream = new FileInputStream(file);

                    // Reads the whole file into one buffer sized by available(); if anything
                    // throws, data is left null.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    data = buffer;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.data = data;
            }

            // Set even when there is no path or the read failed, so the load is never attempted
            // again.
            state = TransferState.SENDING;
        }
    }

    // Largest size not above mtu - 3 that is a multiple of 4
    private int getChunkSize(int mtu) {
        // For mtu 23 the first try is 20, already a multiple of 4, so chunks are 20 bytes. For mtu
        // 25 the loop tries 22, then 21, then returns 20.
        int offset = 0;
        int size;
        do {
            size = mtu - 3 - offset;
            ++offset;
        } while (size % 4 != 0);
        return size;
    }

    @Override
    public int getTotalAmountOfPackets(int mtu) {
        loadFileIfNeeded();
        // Example: a 1000-byte image at mtu 23 gives ceil(1000 / 20) = 50 packets.
        return (int) Math.ceil((double) data.length / getChunkSize(mtu));
    }

    @Override
    public byte[] getPacket(int currentPosition, int mtu) {
        loadFileIfNeeded();
        // The timer restarts at the first packet, so the rate covers only this transfer.
        if (currentPosition == 0) {
            startTime=System.currentTimeMillis();
        }

        int chunkSize = getChunkSize(mtu);

        int begin = chunkSize * currentPosition;
        int end = begin+chunkSize;
        int index = 0;
        byte[] packet;
        float progress;
        int sentBytes;

        // This branch is taken once end reaches data.length. The packet then holds everything from
        // begin onward: at 1000 bytes with 20-byte chunks, position 49 has begin 980 and end 1000,
        // so it carries the last 20 bytes.
        if (end > data.length - 1) {
            int size = data.length - begin;
            packet = new byte[size];
            for (int i = begin; i < begin + size; ++i) {
                if (data.length - 1 < i) {
                    // Fill with 0xFF beyond the end of the data
                    packet[index++] = (byte) (0xFF);
                } else {
                    packet[index++] = data[i];
                }
            }
            // Progress is measured against length - 1. For the 1000-byte example the last packet
            // gives 1000 / 999 * 100, about 100.1, which the listener receives rounded to 100.
            progress = ((float) (begin + size) / (data.length-1)) * 100f;
            state = TransferState.ENDING;
            // The last packet counts only the bytes before it toward the rate, while full packets
            // count through their end.
            sentBytes = begin;
        } else {
            packet = new byte[chunkSize];
            for (int i = begin; i < end; ++i) {
                packet[index++] = data[i];
            }
            progress = ((float) end / (data.length-1)) * 100f;
            sentBytes = end;
        }

        // Bits per millisecond equals kbit/s. For example, 20000 bytes after 2000 ms gives 160000
        // / 2000 = 80.
        float kbits=sentBytes*8f/(System.currentTimeMillis()-startTime);
        // El "Math.round(progress)" lo hacemos porque sino se muestran decimales.
        if(progressListener!=null)progressListener.onProgress(Math.round(progress),kbits);
        String.format("%.2fkbit/s", kbits);
        return packet;
    }

    public void setProgressListener(FirmwareFileSendAction.ProgressListener listener) {
        progressListener = listener;
    }

    private enum TransferState {
        STARTING, SENDING, ENDING
    }
}
