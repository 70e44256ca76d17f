/*
 * Tests GmCryptoNativeUtil's SM3, SM4 (ECB and CBC, padded and not) and SM2 calls against fixed
 * vectors and round trips. Each operation comes in hex, text and byte-array forms, and the tests
 * check that the forms agree: hex output is lowercase, and hex input may be uppercase. Bad input,
 * wrong keys and tampered data make the calls return null, or 0 from verification, instead of
 * throwing. The bytes helper turns the hex constants into arrays so that both forms are checked
 * against the same vector.
 */
package cn.lorriren.gmcrypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class GmCryptoNativeUtilTest {
    /**
     * KEY and IV are 32 hex characters, so 16 bytes, which is both the SM4 key size and its block
     * size.
     */
    static final String KEY = "0123456789abcdeffedcba9876543210";
    static final String IV = "fedcba98765432100123456789abcdef";
    /**
     * TEXT encodes to 14 UTF-8 bytes: the two Chinese characters and the check mark take 3 bytes
     * each.
     */
    static final String TEXT = "国密 SM4 ✓";
    // SM4 of KEY under KEY (GB/T 32907), and SM3("abc") (GB/T 32905)
    static final String ECB_BLOCK = "681edf34d206965e86b3e94f536e4246";
    static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";

    // an SM2 key pair, and "gmcrypto" encrypted and signed by the openssl command with it
    static final String PRV = "0a0c93d11d7fdd7d1d1d343fc88b01d588fa9aaa392bc23979e443c1a4852263";
    /**
     * 65 bytes: the 04 prefix, then the 32-byte x and y coordinates.
     */
    static final String PUB = "0430ea3203ea1f49edd0e7f08861a82381727daf2414c3b83b543c4881b4afd2a4"
            + "4096b57fe51cb935c519856d5887573074f459a4b107c5fe7fbe6c30b95ccaa2";
    static final String X1 = "d8e744b66500b1cdc995ec2d74ace19c4ee1bc0063717f804a79980dbd83e48b";
    static final String Y1 = "02b689193f8e372ff18f6c373f976ae70f7b17c9d6135be5f9c56031032d7d0b";
    static final String C3 = "796e35e6491fc3e5ceb1ba2b609a7066e80bf60bfab9651359c9453e16a99dae";
    /**
     * C2 is 8 bytes, as long as the plaintext "gmcrypto", and the ciphertext is laid out as C1
     * (X1, Y1), then C3, then C2.
     */
    static final String C2 = "055323cb531980fd";
    /**
     * DER layout: SEQUENCE of 0x71 = 113 bytes holding INTEGER X1 (33 bytes, with a 00 in front
     * because d8 has its top bit set), INTEGER Y1 (32), OCTET STRING C3 (32) and OCTET STRING C2
     * (8); 35 + 34 + 34 + 10 = 113.
     */
    static final String CIPHER_ASN1 = "3071022100" + X1 + "0220" + Y1 + "0420" + C3 + "0408" + C2;
    static final String R = "7f4391cdcd85a91c9b6aee7cac0df54cdfd191e8b6054b40be0821d9dd803fef";
    static final String S = "9b24703a00bdbd2b73f6b27b36e3220687a0fa6bd76696b4246bef2805796e11";
    /**
     * DER: SEQUENCE of 0x45 = 69 bytes, INTEGER R of 32 bytes (7f needs no sign byte) and INTEGER
     * S of 33 bytes (9b gets a leading 00).
     */
    static final String SIG_ASN1 = "30450220" + R + "022100" + S;

    final GmCryptoNativeUtil util = new GmCryptoNativeUtil();

    static byte[] bytes(String hex) {
        // The leading "1" keeps leading zero bytes, and the last hex.length()/2 bytes are copied:
        // "00ff" becomes 0x100ff, toByteArray gives [01, 00, ff], and copying from index 1 gives
        // [00, ff].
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
        // A 16-byte plaintext gains a full block of padding, so the output has two blocks; ECB
        // encrypts blocks independently, so the first block equals the unpadded ECB_BLOCK.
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
        // Equal plaintext blocks under ECB give equal ciphertext blocks.
        assertEquals(ECB_BLOCK + ECB_BLOCK, util.sm4EcbNoPaddingEncryptFromHex(KEY + KEY, KEY));
        assertEquals(KEY, util.sm4EcbNoPaddingDecryptToHex(ECB_BLOCK, KEY));
        assertArrayEquals(bytes(ECB_BLOCK), util.sm4EcbNoPaddingEncryptFromData(bytes(KEY), bytes(KEY)));
        assertArrayEquals(bytes(KEY), util.sm4EcbNoPaddingDecryptToData(bytes(ECB_BLOCK), bytes(KEY)));
        String text = "sixteen bytes!!!";
        assertEquals(text, util.sm4EcbNoPaddingDecryptToText(util.sm4EcbNoPaddingEncryptFromText(text, KEY), KEY));
    }

    @Test
    void sm4CbcWithoutPadding() {
        // The first block matches the padded CBC result, because both encrypt KEY XOR IV; only the
        // second block differs.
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
        // "6g" is not hex, and "616" has an odd number of digits.
        assertNull(util.sm3EncryptFromHex("6g"));
        assertNull(util.sm3EncryptFromHex("616"));
        // KEY.substring(2) is 30 hex characters, a 15-byte key.
        assertNull(util.sm4EcbEncryptFromHex(KEY, KEY.substring(2)));
        // A 15-byte IV.
        assertNull(util.sm4CbcEncryptFromData(bytes(KEY), bytes(KEY), new byte[15]));
        // "short" is 5 bytes, not a whole block, and there is no padding to fill it.
        assertNull(util.sm4EcbNoPaddingEncryptFromText("short", KEY));
        // KEY + "00" is 17 bytes, not a multiple of 16.
        assertNull(util.sm4CbcNoPaddingDecryptToHex(KEY + "00", KEY, IV));
        // ECB_BLOCK decrypts to KEY, whose last byte 0x10 is no valid PKCS#7 padding
        assertNull(util.sm4EcbDecryptToHex(ECB_BLOCK, KEY));
        assertNull(util.sm4EcbEncryptFromText(null, KEY));
    }

    @Test
    void sm2KeyPairAndPublicKey() {
        // Uppercase private key hex is accepted, and the public key comes back lowercase.
        assertEquals(PUB, util.getPublicKey(PRV.toUpperCase()));
        String[] pair = util.generateKeyPair();
        // 64 hex characters make a 32-byte private key.
        assertEquals(64, pair[0].length());
        assertEquals(pair[1], util.getPublicKey(pair[0]));
        assertNotEquals(pair[0], util.generateKeyPair()[0]);
    }

    @Test
    void sm2PlainEncryptionWithAndWithoutThe04() {
        // Mode 1 expects the 04 byte in front of C1, and mode 0 expects it absent.
        assertEquals("gmcrypto", util.sm2DecryptToText(1, PRV, "04" + X1 + Y1 + C3 + C2));
        assertEquals("gmcrypto", util.sm2DecryptToText(0, PRV, X1 + Y1 + C3 + C2));
        for (int mode = 0; mode <= 1; mode++) {
            String cipher = util.sm2EncryptFromText(mode, PUB, TEXT);
            // C1 is 64 bytes plus 1 for the 04 in mode 1, C3 is 32, and C2 is as long as the
            // plaintext; for TEXT in mode 1 that is 2 × (64 + 1 + 32 + 14) = 222 hex characters.
            assertEquals(2 * (64 + mode + 32 + TEXT.getBytes(UTF_8).length), cipher.length());
            assertEquals(TEXT, util.sm2DecryptToText(mode, PRV, cipher));
            assertEquals(KEY, util.sm2DecryptToHex(mode, PRV, util.sm2EncryptFromHex(mode, PUB, KEY)));
            assertArrayEquals(bytes(KEY), util.sm2DecryptToData(mode, bytes(PRV), util.sm2EncryptFromData(mode, bytes(PUB), bytes(KEY))));
        }
        assertEquals("04", util.sm2EncryptFromHex(1, PUB, KEY).substring(0, 2));
    }

    @Test
    void sm2Asn1Encryption() {
        assertEquals("gmcrypto", util.sm2DecryptASN1ToText(CIPHER_ASN1, PRV));
        assertEquals(TEXT, util.sm2DecryptASN1ToText(util.sm2EncryptASN1FromText(TEXT, PUB), PRV));
        assertEquals(KEY, util.sm2DecryptASN1ToHex(util.sm2EncryptASN1FromHex(KEY, PUB), PRV));
        assertArrayEquals(bytes(KEY), util.sm2DecryptASN1ToData(util.sm2EncryptASN1FromData(bytes(KEY), bytes(PUB)), bytes(PRV)));
        assertEquals("30", util.sm2EncryptASN1FromHex(KEY, PUB).substring(0, 2));
    }

    @Test
    void sm2PlainSignature() {
        // A plain signature is R followed by S, 32 bytes each, so 128 hex characters.
        assertEquals(1, util.sm2VerifySignFromText("gmcrypto", PUB, R + S));
        String sig = util.sm2SignFromText(TEXT, PRV);
        assertEquals(128, sig.length());
        assertEquals(1, util.sm2VerifySignFromText(TEXT, PUB, sig));
        assertEquals(1, util.sm2VerifySignFromHex(KEY, PUB, util.sm2SignFromHex(KEY, PRV)));
        assertEquals(1, util.sm2VerifySignFromData(bytes(KEY), bytes(PUB), util.sm2SignFromData(bytes(KEY), bytes(PRV))));
    }

    @Test
    void sm2Asn1Signature() {
        assertEquals(1, util.sm2VerifySignASN1FromText("gmcrypto", PUB, SIG_ASN1));
        assertEquals(1, util.sm2VerifySignASN1FromText(TEXT, PUB, util.sm2SignASN1FromText(TEXT, PRV)));
        assertEquals(1, util.sm2VerifySignASN1FromHex(KEY, PUB, util.sm2SignASN1FromHex(KEY, PRV)));
        assertEquals(1, util.sm2VerifySignASN1FromData(bytes(KEY), bytes(PUB), util.sm2SignASN1FromData(bytes(KEY), bytes(PRV))));
    }

    @Test
    void sm2RefusesChangedDataSignatureOrCiphertextAndWrongKeys() {
        String[] other = util.generateKeyPair();
        // A one-character change in the message makes verification return 0.
        assertEquals(0, util.sm2VerifySignFromText("gmcryptO", PUB, R + S));
        // Swapping R and S fails.
        assertEquals(0, util.sm2VerifySignFromText("gmcrypto", PUB, S + R));
        assertEquals(0, util.sm2VerifySignFromText("gmcrypto", other[1], R + S));
        // The last byte of R is replaced with ee inside the DER encoding.
        assertEquals(0, util.sm2VerifySignASN1FromText("gmcrypto", PUB, SIG_ASN1.replace(R, R.substring(0, 62) + "ee")));
        // The plain verifier returns 0 rather than null when given the DER form.
        assertEquals(0, util.sm2VerifySignFromText("gmcrypto", PUB, SIG_ASN1));
        assertNull(util.sm2DecryptToText(1, other[0], "04" + X1 + Y1 + C3 + C2));
        // A changed first byte of C2 makes decryption return null.
        assertNull(util.sm2DecryptToText(1, PRV, "04" + X1 + Y1 + C3 + "155323cb531980fd"));
        // Mode 1 refuses a ciphertext without the 04 prefix.
        assertNull(util.sm2DecryptToText(1, PRV, X1 + Y1 + C3 + C2));
        assertNull(util.sm2DecryptASN1ToText(CIPHER_ASN1.replace(C2, "055323cb531980fe"), PRV));
        assertNull(util.sm2EncryptFromText(1, "04" + KEY + KEY + KEY + KEY, "text"));
        // A 33-byte private key gives null.
        assertNull(util.getPublicKey(PRV + "00"));
        // A 130-character public key passed as the private key gives null.
        assertNull(util.sm2SignFromText("text", PUB));
    }
}
