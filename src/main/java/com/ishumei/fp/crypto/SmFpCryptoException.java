package com.ishumei.fp.crypto;

/**
 * 指纹加解密失败时抛出的异常。
 */
public class SmFpCryptoException extends RuntimeException {

    public SmFpCryptoException(String message) {
        super(message);
    }

    public SmFpCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
