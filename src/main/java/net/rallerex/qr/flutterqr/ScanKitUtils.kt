/*
 * Translates the plugin's scan format indices into HMS scan type constants through SCAN_TYPES,
 * whose slot 0 holds 0 so that index 1 maps to QR code.
 */
package net.rallerex.qr.flutterqr

import com.huawei.hms.ml.scan.HmsScan

class ScanKitUtils {
    companion object{
        val SCAN_TYPES = intArrayOf(
            0,HmsScan.QRCODE_SCAN_TYPE,HmsScan.AZTEC_SCAN_TYPE,
            HmsScan.DATAMATRIX_SCAN_TYPE,HmsScan.PDF417_SCAN_TYPE,HmsScan.CODE39_SCAN_TYPE,
            HmsScan.CODE93_SCAN_TYPE,HmsScan.CODE128_SCAN_TYPE,HmsScan.EAN13_SCAN_TYPE,
            HmsScan.EAN8_SCAN_TYPE,HmsScan.ITF14_SCAN_TYPE,HmsScan.UPCCODE_A_SCAN_TYPE,
            HmsScan.UPCCODE_E_SCAN_TYPE,HmsScan.CODABAR_SCAN_TYPE
        )

        /**
         * Skips the first list element and uses each later one as a SCAN_TYPES index, so the
         * result is one shorter than the input. For example, [x, 1, 2] gives [QRCODE, AZTEC].
         */
        fun toHwArray(scanTypes:ArrayList<Int>):IntArray{
            val hwScanTypes = IntArray(scanTypes.size - 1)
            for (i in hwScanTypes.indices) {
                hwScanTypes[i] = SCAN_TYPES[scanTypes[i+1]]
            }
            return hwScanTypes
        }
    }
}
