/*
 * Tests the Sm4Utils ECB and CBC helpers in hex, text and byte-array forms. Unlike
 * GmCryptoNativeUtil, which returns null, these helpers throw GmCryptoException for bad arguments.
 * The fixed vectors match the ones GmCryptoNativeUtilTest expects from the native calls, which
 * ties the two paths to the same results. Keys and IVs are 32 hex characters or 16 raw bytes.
 */
package cn.lorriren.gmcrypto.jni;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.lorriren.gmcrypto.exception.GmCryptoException;
import org.junit.jupiter.api.Test;

class Sm4UtilsTest {
    static final String KEY = "0123456789abcdeffedcba9876543210";
    static final String IV = "fedcba98765432100123456789abcdef";
    /**
     * The string is exactly 16 ASCII characters, so it makes a 16-byte key, and in CBC it also
     * serves as the IV.
     */
    static final byte[] KEY_BYTES = "16-byte key 0001".getBytes(UTF_8);

    @Test
    void ecbEncryptsAndDecryptsPaddedAndNot() throws GmCryptoException {
        // The same single block GmCryptoNativeUtilTest expects for KEY under KEY.
        assertEquals("681edf34d206965e86b3e94f536e4246", Sm4Utils.ECB.noPaddingEncryptFromHex(KEY, KEY));
        assertEquals(KEY, Sm4Utils.ECB.noPaddingDecryptToHex(Sm4Utils.ECB.noPaddingEncryptFromHex(KEY, KEY), KEY));
        assertEquals("你好, SM4", Sm4Utils.ECB.decryptToText(Sm4Utils.ECB.encryptFromText("你好, SM4", KEY), KEY));
        // the '00' bytes that end a plaintext are taken for padding and removed
        assertEquals("aabb", Sm4Utils.ECB.decryptToHex(Sm4Utils.ECB.encryptFromHex("aabb0000", KEY), KEY));
        byte[] data = "data".getBytes(UTF_8);
        assertArrayEquals(data, Sm4Utils.ECB.decryptToData(Sm4Utils.ECB.encryptFromData(data, KEY_BYTES), KEY_BYTES));
        byte[] block = "sixteen bytes!!!".getBytes(UTF_8);
        assertArrayEquals(block, Sm4Utils.ECB.noPaddingDecryptToData(Sm4Utils.ECB.noPaddingEncryptFromData(block, KEY_BYTES), KEY_BYTES));
        assertEquals("sixteen bytes!!!", Sm4Utils.ECB.noPaddingDecryptToText(Sm4Utils.ECB.noPaddingEncryptFromText("sixteen bytes!!!", KEY), KEY));
    }

    @Test
    void cbcEncryptsAndDecryptsPaddedAndNot() throws GmCryptoException {
        // The same two-block CBC ciphertext the native call produces for this key, IV and
        // plaintext.
        assertEquals("6811af7e097364e786fb45ce5d9a60f0f0213a01346ea13e0c0e4a9cae00e7a7", Sm4Utils.CBC.encryptFromHex(KEY, KEY, IV));
        assertEquals(KEY, Sm4Utils.CBC.decryptToHex(Sm4Utils.CBC.encryptFromHex(KEY, KEY, IV), KEY, IV));
        assertEquals("你好, SM4", Sm4Utils.CBC.decryptToText(Sm4Utils.CBC.encryptFromText("你好, SM4", KEY, IV), KEY, IV));
        byte[] data = "data".getBytes(UTF_8);
        assertArrayEquals(data, Sm4Utils.CBC.decryptToData(Sm4Utils.CBC.encryptFromData(data, KEY_BYTES, KEY_BYTES), KEY_BYTES, KEY_BYTES));
        byte[] block = "sixteen bytes!!!".getBytes(UTF_8);
        assertArrayEquals(block, Sm4Utils.CBC.noPaddingDecryptToData(
                Sm4Utils.CBC.noPaddingEncryptFromData(block, KEY_BYTES, KEY_BYTES), KEY_BYTES, KEY_BYTES));
        assertEquals(KEY + KEY, Sm4Utils.CBC.noPaddingDecryptToHex(Sm4Utils.CBC.noPaddingEncryptFromHex(KEY + KEY, KEY, IV), KEY, IV));
        assertEquals("sixteen bytes!!!", Sm4Utils.CBC.noPaddingDecryptToText(
                Sm4Utils.CBC.noPaddingEncryptFromText("sixteen bytes!!!", KEY, IV), KEY, IV));
    }

    @Test
    void refusesBadArguments() {
        // An empty plaintext is refused.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.encryptFromText("", KEY));
        // KEY + "00" makes a 17-byte key.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.encryptFromHex("aa", KEY + "00"));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.encryptFromData(new byte[1], new byte[15]));
        // A 17-byte ciphertext is not a whole number of blocks.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.decryptToHex(KEY + "00", KEY));
        // A null ciphertext throws here, rather than returning null as in the native util.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.decryptToText(null, KEY));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.decryptToData(new byte[17], KEY_BYTES));
        // IV.substring(1) leaves 31 hex digits, an odd count.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.CBC.encryptFromText("text", KEY, IV.substring(1)));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.CBC.decryptToText("", KEY, IV));
        // A null IV is refused in the byte-array form too.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.CBC.decryptToData(new byte[16], KEY_BYTES, null));
    }

    @Test
    void noPaddingRefusesASourceEndingInWhiteSpace() {
        // Every source here ends in a white-space byte and is also shorter than one 16-byte block:
        // 15, 15, 5 and 1 bytes.
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.noPaddingEncryptFromText("fifteen bytes! ", KEY));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.CBC.noPaddingEncryptFromText("fifteen bytes!\t", KEY, IV));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.ECB.noPaddingEncryptFromHex("6162636420", KEY));
        assertThrows(GmCryptoException.class, () -> Sm4Utils.CBC.noPaddingEncryptFromData(" ".getBytes(UTF_8), KEY_BYTES, KEY_BYTES));
    }
}
