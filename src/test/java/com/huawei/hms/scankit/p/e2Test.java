/*
 * Round-trip tests: ZXing's EAN13Writer draws a code, draw pads it with quiet zones, and decode
 * packs the modules into a BitArray and hands it to e2's decodeRow as row 0 with no hints. The
 * tests expect either the same digits back or a NotFoundException.
 */
package com.huawei.hms.scankit.p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;

public class e2Test {

    private static final int QUIET = 10;

    /** The code's modules, with a quiet zone on each side. */
    private static boolean[] draw(String digits) {
        boolean[] code = new EAN13Writer().encode(digits);
        // An EAN-13 code is 95 modules wide, so each row here is 95 + 2 × 10 = 115 modules.
        boolean[] row = new boolean[code.length + 2 * QUIET];
        System.arraycopy(code, 0, row, QUIET, code.length);
        return row;
    }

    private static String decode(boolean[] modules) throws NotFoundException {
        BitArray row = new BitArray(modules.length);
        for (int i = 0; i < modules.length; i++) {
            if (modules[i]) {
                row.set(i);
            }
        }
        return new e2().decodeRow(0, row, null).getText();
    }

    @Test
    public void decodesTheDigitsOfARow() throws Exception {
        assertEquals("5901234123457", decode(draw("5901234123457")));
        assertEquals("0012345678905", decode(draw("0012345678905")));
    }

    @Test
    public void rejectsARowWhoseCheckDigitIsWrong() {
        boolean[] row = draw("5901234123457");
        // The last digit, modules 85 to 91 of the code, taken from a code that ends in 1.
        System.arraycopy(draw("4006381333931"), QUIET + 85, row, QUIET + 85, 7);

        // After the swap the row reads 5901234123451. The check digit computed from the first
        // twelve digits is 7, not 1, so no text is expected.
        assertThrows(NotFoundException.class, () -> decode(row));
    }
}
