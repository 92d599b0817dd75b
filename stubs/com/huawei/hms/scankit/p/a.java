// Stand-in for the scan kit's "not found" exception com.huawei.hms.scankit.p.a, which no registry
// here serves; the one-letter names are the kit's own.
package com.huawei.hms.scankit.p;

/**
 * Thrown when a row holds no code that decodes.
 */
public final class a extends Exception {

    private a() {
        super("not found");
    }

    public static a a() {
        return new a();
    }
}
