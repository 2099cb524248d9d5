package com.ishumei.fp.crypto.inner;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES/ECB 加解密，明文以 0 字节补齐到 8 字节整块。
 */
class DesEcbCipher {
    private static final int BLOCK_SIZE = 8;

    private DesEcbCipher() {
    }

    static String encode(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        int length = (plain.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        return Base64.encodeBase64String(cipher(Cipher.ENCRYPT_MODE, key).doFinal(Arrays.copyOf(plain, length)));
    }

    static byte[] decryptRaw(String key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    private static Cipher cipher(int mode, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), BLOCK_SIZE);
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "DES"));
        return cipher;
    }
}
