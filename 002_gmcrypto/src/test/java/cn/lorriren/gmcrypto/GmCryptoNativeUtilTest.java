/*
 * Runs SM3 and SM4 through the other module's GmCryptoNativeUtil. The expected values are the same
 * as the first module's, and bad input again yields null.
 */
package cn.lorriren.gmcrypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

// This part's class, loading libGmCryptoN from java.library.path.
class GmCryptoNativeUtilTest {
    static final String KEY = "0123456789abcdeffedcba9876543210";

    final GmCryptoNativeUtil util = new GmCryptoNativeUtil();

    @Test
    void loadsTheLibraryFromTheLibraryPathWithSm3AndSm4() {
        assertEquals(System.getProperty("project.version"), util.getVersion());
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", util.sm3EncryptFromText("abc"));
        assertEquals("681edf34d206965e86b3e94f536e4246", util.sm4EcbNoPaddingEncryptFromHex(KEY, KEY));
        // The key also serves as the IV.
        assertEquals("text", util.sm4CbcDecryptToText(util.sm4CbcEncryptFromText("text", KEY, KEY), KEY, KEY));
        // "text" is 4 bytes, not a whole block, so no-padding ECB gives null.
        assertNull(util.sm4EcbNoPaddingEncryptFromText("text", KEY));
    }
}
