/*
 * Tests whether an advertising scan record holds a field equal to a byte pattern, ignoring a
 * masked range of positions, where MaskedPattern compares only that range. The record is walked
 * field by field, a length byte followed by that many bytes. pattern[0] is compared with each
 * field's length byte.
 */
package app.bluetooth.scan;

import java.util.Arrays;

public class InvertedMaskPattern implements BytePattern {

    public final byte[] pattern;
    public final byte maskOffset;
    public final byte maskLength;

    /**
     * With offset and length both zero the mask covers no position, so every pattern byte must
     * match.
     */
    public InvertedMaskPattern(final byte[] pattern) {
        this.pattern = pattern;
        maskLength = 0;
        maskOffset = 0;
    }

    public InvertedMaskPattern(final byte[] pattern, final byte offset, final byte length) {
        this.pattern = pattern;
        maskOffset = offset;
        maskLength = length;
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
                // The field must fit in the record: with pattern[0] = 2 at i = 0 the record needs
                // at least 3 bytes.
                if (scanRecord.length >= i + pattern[0] + 1) {

                    // copyOfRange pads with zeros when pattern.length runs past the end of the
                    // record.
                    final byte[] relevantBytes = Arrays.copyOfRange(scanRecord, i, i + pattern.length);

                    // Example: pattern 2, 1, 6 with offset 1 and length 1 skips index 1, so a
                    // record starting 2, 9, 6 matches.
                    boolean allEqual = true;
                    // Make sure all bytes outside the masked range match
                    for (int j = 0; j < relevantBytes.length; j++) {
                        // Skip masked range
                        if (maskOffset <= j && j < maskOffset + maskLength) {
                            continue;
                        }
                        if (relevantBytes[j] != pattern[j]) {
                            allEqual = false;
                            break;
                        }
                    }

                    // Received a record that matches the pattern
                    if (allEqual) {
                        return true;
                    }
                } else {
                    // do not check further because record does not have enough bytes
                    break;
                }
                // Moves i to the field's last byte; the loop's i++ then lands on the next length
                // byte.
                i += scanRecord[i] & 0xFF;
            } else {
                i += scanRecord[i] & 0xFF;
                // After the jump, i + 1 is the next field's length byte, which decides whether
                // that field is compared.
                if (i + 1 < scanRecord.length && scanRecord[i + 1] == pattern[0])
                    firstMatch = true;
                else
                    firstMatch = false;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof InvertedMaskPattern)) return false;

        final InvertedMaskPattern that = (InvertedMaskPattern) o;

        // Unlike sameAs, equality also requires the same mask offset and length.
        return Arrays.equals(that.pattern, pattern) && maskLength == that.maskLength
                && maskOffset == that.maskOffset;
    }

    @Override
    public boolean sameAs(final BytePattern otherPattern) {
        // Compares only the pattern bytes, so two patterns with different masks count as the same
        // here, as do two null patterns.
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
