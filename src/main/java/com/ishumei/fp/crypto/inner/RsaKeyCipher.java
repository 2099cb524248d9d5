/*
 * Decrypts Base64 RSA ciphertext into a string, using a private key supplied as PEM text.
 * loadPrivateKey extracts the Base64 body between the BEGIN and END lines. It builds either a
 * PKCS#1 key, read field by field through parsePrivateKeySpec, or a PKCS#8 key. decryptPkcs1 and
 * decryptOaep load the key again on every call and differ only in padding, and both turn the
 * decrypted bytes into a string with the platform default charset.
 */
package com.ishumei.fp.crypto.inner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.apache.commons.codec.binary.Base64;

/**
 * 使用 PEM 格式私钥进行 RSA 解密。
 *
 */
public class RsaKeyCipher {

    /**
     * Reads the PKCS#1 RSAPrivateKey structure, an outer SEQUENCE whose INTEGER children come in a
     * fixed order, so the order of these reads must not change.
     */
    private static RSAPrivateCrtKeySpec parsePrivateKeySpec(byte[] der) throws IOException {
        DerNode seq = new DerReader(der).readNode();
        // 16 = DER SEQUENCE
        if (seq.getType() != 16) {
            throw new IOException("Invalid DER: not a sequence");
        }
        DerReader r = seq.openContents();
        // Skips the version integer that precedes the modulus.
        r.readNode();
        BigInteger modulus = r.readNode().toBigInteger();
        BigInteger publicExponent = r.readNode().toBigInteger();
        BigInteger privateExponent = r.readNode().toBigInteger();
        BigInteger primeP = r.readNode().toBigInteger();
        BigInteger primeQ = r.readNode().toBigInteger();
        BigInteger primeExponentP = r.readNode().toBigInteger();
        BigInteger primeExponentQ = r.readNode().toBigInteger();
        BigInteger crtCoefficient = r.readNode().toBigInteger();
        return new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
    }

    /**
     * Collects the lines strictly between the first BEGIN ... PRIVATE KEY----- line and the next
     * matching END line, leaving out the markers themselves. A marker naming RSA means PKCS#1,
     * which is turned by hand into an RSAPrivateCrtKeySpec because the standard RSA KeyFactory has
     * no spec for raw PKCS#1 bytes; any other marker is read as PKCS#8.
     */
    private static PrivateKey loadPrivateKey(String pem) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        boolean findBegin = false;
        boolean keyIsRSA = false;
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(pem.getBytes())));
            String line = reader.readLine();
            while (line != null) {
                if (!findBegin) {
                    if (line.startsWith("-----BEGIN ") && line.endsWith(" PRIVATE KEY-----")) {
                        findBegin = true;
                        keyIsRSA = line.contains("RSA");
                    }
                } else {
                    if (line.startsWith("-----END ") && line.endsWith(" PRIVATE KEY-----")) {
                        findBegin = false;
                        // The END line's own test decides the format, so the BEGIN and END lines
                        // must agree on naming RSA.
                        keyIsRSA = line.contains("RSA");
                        break;
                    }
                    sb.append(line);
                }

                line = reader.readLine();
            }
            // When no BEGIN line is found the collected text is empty, and those empty bytes go
            // down the PKCS#8 path.
            byte[] content = Base64.decodeBase64(sb.toString());

            KeySpec spec;
            if (keyIsRSA) {
                spec = parsePrivateKeySpec(content);
            } else {
                spec = new PKCS8EncodedKeySpec(content);
            }

            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePrivate(spec);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static byte[] rsaDecryptPkcs1(PrivateKey privateKey, byte[] data) throws Exception {
        if (privateKey == null) {
            throw new Exception("Private key is null.");
        }
        String algorithm = "RSA/ECB/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    private static byte[] rsaDecryptOaep(PrivateKey privateKey, byte[] data) throws Exception {
        if (privateKey == null) {
            throw new Exception("Private key is null.");
        }
        String algorithm = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";
        Cipher cipher = Cipher.getInstance(algorithm);
        // Both the OAEP digest and the MGF1 digest are set to SHA-256, with the default empty
        // label; on the default JDK provider the transformation name alone leaves MGF1 on SHA-1,
        // and data padded with SHA-256 MGF1 would then fail to unpad.
        OAEPParameterSpec oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepSpec);
        return cipher.doFinal(data);
    }

    /**
     * Base64-decodes the ciphertext and decrypts it with PKCS#1 v1.5 padding; the PEM key is
     * parsed again on each call.
     */
    static String decryptPkcs1(String data, String privPEMKey) throws Exception {
        byte[] decrypted = rsaDecryptPkcs1(loadPrivateKey(privPEMKey), Base64.decodeBase64(data));
        return decrypted == null ? null : new String(decrypted);
    }

    static String decryptOaep(String data, String privPEMKey) throws Exception {
        byte[] decrypted = rsaDecryptOaep(loadPrivateKey(privPEMKey), Base64.decodeBase64(data));
        return decrypted == null ? null : new String(decrypted);
    }
}
