/*
 * Checked exception that carries only a message; Sm4Utils throws it for bad arguments.
 */
package cn.lorriren.gmcrypto.exception;

/**
 * 国密算法参数异常
 */
public class GmCryptoException extends Exception {
    public GmCryptoException(String message) {
        super(message);
    }
}
