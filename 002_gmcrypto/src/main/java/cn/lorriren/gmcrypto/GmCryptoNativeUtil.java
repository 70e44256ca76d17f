/*
 * Exposes SM2, SM3 and SM4 routines from a native library to Java through JNI, with no logic on
 * the Java side. Each operation comes in three forms: raw byte arrays, hex strings, and text
 * strings. Each encrypt or sign call has a matching decrypt or verify call that takes the same
 * kind of input. SM4 is offered in ECB and CBC modes, each with and without padding. SM2
 * encryption and signing each have a plain form and an ASN.1 form, and the two forms take their
 * arguments in a different order.
 */
package cn.lorriren.gmcrypto;

/**
 * Every method is an instance method and the class holds no fields, so any instance can make any
 * call.
 */
public class GmCryptoNativeUtil {
    static {
        // Runs once, when the class is initialized. If the library is not on java.library.path, an
        // UnsatisfiedLinkError is thrown and the class cannot be used. Under JNI's default naming,
        // renaming the package, the class or a native method breaks the link to its native symbol.
        System.loadLibrary("GmCryptoN");
    }

    //获取 native 库的版本号
    public native String getVersion();

    //生成一对16进制的SM2密钥
    //takes no parameters
    //returns a String[] containing both the private key and corresponding public key (hex)
    public native String[] generateKeyPair();

    //根据SM2私钥生成公钥
    //takes a hex string SM2's private key and returns a hex string corresponding SM2's public key.
    public native String getPublicKey(String privateKey);

    // SM3算法
    //通过一个byte数组 获取其哈希
    public native byte[] sm3EncryptFromData(byte[] data);

    //接受一个16进制数据的 String ，返回哈希的16进制 String
    public native String sm3EncryptFromHex(String data);

    //接受一个文本 String ，返回其哈希 String
    public native String sm3EncryptFromText(String data);


    // SM4算法
    //两个byte数组用于加解密

    // SM4算法
    //ECB
    public native byte[] sm4EcbEncryptFromData(byte[] data, byte[] key);
    /**
     * Needs the same key that encrypted the data; SM4 uses a 16-byte key and 16-byte blocks.
     */
    public native byte[] sm4EcbDecryptToData(byte[] data, byte[] key);
    //hex
    public native String sm4EcbEncryptFromHex(String data, String key);
    public native String sm4EcbDecryptToHex(String data, String key);
    //text
    public native String sm4EcbEncryptFromText(String data, String key);
    public native String sm4EcbDecryptToText(String data, String key);
    //CBC
    //data
    public native byte[] sm4CbcEncryptFromData(byte[] data, byte[] key, byte[] iv);
    /**
     * CBC decryption needs both the key and the IV that were used to encrypt; the IV is one
     * 16-byte block.
     */
    public native byte[] sm4CbcDecryptToData(byte[] data, byte[] key, byte[] iv);
    //hex
    public native String sm4CbcEncryptFromHex(String data, String key, String iv);
    public native String sm4CbcDecryptToHex(String data, String key, String iv);
    //text
    public native String sm4CbcEncryptFromText(String data, String key, String iv);
    public native String sm4CbcDecryptToText(String data, String key, String iv);

    //ECB 不使用*填充算法
    //data
    public native byte[] sm4EcbNoPaddingEncryptFromData(byte[] data, byte[] key);
    /**
     * Without padding the input is not extended, while SM4 itself works on whole 16-byte blocks.
     */
    public native byte[] sm4EcbNoPaddingDecryptToData(byte[] data, byte[] key);
    //hex
    public native String sm4EcbNoPaddingEncryptFromHex(String data, String key);
    public native String sm4EcbNoPaddingDecryptToHex(String data, String key);
    //text
    public native String sm4EcbNoPaddingEncryptFromText(String data, String key);
    public native String sm4EcbNoPaddingDecryptToText(String data, String key);
    //CBC 不使用*填充算法
    //data
    public native byte[] sm4CbcNoPaddingEncryptFromData(byte[] data, byte[] key, byte[] iv);
    public native byte[] sm4CbcNoPaddingDecryptToData(byte[] data, byte[] key, byte[] iv);
    //hex
    public native String sm4CbcNoPaddingEncryptFromHex(String data, String key, String iv);
    public native String sm4CbcNoPaddingDecryptToHex(String data, String key, String iv);
    //text
    public native String sm4CbcNoPaddingEncryptFromText(String data, String key, String iv);
    public native String sm4CbcNoPaddingDecryptToText(String data, String key, String iv);


