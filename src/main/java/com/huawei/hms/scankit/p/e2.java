/*
 * Decodes the middle of an EAN-13 row: six left-half digits whose match results also yield an
 * implied leading digit, then six right-half digits, then a checksum test. The leading digit is
 * kept in firstDigit, so the decode method must run before the range check that reads it.
 */
package com.huawei.hms.scankit.p;

import com.huawei.hms.scankit.aiscan.common.BarcodeFormat;

public final class e2 extends s6 {
    /**
     * Indexed by leading digit; insertFirstDigit prepends the index whose entry equals the bit
     * mask built from the left half.
     */
    public static final int[] FIRST_DIGIT_ENCODINGS = {
            0, 11, 13, 14, 19,
            25, 28, 21, 22, 26,
    };
    private String firstDigit = "";
    private final int[] counters = new int[4];

    @Override
    protected int a(r row, int[] startRange, StringBuilder result) throws a {
        int[] counters = this.counters;
        // The counters array is a reused field, so it is zeroed before each row.
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        int end = row.e();
        int rowOffset = startRange[1];
        int lgPatternFound = 0;

        for (int x = 0; x < 6 && rowOffset < end; x++) {
            int bestMatch = s6.a(row, counters, rowOffset, s6.g);
            result.append((char) ('0' + bestMatch % 10));
            for (int counter : counters) {
                rowOffset += counter;
            }
            // Matches of 10 and above set a bit; the bit mix encodes the first digit
            if (bestMatch >= 10) {
                // Digit x sets bit 5 - x, so x = 0 sets 32 and x = 5 sets 1; matches at x = 2 and
                // x = 4 give 8 + 2 = 10.
                lgPatternFound |= 1 << 5 - x;
            }
        }

        insertFirstDigit(result, lgPatternFound);
        this.firstDigit = result.substring(0, 1);
        int offset = s6.a(row, rowOffset, true, s6.d)[1];

        for (int x = 0; x < 6 && offset < end; x++) {
            result.append((char) ('0' + s6.a(row, counters, offset, s6.f)));
            for (int counter : counters) {
                offset += counter;
            }
        }

        if (!checkChecksum(result)) {
            throw a.a();
        }
        return offset;
    }

    @Override
    BarcodeFormat a() {
        return BarcodeFormat.EAN_13;
    }

    private static void insertFirstDigit(StringBuilder result, int lgPatternFound) throws a {
        for (int digit = 0; digit < 10; ++digit) {
            if (lgPatternFound == FIRST_DIGIT_ENCODINGS[digit]) {
                result.insert(0, (char) ('0' + digit));
                return;
            }
        }

        throw a.a();
    }

    private static boolean checkChecksum(StringBuilder result) {
        int length = result.length();
        int check = result.charAt(length - 1) - '0';
        int sum = 0;

        // Even positions weigh 1 and odd positions 3; for 1234567890128 the first twelve give 26 +
        // 66 = 92, and the check digit 8 makes 100, which passes.
        for (int i = 0; i < result.length() - 1; i++) {
            if (i % 2 == 0) {
                sum += result.charAt(i) - '0';
            } else {
                sum += (result.charAt(i) - '0') * 3;
            }
        }

        return (sum + check) % 10 == 0;
    }

    @Override
    boolean a(int[] startRange, int[] endRange) throws a {
        // With both ranges 3 wide the module width is 1.0, so a span of 95 gives 95 modules and
        // passes; a leading 0 also accepts spans near 113.
        double moduleWidth = (endRange[1] - endRange[0] + (startRange[1] - startRange[0])) / 6.0;
        int modules = (int) Math.round((endRange[1] - startRange[0]) / moduleWidth);
        if (this.firstDigit.equals("0")) {
            if (Math.abs(modules - 95) <= 18.05) {
                return true;
            }

            return Math.abs(modules - 113) <= 21.47;
        }

        return Math.abs(modules - 95) <= 18.05;
    }

    @Override
    boolean a(int start, int end, r row) {
        return row.a(end, end - start + end, false, false);
    }
}
