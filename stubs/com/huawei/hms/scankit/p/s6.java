// Stand-in for the scan kit's UPC/EAN row decoder base com.huawei.hms.scankit.p.s6, which no
// registry here serves. It is a ZXing one-dimensional reader and hands the measuring of bar
// widths on to ZXing; the one-letter names are the kit's own.
package com.huawei.hms.scankit.p;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.OneDReader;

import java.util.Map;

/**
 * Decodes one row of a UPC/EAN code: the start guard, the middle that the subclass reads, the
 * end guard, then the subclass's checks.
 */
public abstract class s6 extends OneDReader {

    private static final float MAX_AVG_VARIANCE = 0.48f;
    private static final float MAX_INDIVIDUAL_VARIANCE = 0.7f;

    /** Start and end guard: bar, space, bar. */
    static final int[] START_END = {1, 1, 1};
    /** Middle guard: space, bar, space, bar, space. */
    static final int[] d = {1, 1, 1, 1, 1};
    /** Widths of the L patterns of the digits 0 to 9. */
    static final int[][] f = {
            {3, 2, 1, 1}, {2, 2, 2, 1}, {2, 1, 2, 2}, {1, 4, 1, 1}, {1, 1, 3, 2},
            {1, 2, 3, 1}, {1, 1, 1, 4}, {1, 3, 1, 2}, {1, 2, 1, 3}, {3, 1, 1, 2},
    };
    /** The ten L patterns, then the ten G patterns (each L pattern reversed). */
    static final int[][] g = new int[20][];

    static {
        for (int i = 0; i < 10; i++) {
            g[i] = f[i];
            g[i + 10] = new int[4];
            for (int j = 0; j < 4; j++) {
                g[i + 10][j] = f[i][3 - j];
            }
        }
    }

    /**
     * Reads the four widths of one digit from offset into counters and returns the index of the
     * closest pattern.
     */
    static int a(r row, int[] counters, int offset, int[][] patterns) throws a {
        try {
            recordPattern(row.bits, offset, counters);
        } catch (NotFoundException e) {
            throw a.a();
        }
        float bestVariance = MAX_AVG_VARIANCE;
        int bestMatch = -1;
        for (int i = 0; i < patterns.length; i++) {
            float variance = patternMatchVariance(counters, patterns[i], MAX_INDIVIDUAL_VARIANCE);
            if (variance < bestVariance) {
                bestVariance = variance;
                bestMatch = i;
            }
        }
        if (bestMatch < 0) {
            throw a.a();
        }
        return bestMatch;
    }

    /**
     * Finds the guard pattern from offset, starting on a space when whiteFirst, and returns its
     * [start, end).
     */
    static int[] a(r row, int offset, boolean whiteFirst, int[] pattern) throws a {
        int width = row.e();
        int[] counters = new int[pattern.length];
        int last = pattern.length - 1;
        int x = whiteFirst ? row.bits.getNextUnset(offset) : row.bits.getNextSet(offset);
        int patternStart = x;
        int position = 0;
        boolean isWhite = whiteFirst;
        for (; x < width; x++) {
            if (row.bits.get(x) != isWhite) {
                counters[position]++;
                continue;
            }
            if (position < last) {
                position++;
            } else {
                if (patternMatchVariance(counters, pattern, MAX_INDIVIDUAL_VARIANCE) < MAX_AVG_VARIANCE) {
                    return new int[] {patternStart, x};
                }
                // Slide on by one bar and one space.
                patternStart += counters[0] + counters[1];
                System.arraycopy(counters, 2, counters, 0, last - 1);
                counters[last] = 0;
                position = last - 1;
            }
            counters[position] = 1;
            isWhite = !isWhite;
        }
        throw a.a();
    }

    /** Decodes the digits between the guards into result and returns where the middle ends. */
    protected abstract int a(r row, int[] startRange, StringBuilder result) throws a;

    abstract com.huawei.hms.scankit.aiscan.common.BarcodeFormat a();

    /** Whether the width between the guards fits the format's module count. */
    abstract boolean a(int[] startRange, int[] endRange) throws a;

    /** Whether the quiet zone after the end guard is clear. */
    abstract boolean a(int start, int end, r row);

    /**
     * Decodes one row and returns its digits as the result's text.
     */
    @Override
    public Result decodeRow(int rowNumber, BitArray bits, Map<DecodeHintType, ?> hints) throws NotFoundException {
        try {
            r row = new r(bits);
            int[] startRange = a(row, 0, false, START_END);
            StringBuilder result = new StringBuilder();
            int end = a(row, startRange, result);
            int[] endRange = a(row, end, false, START_END);
            if (!a(startRange, endRange) || !a(endRange[0], endRange[1], row)) {
                throw a.a();
            }
            return new Result(result.toString(), null, null, BarcodeFormat.valueOf(a().name()));
        } catch (a e) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
