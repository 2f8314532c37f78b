/*
 * Tests ScanKitUtils.Companion.toHwArray. The first list entry is dropped and the rest map to
 * HmsScan types, so 0, 1, 7 gives QRCODE then CODE128. An empty list throws
 * NegativeArraySizeException, consistent with an array sized one less than the list.
 */
package net.rallerex.qr.flutterqr;

import static org.junit.Assert.assertArrayEquals;

import com.huawei.hms.ml.scan.HmsScan;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class ScanKitUtilsTest {
    @Test
    public void toHwArraySkipsTheFirstEntryAndMapsTheRestToScanKitTypes() {
        int[] types = ScanKitUtils.Companion.toHwArray(new ArrayList<>(Arrays.asList(0, 1, 7)));
        assertArrayEquals(new int[] {HmsScan.QRCODE_SCAN_TYPE, HmsScan.CODE128_SCAN_TYPE}, types);
    }

    @Test(expected = NegativeArraySizeException.class)
    public void toHwArrayOfAnEmptyListThrows() {
        ScanKitUtils.Companion.toHwArray(new ArrayList<>());
    }
}
