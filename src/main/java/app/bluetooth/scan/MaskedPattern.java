package app.bluetooth.scan;

import java.util.Arrays;

/**
 * Matches a scan record when some field equals the pattern at the positions inside the mask window
 * [maskOffset, maskOffset + maskLength); bytes outside the window are ignored.
 */
public class MaskedPattern implements BytePattern {

    public final byte[] pattern;
    public final byte maskOffset;
    public final byte maskLength;

    public MaskedPattern(final byte[] pattern, final byte offset, final byte length) {
        this.pattern = pattern;
        this.maskOffset = offset;
        this.maskLength = length;
    }

    @Override
    public byte[] getPattern() {
        return pattern;
    }

    @Override
    public boolean matches(final byte[] scanRecord) {
        // The first field is tested at index 0, the later ones as the loop reaches them.
        boolean firstMatch = scanRecord.length > 0 && scanRecord[0] == pattern[0];
        for (int i = 0; i < scanRecord.length; i++) {

            // Once a field type matched the first pattern byte, every following field is compared
            if (firstMatch) {
                // pattern[0] doubles as the field length here: with pattern[0] = 5 and i = 10, the
                // record needs at least 16 bytes.
                if (scanRecord.length >= i + pattern[0] + 1) {

                    // copyOfRange pads with zero bytes when the pattern runs past the record's
                    // end.
                    final byte[] relevantBytes = Arrays.copyOfRange(scanRecord, i, i + pattern.length);

                    boolean allEqual = true;
                    // Make sure all bytes in the masked pattern range match
                    for (int j = 0; j < relevantBytes.length; j++) {
                        // With offset 2 and length 3, only bytes 2, 3 and 4 are compared; a zero
                        // length lets any field that fits match.
                        if (j < maskOffset || j >= maskOffset + maskLength) {
                            // Outside masked pattern range, ignore this byte
                            continue;
                        }
                        if (relevantBytes[j] != pattern[j]) {
                            allEqual = false;
                            break;
                        }
                    }

                    // Received a record that matches the pattern
                    if (allEqual) return true;
                } else {
                    // do not check further because record does not have enough bytes
                    break;
                }
                i += scanRecord[i] & 0xFF;
            } else {
                // Jumps to the field's last byte, so i + 1 is the first byte of the next field,
                // which is tested against pattern[0].
                i += scanRecord[i] & 0xFF;
                if (i + 1 < scanRecord.length && scanRecord[i + 1] == pattern[0])
                    firstMatch = true;
                else
                    firstMatch = false;
            }
        }
        return false;
    }

    @Override
    public boolean sameAs(final BytePattern otherPattern) {
        // Only the pattern bytes are compared, not the mask; two null patterns count as the same.
        if (pattern == null && otherPattern.getPattern() != null) {
            return false;
        } else if (otherPattern.getPattern() == null && pattern != null) {
            return false;
        } else if (otherPattern.getPattern() == null && pattern == null) {
            return true;
        } else {
            if (pattern == null) {
                return false;
            }
            if (otherPattern.getPattern().length != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i] != otherPattern.getPattern()[i]) return false;
            }
            return true;
        }
    }
}
