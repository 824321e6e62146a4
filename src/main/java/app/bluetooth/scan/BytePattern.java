package app.bluetooth.scan;

/**
 * A byte pattern that an advertisement record is matched against.
 */
public interface BytePattern {

    byte[] getPattern();

    boolean matches(byte[] scanRecord);

    boolean sameAs(BytePattern otherPattern);
}
