package com.ishumei.fp.crypto.inner;

import com.ishumei.fp.crypto.SmFpCryptoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/CBC 加解密，IV 为公钥的 MD5 摘要，密文为 Base64 文本。
 */
class AinfoCrypto {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    static AinfoCrypto getInstance() {
        return AinfoCryptoHolder.INSTANCE;
    }

    AinfoCrypto() {
    }

    String encrypt(String data, String ek, String publicKey) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, ek, publicKey).doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeBase64String(encrypted);
        } catch (Exception e) {
            throw new SmFpCryptoException("ainfo encrypt error.", e);
        }
    }

    String decrypt(String data, String ek, String publicKey) {
        try {
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, ek, publicKey).doFinal(Base64.decodeBase64(data));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SmFpCryptoException("ainfo decrypt error.", e);
        }
    }

    private Cipher cipher(int mode, String ek, String publicKey) throws Exception {
        byte[] iv = MessageDigest.getInstance("MD5").digest(publicKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, AesEcbService.secretKey(ek), new IvParameterSpec(iv));
        return cipher;
    }
}
