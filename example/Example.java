/*
 * Command-line demo that takes exactly one text argument. It prints the native library version,
 * then an SM2 key pair, a signature with its check, and an encryption round trip through
 * GmCryptoNativeUtil. Next come the SM3 hash and an SM4-CBC round trip through Sm4Utils, with a
 * key and IV drawn from SecureRandom and passed as hex. The native calls return null on failure,
 * while the Sm4Utils calls throw.
 */
import cn.lorriren.gmcrypto.GmCryptoNativeUtil;
import cn.lorriren.gmcrypto.jni.Sm4Utils;
import cn.lorriren.gmcrypto.util.ByteUtils;

import java.security.SecureRandom;

/**
 * Example: SM2 key pair, signature and encryption, SM3 hash and SM4-CBC of the text given on the
 * command line, through 001_gmcrypto.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Example <text>");
            // Exit code 2 marks a usage error, and any argument count other than one ends the
            // program here.
            System.exit(2);
        }
        String text = args[0];
        GmCryptoNativeUtil util = new GmCryptoNativeUtil();
        System.out.println("library version: " + util.getVersion());

        String[] keyPair = util.generateKeyPair();
        System.out.println("SM2 private key: " + keyPair[0]);
        System.out.println("SM2 public key:  " + keyPair[1]);
        String signature = util.sm2SignFromText(text, keyPair[0]);
        System.out.println("SM2 signature:   " + signature);
        // Verification returns 1 for a valid signature, so the comparison prints true or false.
        System.out.println("SM2 verified:    " + (util.sm2VerifySignFromText(text, keyPair[1], signature) == 1));
        // Mode 1 puts the 04 byte in front of the ciphertext, and decryption must use the same
        // mode.
        String sm2Cipher = util.sm2EncryptFromText(1, keyPair[1], text);
        System.out.println("SM2 ciphertext:  " + sm2Cipher);
        System.out.println("SM2 decrypted:   " + util.sm2DecryptToText(1, keyPair[0], sm2Cipher));

        System.out.println("SM3 hash:        " + util.sm3EncryptFromText(text));

        SecureRandom random = new SecureRandom();
        // SM4 needs a 16-byte key and a 16-byte IV; ByteUtils turns each into the 32 hex
        // characters that Sm4Utils takes.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        String keyHex = ByteUtils.bytesToHex(key);
        String ivHex = ByteUtils.bytesToHex(iv);
        System.out.println("SM4 key, IV:     " + keyHex + ", " + ivHex);
        String sm4Cipher = Sm4Utils.CBC.encryptFromText(text, keyHex, ivHex);
        System.out.println("SM4 ciphertext:  " + sm4Cipher);
        System.out.println("SM4 decrypted:   " + Sm4Utils.CBC.decryptToText(sm4Cipher, keyHex, ivHex));
    }
}
