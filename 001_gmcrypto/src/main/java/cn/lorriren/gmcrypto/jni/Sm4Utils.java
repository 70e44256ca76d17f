/*
 * Checks the arguments for SM4 encryption and decryption in ECB and CBC modes, then hands each
 * operation to one shared native helper and returns its result. Each mode has text, hex and
 * byte-array forms, and each form has a padded and a no-padding variant. Every public method
 * checks its inputs in a fixed order: data first, then key, then IV for CBC. The first check that
 * fails throws GmCryptoException with a method tag. Decrypting to hex or bytes, in either variant,
 * passes the native output through the trailing-zero strippers at the end of the class, while
 * decrypting to text returns the native output unchanged.
 */
package cn.lorriren.gmcrypto.jni;

import cn.lorriren.gmcrypto.GmCryptoNativeUtil;
import cn.lorriren.gmcrypto.exception.GmCryptoException;
import cn.lorriren.gmcrypto.util.StringUtils;

/**
 * SM4工具类
 */
public class Sm4Utils {
    /**
     * A single helper instance is built when the class initializes and is shared by every method
     * of ECB and CBC; no method here replaces or reconfigures it.
     */
    protected static final GmCryptoNativeUtil gmCryptoNativeUtil = new GmCryptoNativeUtil();

    /**
     * SM4-ECB 算法
     *
     */
    public static class ECB {
        /**
         * Rejects empty text and then checks the key, so an empty input reports the plainText
         * error even when the key is also bad. Only after both checks pass is the native call
         * made.
         */
        public static String encryptFromText(String plainText, String keyHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainText)) {
                throw new GmCryptoException("[SM4_ECB:encryptFromText]invalid plainText");
            }
            // 32 hex characters encode 16 bytes, which is the 128-bit SM4 key; every hex-key
            // method in the class uses this same length test.
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:encryptFromText]invalid keyHex");
            }
            // The returned string is whatever the native helper produces; this wrapper does not
            // transform it.
            return gmCryptoNativeUtil.sm4EcbEncryptFromText(plainText, keyHex);
        }

        /**
         * Works like encryptFromText, but the plaintext arrives already hex-encoded; only
         * emptiness is checked here, not whether the characters are valid hex.
         */
        public static String encryptFromHex(String plainHex, String keyHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainHex)) {
                throw new GmCryptoException("[SM4_ECB:encryptFromHex]invalid plainHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:encryptFromHex]invalid keyHex");
            }
            return gmCryptoNativeUtil.sm4EcbEncryptFromHex(plainHex, keyHex);
        }

        /**
         * The byte-array form checks null and length directly rather than going through
         * StringUtils.
         */
        public static byte[] encryptFromData(byte[] plainBytes, byte[] keyBytes) throws GmCryptoException {
            if (plainBytes == null || plainBytes.length == 0) {
                throw new GmCryptoException("[SM4_ECB:encryptFromData]invalid plainBytes");
            }
            // A 16-byte key is the raw form of the 32-character hex key accepted by the string
            // methods.
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_ECB:encryptFromData]invalid keyBytes");
            }
            return gmCryptoNativeUtil.sm4EcbEncryptFromData(plainBytes, keyBytes);
        }

        /**
         * The no-padding variant adds one check on how the input ends, placed between the
         * emptiness check and the key check, so the order of error messages stays data-first.
         */
        public static String noPaddingEncryptFromText(String plainText, String keyHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainText)) {
                throw new GmCryptoException("[SM4_ECB:encryptFromText]invalid plainText");
            }
            // The suffix argument is the two-character Java string backslash-s; whether it counts
            // as a match is decided by StringUtils.endsWith.
            if (StringUtils.endsWith(plainText, "\\s")) {
                throw new GmCryptoException("[SM4_ECB:encryptFromText]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:encryptFromText]invalid keyHex");
            }
            return gmCryptoNativeUtil.sm4EcbNoPaddingEncryptFromText(plainText, keyHex);
        }

        public static String noPaddingEncryptFromHex(String plainHex, String keyHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainHex)) {
                throw new GmCryptoException("[SM4_ECB:encryptFromHex]invalid plainHex");
            }
            // "20" is the hex code of the space byte. The check looks at the last two characters
            // of the string as text and does not parse them.
            if (StringUtils.endsWith(plainHex, "20")) {
                throw new GmCryptoException("[SM4_ECB:encryptFromHex]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:encryptFromHex]invalid keyHex");
            }
            return gmCryptoNativeUtil.sm4EcbNoPaddingEncryptFromHex(plainHex, keyHex);
        }

        public static byte[] noPaddingEncryptFromData(byte[] plainBytes, byte[] keyBytes) throws GmCryptoException {
            if (plainBytes == null || plainBytes.length == 0) {
                throw new GmCryptoException("[SM4_ECB:encryptFromData]invalid plainBytes");
            }
            // Only the final byte is compared with 0x20 (space). Indexing at length-1 is valid
            // here only because the null and empty check above has already returned or thrown for
            // those cases.
            if (plainBytes[plainBytes.length-1] == 0x20) {
                throw new GmCryptoException("[SM4_ECB:encryptFromData]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_ECB:encryptFromData]invalid keyBytes");
            }
            return gmCryptoNativeUtil.sm4EcbNoPaddingEncryptFromData(plainBytes, keyBytes);
        }

        public static String decryptToText(String cipherHex, String keyHex) throws GmCryptoException {
            // The zero-length test runs first, so the modulo test only sees non-empty input. 64
            // characters (two 16-byte blocks) passes, while 48 fails because 48 % 32 is 16.
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToText]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:decryptToText]invalid keyHex");
            }
            // Unlike decryptToHex and decryptToData, this result goes back without any zero
            // stripping.
            return gmCryptoNativeUtil.sm4EcbDecryptToText(cipherHex, keyHex);
        }

        public static String decryptToHex(String cipherHex, String keyHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToHex]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:decryptToHex]invalid keyHex");
            }

            // The native hex result may end in "00" pairs; for one block that decodes to "Hi",
            // that is "4869" followed by 28 zeros.
            String plantHex = gmCryptoNativeUtil.sm4EcbDecryptToHex(cipherHex, keyHex);
            // Stripping turns that example into "4869". Any plaintext bytes that were genuinely
            // zero at the very end are removed as well.
            plantHex = removeHexZeroPadding(plantHex);
            return plantHex;
        }

        public static byte[] decryptToData(byte[] cipherBytes, byte[] keyBytes) throws GmCryptoException {
            // Ciphertext must be a whole number of 16-byte SM4 blocks: 32 bytes passes, and 20
            // fails because 20 % 16 is 4.
            if (cipherBytes == null || cipherBytes.length == 0 ||  cipherBytes.length % 16 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToData]invalid cipherBytes");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_ECB:decryptToData]invalid keyBytes");
            }

            byte[] plantData = gmCryptoNativeUtil.sm4EcbDecryptToData(cipherBytes, keyBytes);
            // removeDataZeroPadding allocates a new array for the result whenever any non-zero
            // byte remains.
            plantData = removeDataZeroPadding(plantData);
            return plantData;
        }

        /**
         * The no-padding text decrypt matches decryptToText: it validates, delegates and returns
         * the result unstripped.
         */
        public static String noPaddingDecryptToText(String cipherHex, String keyHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToText]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:decryptToText]invalid keyHex");
            }
            return gmCryptoNativeUtil.sm4EcbNoPaddingDecryptToText(cipherHex, keyHex);
        }

        public static String noPaddingDecryptToHex(String cipherHex, String keyHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToHex]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_ECB:decryptToHex]invalid keyHex");
            }

            // Even in no-padding mode the hex output is stripped of trailing "00" pairs before it
            // is returned.
            String plantHex = gmCryptoNativeUtil.sm4EcbNoPaddingDecryptToHex(cipherHex, keyHex);
            plantHex = removeHexZeroPadding(plantHex);
            return plantHex;
        }

        public static byte[] noPaddingDecryptToData(byte[] cipherBytes, byte[] keyBytes) throws GmCryptoException {
            if (cipherBytes == null || cipherBytes.length == 0 ||  cipherBytes.length % 16 != 0) {
                throw new GmCryptoException("[SM4_ECB:decryptToData]invalid cipherBytes");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_ECB:decryptToData]invalid keyBytes");
            }

            // The same trailing-zero trimming applies to the no-padding byte result as to the
            // padded one.
            byte[] plantData = gmCryptoNativeUtil.sm4EcbNoPaddingDecryptToData(cipherBytes, keyBytes);
            plantData = removeDataZeroPadding(plantData);
            return plantData;
        }
    }

    /**
     * SM4-CBC 算法
     *
     */
    public static class CBC {
        /**
         * CBC methods take an IV as well as a key, checked in that order after the data. A hex IV
         * must also be 32 characters, one 16-byte block.
         */
        public static String encryptFromText(String plainText, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainText)) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid plainText");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid ivHex");
            }
            // The IV string is forwarded as given; nothing here generates or alters it.
            return gmCryptoNativeUtil.sm4CbcEncryptFromText(plainText, keyHex, ivHex);
        }

        public static String encryptFromHex(String plainHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainHex)) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid plainHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid ivHex");
            }
            return gmCryptoNativeUtil.sm4CbcEncryptFromHex(plainHex, keyHex, ivHex);
        }

        public static byte[] encryptFromData(byte[] plainBytes, byte[] keyBytes, byte[] ivBytes) throws GmCryptoException {
            if (plainBytes == null || plainBytes.length == 0) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid plainBytes");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid keyBytes");
            }
            // A byte IV must be exactly 16 bytes, the same length as one SM4 block.
            if (ivBytes == null || ivBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid ivBytes");
            }
            return gmCryptoNativeUtil.sm4CbcEncryptFromData(plainBytes, keyBytes, ivBytes);
        }

        public static String noPaddingEncryptFromText(String plainText, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainText)) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid plainText");
            }
            // The same suffix test as the ECB no-padding text method, run before the key and IV
            // checks.
            if (StringUtils.endsWith(plainText, "\\s")) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromText]invalid ivHex");
            }
            return gmCryptoNativeUtil.sm4CbcNoPaddingEncryptFromText(plainText, keyHex, ivHex);
        }

        public static String noPaddingEncryptFromHex(String plainHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.isEmpty(plainHex)) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid plainHex");
            }
            // Rejects a hex string whose last two characters are "20", again by text comparison
            // only.
            if (StringUtils.endsWith(plainHex, "20")) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:encryptFromHex]invalid ivHex");
            }
            return gmCryptoNativeUtil.sm4CbcNoPaddingEncryptFromHex(plainHex, keyHex, ivHex);
        }

        public static byte[] noPaddingEncryptFromData(byte[] plainBytes, byte[] keyBytes, byte[] ivBytes) throws GmCryptoException {
            if (plainBytes == null || plainBytes.length == 0) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid plainBytes");
            }
            // As in ECB, this index is safe only because the emptiness check has already run.
            if (plainBytes[plainBytes.length-1] == 0x20) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]In NoPadding mode, the source Does not support ending with space or tab");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid keyBytes");
            }
            if (ivBytes == null || ivBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:encryptFromData]invalid ivBytes");
            }
            return gmCryptoNativeUtil.sm4CbcNoPaddingEncryptFromData(plainBytes, keyBytes, ivBytes);
        }

        /**
         * Ciphertext hex must be a whole number of 32-character blocks. The text result is
         * returned without stripping.
         */
        public static String decryptToText(String cipherHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid ivHex");
            }
            return gmCryptoNativeUtil.sm4CbcDecryptToText(cipherHex, keyHex, ivHex);
        }

        public static String decryptToHex(String cipherHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid ivHex");
            }

            // The CBC hex decrypt uses the same "00"-pair trimming as the ECB one.
            String plantHex = gmCryptoNativeUtil.sm4CbcDecryptToHex(cipherHex, keyHex, ivHex);
            plantHex = removeHexZeroPadding(plantHex);
            return plantHex;
        }

        public static byte[] decryptToData(byte[] cipherBytes, byte[] keyBytes, byte[] ivBytes) throws GmCryptoException {
            if (cipherBytes == null || cipherBytes.length == 0 ||  cipherBytes.length % 16 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid plainBytes");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid keyBytes");
            }
            if (ivBytes == null || ivBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid ivBytes");
            }

            // The decrypted bytes are trimmed of trailing zeros before they are returned.
            byte[] plantData = gmCryptoNativeUtil.sm4CbcDecryptToData(cipherBytes, keyBytes, ivBytes);
            plantData = removeDataZeroPadding(plantData);
            return plantData;
        }

        public static String noPaddingDecryptToText(String cipherHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToText]invalid ivHex");
            }
            return gmCryptoNativeUtil.sm4CbcNoPaddingDecryptToText(cipherHex, keyHex, ivHex);
        }

        public static String noPaddingDecryptToHex(String cipherHex, String keyHex, String ivHex) throws GmCryptoException {
            if (StringUtils.length(cipherHex) == 0 || cipherHex.length() % 32 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid cipherHex");
            }
            if (StringUtils.length(keyHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid keyHex");
            }
            if (StringUtils.length(ivHex) != 32) {
                throw new GmCryptoException("[SM4_CBC:decryptToHex]invalid ivHex");
            }

            // No-padding CBC hex output is stripped as well, so every hex decrypt shares this
            // post-step.
            String plantHex = gmCryptoNativeUtil.sm4CbcNoPaddingDecryptToHex(cipherHex, keyHex, ivHex);
            plantHex = removeHexZeroPadding(plantHex);
            return plantHex;
        }

        public static byte[] noPaddingDecryptToData(byte[] cipherBytes, byte[] keyBytes, byte[] ivBytes) throws GmCryptoException {
            if (cipherBytes == null || cipherBytes.length == 0 ||  cipherBytes.length % 16 != 0) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid plainBytes");
            }
            if (keyBytes == null || keyBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid keyBytes");
            }
            if (ivBytes == null || ivBytes.length != 16) {
                throw new GmCryptoException("[SM4_CBC:decryptToData]invalid ivBytes");
            }

            // The trimmed array is what the caller receives; the native array itself is not
            // returned when at least one non-zero byte exists.
            byte[] plantData = gmCryptoNativeUtil.sm4CbcNoPaddingDecryptToData(cipherBytes, keyBytes, ivBytes);
            plantData = removeDataZeroPadding(plantData);
            return plantData;
        }
    }

    /**
     * 去掉'00'补位
     */
    protected static final byte[] removeDataZeroPadding(byte[] data) {
        // Null or empty input is returned as the same reference, with no copy made.
        if (data == null || data.length == 0) {
            return data;
        }

        // Scans backward from the last byte. For [0x41, 0x00, 0x42, 0x00, 0x00], the index moves
        // from 4 to 3 to 2 and stops at 0x42, so interior zeros are kept.
        int lastNonZeroIndex = data.length - 1;
        // The bounds test comes first so that an all-zero array never reads data[-1].
        while (lastNonZeroIndex >= 0 && data[lastNonZeroIndex] == 0) {
            lastNonZeroIndex--;
        }
        // An all-zero input drives the index to -1, and a fresh empty array is returned instead of
        // the input.
        if (lastNonZeroIndex < 0) {
            return new byte[0]; // Return an empty array if all elements are zeros
        }
        // The new length is the last non-zero index plus one; the example above gives length 3,
        // which is [0x41, 0x00, 0x42].
        byte[] originalData = new byte[lastNonZeroIndex + 1];
        System.arraycopy(data, 0, originalData, 0, originalData.length);
        return originalData;
    }

    /**
     * 去掉16进制字符串中的'00'补位
     */
    public static String removeHexZeroPadding(String hex) {
        // Null or empty strings are returned unchanged.
        if (hex == null || hex.isEmpty()) {
            return hex;
        }

        // Each pass drops two characters from the end: "41420000" becomes "414200" and then
        // "4142". An all-zero string such as "0000" ends as the empty string. The loop stops once
        // fewer than two characters remain or the string no longer ends with "00".
        while (hex.length() >= 2 && hex.endsWith("00")) {
            hex = hex.substring(0, hex.length() - 2);
        }
        return hex;
    }
}
