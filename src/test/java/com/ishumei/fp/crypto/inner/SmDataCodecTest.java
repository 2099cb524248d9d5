package com.ishumei.fp.crypto.inner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ishumei.fp.crypto.SmFpCryptoException;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class SmDataCodecTest {
    private static final SmDataCodec CODEC = SmDataCodec.getInstance();

    @Test
    void encryptsAndReadsBackFromUri() throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("os", "android");
        data.put("note", "a b&c=d 指纹");
        data.put("deviceId", "dev-1");
        String query = CODEC.encrypt("org1", data, "secret-key", "android");

        Matcher m = Pattern.compile("organization=org1&smdata=W(.+)1487577677129&os=android&version=2\\.0\\.0").matcher(query);
        assertTrue(m.matches(), query);
        // DES/ECB 密钥为前 8 字节，明文以 0 字节补齐
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec("secret-k".getBytes(UTF_8), "DES"));
        byte[] plain = des.doFinal(Base64.getDecoder().decode(URLDecoder.decode(m.group(1), UTF_8)));
        assertTrue(new String(plain, UTF_8).startsWith("deviceId=dev-1&"));

        String uri = "https://api.example.com/v3/profile?foo=1\\u0026" + query.replace("&", "\\u0026");
        assertEquals(data, CODEC.decryptToMap(uri, "secret-key"));
    }

    @Test
    void readsDefaultKeySmDataAsJson() {
        String query = CODEC.encrypt("org1", Map.of("smid", "abc"), "CHANGEME", "ios");
        assertEquals("{\"smid\":\"abc\"}", CODEC.decryptToString("/profile?" + query, null));
    }

    @Test
    void rejectsUriWithoutSmData() {
        SmFpCryptoException e = assertThrows(SmFpCryptoException.class,
                () -> CODEC.decryptToMap("/profile?organization=org1&os=ios", "CHANGEME"));
        assertEquals("找不到smdata.", e.getCause().getMessage());
    }
}
