package com.ishumei.fp.crypto.inner;

import com.ishumei.fp.crypto.SmFpCryptoException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/ECB 加解密，密文为 Base64 文本。
 */
class AesEcbService {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final int KEY_SIZE = 16;

    static AesEcbService getInstance() {
        return AesEcbServiceHolder.INSTANCE;
    }

    AesEcbService() {
    }

    /**
     * 密钥取其 UTF-8 字节，以 0 补齐或截断到 16 字节。
     */
    static SecretKeySpec secretKey(String key) {
        return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), KEY_SIZE), "AES");
    }

    String encrypt(String data, String key) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBase64String(encrypted);
        } catch (Exception e) {
            throw new SmFpCryptoException("AES encrypt error.", e);
        }
    }

    String decrypt(String data, String key) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decodeBase64(data));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SmFpCryptoException("AES decrypt error.", e);
        }
    }

    private Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, secretKey(key));
        return cipher;
    }
}
