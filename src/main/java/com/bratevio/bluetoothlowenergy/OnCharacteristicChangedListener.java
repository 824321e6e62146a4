package com.bratevio.bluetoothlowenergy;

/**
 * Listener for the value of one characteristic: parseContent turns the bytes into T, and a
 * non-null result is passed to characteristicChangedTo.
 */
public interface OnCharacteristicChangedListener<T> {

    T parseContent(byte[] content);

    void characteristicChangedTo(T value);
}
