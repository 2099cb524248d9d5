package com.ishumei.fp.crypto.inner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ishumei.fp.crypto.SmFpCryptoException;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FingerprintCipherTest {
    private static final FingerprintCipher CIPHER = FingerprintCipher.getInstance();
    private static final String FINGERPRINT = "{\"smid\":\"abc123\",\"model\":\"Pixel 7\"}";
    private static final String PUBLIC_KEY = "public-key-text";
    private static final String ORGANIZATION = "org1";
    private static final String PRI = "key-from-pri";

    private static PublicKey rsaPublic;
    private static String pkcs8Pem;
    private static String pkcs1Pem;

    @BeforeAll
    static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        rsaPublic = pair.getPublic();
        byte[] pkcs8 = pair.getPrivate().getEncoded();
        pkcs8Pem = pem("PRIVATE KEY", pkcs8);
        // 2048 位 RSA 的 PKCS#8 头部为 26 字节，其后即 PKCS#1 RSAPrivateKey
        pkcs1Pem = pem("RSA PRIVATE KEY", Arrays.copyOfRange(pkcs8, 26, pkcs8.length));
    }

    @Test
    void decodesBodyReports() throws Exception {
        String android = body("android", 3, rsa(PRI, true), aes("CBC", PRI));
        String androidLegacy = body("android", 2, rsa(PRI, false), aes("CBC", PRI));
        String ios = body("ios", 2, rsa(PRI, false), aes("ECB", PRI));
        String plain = body("android", 1, "", base64(FINGERPRINT));
        for (String raw : new String[] {android, androidLegacy, ios, plain}) {
            JSONObject decoded = new JSONObject(CIPHER.decodeFingerprint(raw, pkcs8Pem, PUBLIC_KEY, false));
            assertEquals("Pixel 7", decoded.getJSONObject("data").getString("model"), raw);
        }
    }

    @Test
    void decodesNestedReports() throws Exception {
        String[] raws = {
            nested(0, null, base64(FINGERPRINT)),
            nested(4, null, aes("ECB", "smsdk" + ORGANIZATION)),
            nested(3, null, aes("CBC", "smsdk" + ORGANIZATION)),
            nested(8, rsa(PRI, false), aes("ECB", PRI)),
            nested(11, rsa(PRI, true), aes("CBC", PRI)),
        };
        for (String raw : raws) {
            assertEquals("Pixel 7", fingerprint(CIPHER.decodeFingerprint(raw, pkcs8Pem, PUBLIC_KEY, false)).getString("model"), raw);
        }
    }

    @Test
    void keepsNestedFingerprintEncrypted() throws Exception {
        String result = CIPHER.decodeFingerprint(nested(9, rsa(PRI, false), FINGERPRINT), pkcs8Pem, PUBLIC_KEY, true);
        assertEquals(aes("CBC", PRI), new JSONObject(result).getJSONObject("data").getString("fingerprint"));
    }

    @Test
    void undoesHexEscapes() throws Exception {
        String raw = nested(11, rsa(PRI, true), aes("CBC", PRI)).replace("\"", "\\x22");
        assertEquals("abc123", fingerprint(CIPHER.decodeFingerprint(raw, pkcs8Pem, PUBLIC_KEY, false)).getString("smid"));
    }

    @Test
    void readsPkcs1PrivateKeys() throws Exception {
        String raw = nested(8, rsa(PRI, false), aes("ECB", PRI));
        assertEquals("abc123", fingerprint(CIPHER.decodeFingerprint(raw, pkcs1Pem, PUBLIC_KEY, false)).getString("smid"));

        String cut = pem("RSA PRIVATE KEY", Arrays.copyOf(Base64.getMimeDecoder().decode(pkcs1Pem.split("-----")[2]), 300));
        SmFpCryptoException e = assertThrows(SmFpCryptoException.class, () -> CIPHER.decodeFingerprint(raw, cut, PUBLIC_KEY, false));
        assertInstanceOf(IOException.class, e.getCause());
    }

    @Test
    void encodesDataByFpEncode() throws Exception {
        assertEquals(aes("CBC", PRI), CIPHER.encodeData(FINGERPRINT, PRI, PUBLIC_KEY, 7));
        assertEquals(aes("ECB", PRI), CIPHER.encodeData(FINGERPRINT, PRI, PUBLIC_KEY, 10));
        assertFails("Error fpEncode: 0", () -> CIPHER.encodeData(FINGERPRINT, PRI, PUBLIC_KEY, 0));
    }

    @Test
    void reportsMalformedReports() throws Exception {
        assertFails("JSON format error.", () -> CIPHER.decodeFingerprint("not json", pkcs8Pem, PUBLIC_KEY, false));
        assertFails("Error fpEncode: 5", () -> CIPHER.decodeFingerprint(nested(5, null, "x"), pkcs8Pem, PUBLIC_KEY, false));
        assertFails("can not get decrypt key.", () -> CIPHER.decodeFingerprint(nested(7, "", "x"), pkcs8Pem, PUBLIC_KEY, false));
        String ios = body("ios", 2, rsa(PRI, false), aes("ECB", PRI));
        assertFails("Unsupported operation!", () -> CIPHER.decodeFingerprint(ios, pkcs8Pem, PUBLIC_KEY, true));
    }

    private static void assertFails(String message, Executable call) {
        assertEquals(message, assertThrows(SmFpCryptoException.class, call).getMessage());
    }

    private static JSONObject fingerprint(String decoded) {
        return new JSONObject(decoded).getJSONObject("data").getJSONObject("fingerprint");
    }

    private static String body(String os, int encode, String ep, String data) {
        return new JSONObject().put("os", os).put("encode", encode).put("ep", ep).put("data", data).toString();
    }

    private static String nested(int fpEncode, String pri, String fingerprint) {
        JSONObject data = new JSONObject().put("fpEncode", fpEncode).put("pri", pri).put("fingerprint", fingerprint);
        return new JSONObject().put("organization", ORGANIZATION).put("data", data).toString();
    }

    private static String pem(String type, byte[] der) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(UTF_8)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    /** FINGERPRINT 以 AES 加密：密钥为 0 补齐到 16 字节的 UTF-8 字节，CBC 的 IV 为 PUBLIC_KEY 的 MD5。 */
    private static String aes(String mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/" + mode + "/PKCS5Padding");
        SecretKeySpec secret = new SecretKeySpec(Arrays.copyOf(key.getBytes(UTF_8), 16), "AES");
        if ("CBC".equals(mode)) {
            byte[] iv = MessageDigest.getInstance("MD5").digest(PUBLIC_KEY.getBytes(UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secret);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(FINGERPRINT.getBytes(UTF_8)));
    }

    private static String rsa(String text, boolean oaep) throws Exception {
        Cipher cipher = Cipher.getInstance(oaep ? "RSA/ECB/OAEPPadding" : "RSA/ECB/PKCS1Padding");
        if (oaep) {
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublic,
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublic);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
    }
}
