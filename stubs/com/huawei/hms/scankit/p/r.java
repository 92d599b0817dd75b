// Stand-in for the scan kit's row of bits com.huawei.hms.scankit.p.r, which no registry here
// serves; it hands on to ZXing's BitArray. The one-letter names are the kit's own.
package com.huawei.hms.scankit.p;

import com.google.zxing.common.BitArray;

/**
 * One row of an image as bits, true for black.
 */
public final class r {

    final BitArray bits;

    public r(BitArray bits) {
        this.bits = bits;
    }

    /**
     * The row's size in bits.
     */
    public int e() {
        return bits.getSize();
    }

    /**
     * Whether every bit in [start, end) equals value; a range past the row's end is no match.
     * The decoder passes false as the last argument, which this stand-in does not use.
     */
    public boolean a(int start, int end, boolean value, boolean unused) {
        return end <= bits.getSize() && bits.isRange(start, end, value);
    }
}
