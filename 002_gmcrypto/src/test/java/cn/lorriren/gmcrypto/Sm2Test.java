/*
 * Round-trips SM2 encryption and signatures with a freshly generated key pair, in both the plain
 * and the DER forms.
 */
package cn.lorriren.gmcrypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

// SM2 through this part's class, whose argument order matches 001's.
class Sm2Test {
    final GmCryptoNativeUtil util = new GmCryptoNativeUtil();

    @Test
    void keysEncryptionAndSignaturesInBothForms() {
        String[] pair = util.generateKeyPair();
        assertEquals(pair[1], util.getPublicKey(pair[0]));
        // Mode 0 produces and expects a ciphertext with no 04 prefix.
        assertEquals("text", util.sm2DecryptToText(0, pair[0], util.sm2EncryptFromText(0, pair[1], "text")));
        assertEquals("text", util.sm2DecryptASN1ToText(util.sm2EncryptASN1FromText("text", pair[1]), pair[0]));
        assertEquals(1, util.sm2VerifySignFromText("text", pair[1], util.sm2SignFromText("text", pair[0])));
        assertEquals(1, util.sm2VerifySignASN1FromHex("abcd", pair[1], util.sm2SignASN1FromHex("abcd", pair[0])));
        // A signature over "abcd" does not verify for "abce", so the result is 0.
        assertEquals(0, util.sm2VerifySignASN1FromHex("abce", pair[1], util.sm2SignASN1FromHex("abcd", pair[0])));
    }
}
