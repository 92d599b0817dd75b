// Stand-in for the scan kit's com.huawei.hms.scankit.aiscan.common.BarcodeFormat, which no
// registry here serves: only the format that the EAN-13 decoder names.
package com.huawei.hms.scankit.aiscan.common;

public enum BarcodeFormat {
    EAN_13
}