    // SM2算法
    //data
    public native byte[] sm2EncryptFromData(int needHexPrefix,
                                            byte[] publicKeyBuffer,
                                            byte[] dataBuffer);
    /**
     * needHexPrefix is an int, not a boolean, and comes first. Here the key comes before the data,
     * which is the reverse of the ASN.1 methods below.
     */
    public native byte[] sm2DecryptToData(int needHexPrefix,
                                          byte[] privateKeyBuffer,
                                          byte[] dataBuffer);

    //hex
    public native String sm2EncryptFromHex(int needHexPrefix,
                                           String publicKeyHex,
                                           String dataHex);
    public native String sm2DecryptToHex(int needHexPrefix,
                                         String privateKeyHex,
                                         String dataHex);

    //text
    public native String sm2EncryptFromText(int needHexPrefix,
                                            String publicKeyHex,
                                            String dataText);
    /**
     * Although this is the Text variant, the ciphertext parameter is named dataHex; it takes the
     * String that sm2EncryptFromText returns.
     */
    public native String sm2DecryptToText(int needHexPrefix,
                                          String privateKeyHex,
                                          String dataHex);


    //**************** ASN1 ****************//

    //data
    public native byte[] sm2EncryptASN1FromData(byte[] dataBuffer,
                                                byte[] publicKeyBuffer);
    /**
     * The ASN.1 forms take the data first and the key second and have no needHexPrefix argument,
     * so calls cannot be switched between the two families without reordering the arguments.
     */
    public native byte[] sm2DecryptASN1ToData(byte[] dataBuffer,
                                              byte[] privateKeyBuffer);

    //hex
    public native String sm2EncryptASN1FromHex(String dataHex,
                                               String publicKeyHex);
    public native String sm2DecryptASN1ToHex(String dataHex,
                                             String privateKeyHex);

    //text
    public native String sm2EncryptASN1FromText(String dataText,
                                                String publicKeyHex);
    /**
     * As in the plain form, the ciphertext argument is named dataHex and takes the String that
     * sm2EncryptASN1FromText returns.
     */
    public native String sm2DecryptASN1ToText(String dataHex,
                                              String privateKeyHex);



    // Sign
    //data
    public native byte[] sm2SignFromData(byte[] dataBuffer,
                                             byte[] sm2PrivateKeybuffer);
    /**
     * Verification returns an int rather than a boolean; the native library defines the values.
     */
    public native int sm2VerifySignFromData(byte[] dataBuffer,
                                            byte[] sm2PublicKeyBuffer,
                                            byte[] signResultBuffer);
    //hex
    public native String sm2SignFromHex(String strData,
                                             String sm2PrivateKeyHex);
    /**
     * Checks, against the public key, a signature String that sm2SignFromHex made with the
     * matching private key.
     */
    public native int sm2VerifySignFromHex(String strData,
                                           String sm2PublicKeyHex,
                                           String signResultHex);

    //text
    public native String sm2SignFromText(String strData,
                                         String sm2PrivateKeyHex);
    /**
     * The message is text, but the signature argument is named signResultHex and takes the String
     * from sm2SignFromText.
     */
    public native int sm2VerifySignFromText(String strData,
                                            String sm2PublicKeyHex,
                                            String signResultHex);



    //**************** ASN1 ****************//

    //data
    public native byte[] sm2SignASN1FromData(byte[] dataBuffer,
                                             byte[] privateKeyBuffer);
    /**
     * Takes the output of sm2SignASN1FromData as signResultBuffer, together with the public key
     * that matches the signing key.
     */
    public native int sm2VerifySignASN1FromData(byte[] dataBuffer,
                                                byte[] publicKeyBuffer,
                                                byte[] signResultBuffer);

    //hex
    public native String sm2SignASN1FromHex(String strData,
                                            String privateKeyHex);
    /**
     * Takes the hex signature that sm2SignASN1FromHex returns and, like the other verify calls,
     * returns an int.
     */
    public native int sm2VerifySignASN1FromHex(String strData,
                                                       String publicKeyHex,
                                                       String signResultHex);

    //text
    public native String sm2SignASN1FromText(String strData,
                                            String privateKeyHex);
    /**
     * The text counterpart of ASN.1 verification; its signature argument is the String that
     * sm2SignASN1FromText returns.
     */
    public native int sm2VerifySignASN1FromText(String strData,
                                                String publicKeyHex,
                                                String signResultHex);


}
