package cn.lorriren.gmcrypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class GmCryptoNativeUtilTest {
    static final String KEY = "0123456789abcdeffedcba9876543210";
    static final String IV = "fedcba98765432100123456789abcdef";
    static final String TEXT = "国密 SM4 ✓";
    // SM4 of KEY under KEY (GB/T 32907), and SM3("abc") (GB/T 32905)
    static final String ECB_BLOCK = "681edf34d206965e86b3e94f536e4246";
    static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    final GmCryptoNativeUtil util = new GmCryptoNativeUtil();

    static byte[] bytes(String hex) {
        byte[] b = new BigInteger("1" + hex, 16).toByteArray();
        byte[] out = new byte[hex.length() / 2];
        System.arraycopy(b, b.length - out.length, out, 0, out.length);
        return out;
    }

    @Test
    void sm3HashesDataHexAndText() {
        assertArrayEquals(bytes(SM3_ABC), util.sm3EncryptFromData("abc".getBytes(UTF_8)));
        assertEquals(SM3_ABC, util.sm3EncryptFromHex("616263"));
        assertEquals(SM3_ABC, util.sm3EncryptFromText("abc"));
    }

    @Test
    void sm4EcbPadded() {
        String cipher = ECB_BLOCK + "002a8a4efa863ccad024ac0300bb40d2";
        assertEquals(cipher, util.sm4EcbEncryptFromHex(KEY.toUpperCase(), KEY.toUpperCase()));
        assertEquals(KEY, util.sm4EcbDecryptToHex(cipher.toUpperCase(), KEY));
        assertArrayEquals(bytes(KEY), util.sm4EcbDecryptToData(util.sm4EcbEncryptFromData(bytes(KEY), bytes(KEY)), bytes(KEY)));
        assertEquals(TEXT, util.sm4EcbDecryptToText(util.sm4EcbEncryptFromText(TEXT, KEY), KEY));
    }

    @Test
    void sm4CbcPadded() {
        String cipher = "6811af7e097364e786fb45ce5d9a60f0f0213a01346ea13e0c0e4a9cae00e7a7";
        assertEquals(cipher, util.sm4CbcEncryptFromHex(KEY, KEY, IV));
        assertEquals(KEY, util.sm4CbcDecryptToHex(cipher, KEY, IV));
        assertArrayEquals(bytes(cipher), util.sm4CbcEncryptFromData(bytes(KEY), bytes(KEY), bytes(IV)));
        assertArrayEquals(bytes(KEY), util.sm4CbcDecryptToData(bytes(cipher), bytes(KEY), bytes(IV)));
        assertEquals(TEXT, util.sm4CbcDecryptToText(util.sm4CbcEncryptFromText(TEXT, KEY, IV), KEY, IV));
    }

    @Test
    void sm4EcbWithoutPadding() {
        assertEquals(ECB_BLOCK + ECB_BLOCK, util.sm4EcbNoPaddingEncryptFromHex(KEY + KEY, KEY));
        assertEquals(KEY, util.sm4EcbNoPaddingDecryptToHex(ECB_BLOCK, KEY));
        assertArrayEquals(bytes(ECB_BLOCK), util.sm4EcbNoPaddingEncryptFromData(bytes(KEY), bytes(KEY)));
        assertArrayEquals(bytes(KEY), util.sm4EcbNoPaddingDecryptToData(bytes(ECB_BLOCK), bytes(KEY)));
        String text = "sixteen bytes!!!";
        assertEquals(text, util.sm4EcbNoPaddingDecryptToText(util.sm4EcbNoPaddingEncryptFromText(text, KEY), KEY));
    }

    @Test
    void sm4CbcWithoutPadding() {
        String cipher = "6811af7e097364e786fb45ce5d9a60f03a8ddff87c1ebfdb7dc1e7bb23679458";
        assertEquals(cipher, util.sm4CbcNoPaddingEncryptFromHex(KEY + KEY, KEY, IV));
        assertEquals(KEY + KEY, util.sm4CbcNoPaddingDecryptToHex(cipher, KEY, IV));
        assertArrayEquals(bytes(cipher), util.sm4CbcNoPaddingEncryptFromData(bytes(KEY + KEY), bytes(KEY), bytes(IV)));
        assertArrayEquals(bytes(KEY + KEY), util.sm4CbcNoPaddingDecryptToData(bytes(cipher), bytes(KEY), bytes(IV)));
        String text = "sixteen bytes!!!";
        assertEquals(text, util.sm4CbcNoPaddingDecryptToText(util.sm4CbcNoPaddingEncryptFromText(text, KEY, IV), KEY, IV));
    }

    @Test
    void badInputGivesNull() {
        assertNull(util.sm3EncryptFromHex("6g"));
        assertNull(util.sm3EncryptFromHex("616"));
        assertNull(util.sm4EcbEncryptFromHex(KEY, KEY.substring(2)));
        assertNull(util.sm4CbcEncryptFromData(bytes(KEY), bytes(KEY), new byte[15]));
        assertNull(util.sm4EcbNoPaddingEncryptFromText("short", KEY));
        assertNull(util.sm4CbcNoPaddingDecryptToHex(KEY + "00", KEY, IV));
        // ECB_BLOCK decrypts to KEY, whose last byte 0x10 is no valid PKCS#7 padding
        assertNull(util.sm4EcbDecryptToHex(ECB_BLOCK, KEY));
        assertNull(util.sm4EcbEncryptFromText(null, KEY));
    }
}
