/*
 * Converts byte arrays to lowercase hexadecimal text, two characters per byte.
 */
package cn.lorriren.gmcrypto.util;

/**
 * 字节工具类
 */
public class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转小写16进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte 0xAB (-85) >> 4 is -6, and & 0x0f
            // gives 0xA, so 'a'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
