import static java.nio.charset.StandardCharsets.UTF_8;

import com.ishumei.fp.crypto.inner.FingerprintCipher;
import com.ishumei.fp.crypto.inner.SmDataCodec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Round-trips an smdata request and a fingerprint report through the library's public calls.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("deviceId", "device-001");
        data.put("model", "Pixel 7");
        String query = SmDataCodec.getInstance().encrypt("my-org", data, "my-key", "android");
        System.out.println("smdata request: " + query);
        System.out.println("decrypted map:  " + SmDataCodec.getInstance().decryptToMap("https://example.com/v3/profile?" + query, "my-key"));

        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String privatePem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String ek = "fingerprint-key";
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        String pri = Base64.getEncoder().encodeToString(rsa.doFinal(ek.getBytes(UTF_8)));

        String fingerprint = FingerprintCipher.getInstance().encodeData("{\"smid\":\"abc123\"}", ek, publicKey, 9);
        String report = "{\"organization\":\"my-org\",\"data\":{\"fpEncode\":9,\"pri\":\"" + pri
                + "\",\"fingerprint\":\"" + fingerprint + "\"}}";
        System.out.println("decoded report: " + FingerprintCipher.getInstance().decodeFingerprint(report, privatePem, publicKey, false));
    }
}
