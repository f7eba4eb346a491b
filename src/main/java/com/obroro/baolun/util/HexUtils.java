/*
 * Converts between byte arrays and hex text, two characters per byte with the high nibble first;
 * both directions return null for null input, and text to bytes also returns null for empty text.
 */
package com.obroro.baolun.util;

/**
 * 字节与十六进制文本的互换
 */
public class HexUtils {

    /** 例如 {0x06, 0x02} 得到 "0602"；null得到null */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        // Each byte becomes exactly two characters, so the capacity is exact.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    /** 大小写都可以；null或空文本得到null */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty())
            return null;
        // Integer division drops an odd trailing character, e.g. "abc" yields one byte from "ab".
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        return bytes;
    }
}
