/*
 * Checks a colon-separated MAC address by pattern alone, and an 18-character ID number by pattern
 * plus a weighted checksum.
 */
package com.obroro.baolun.util;

/**
 * 文本校验
 */
public class StringUtils {

    /** 蓝牙地址，如 "AA:BB:CC:DD:EE:FF" */
    public static boolean checkMac(String mac) {
        return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
    }

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** 18位公民身份号码，最后一位是GB 11643的校验码(X大写) */
    public static boolean checkIdCard(String idCard) {
        if (idCard == null || !idCard.matches("\\d{17}[0-9X]"))
            return false;
        int sum = 0;
        for (int i = 0; i < 17; i++)
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        // The weighted digit sum mod 11 (0..10) indexes the expected last character; a lowercase x
        // already fails the pattern.
        return ID_CHECK.charAt(sum % 11) == idCard.charAt(17);
    }
}
