/*
 * Turns a fingerprint JSON payload into readable JSON by recovering a key and decrypting the
 * embedded fingerprint with it. decodeFingerprint first unescapes \xHH sequences. It then picks a
 * flat layout, marked by a top-level os field, or a nested layout, whose data object carries
 * fpEncode. In both layouts a numeric code selects two things: how the key is obtained, either by
 * RSA-decrypting an encrypted key with a PEM private key or by building it from the organization,
 * and which cipher decodeData or encodeData applies. JSON errors are rethrown as
 * SmFpCryptoException, and the shared instance from FingerprintCipherHolder keeps no mutable
 * state.
 */
package com.ishumei.fp.crypto.inner;

import com.ishumei.fp.crypto.SmFpCryptoException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组织指纹密文的解码与编码。
 */
public class FingerprintCipher {
    private static final String ANDROID_OS = "android";
    private static final String IOS_OS = "ios";

    /**
     * Raw values of the flat layout's encode field; resolveEncodeType translates them into
     * decodeData codes before use.
     */
    private static final int ENCODE_PLAIN = 1;
    private static final int ENCODE_RSA_LEGACY = 2;
    private static final int ENCODE_RSA_OAEP = 3;
    private static final String FINGERPRINT_KEY = "fingerprint";
    private static final String PRI_KEY = "pri";
    private static final String EP_KEY = "ep";
    private static final String ORGANIZATION_KEY = "organization";
    private static final String OS_KEY = "os";
    private static final String FP_ENCODE_KEY = "fpEncode";
    private static final String ENCODE_KEY = "encode";
    private static final String DATA_KEY = "data";

    private static final String SMSDK_PREFIX = "smsdk";

    /**
     * fpEncode values from this one upward mean the nested layout's pri field holds an
     * RSA-encrypted key; lower values build the key as SMSDK_PREFIX plus organization.
     */
    private static final int MIN_FP_ENCODE_RSA_KEY = 7;

    public static FingerprintCipher getInstance() {
        return FingerprintCipherHolder.INSTANCE;
    }

    FingerprintCipher() {
    }

    public String decodeFingerprint(String raw, String privateKey, String publicKey, boolean keepEncrypted) {
        try {
            raw = unescapeHex(raw);
            JSONObject obj = new JSONObject(raw);

            // A top-level os field marks the flat layout; any other object is read as the nested
            // layout and needs a data object.
            if (obj.has(OS_KEY)) {
                return decodeBody(obj, privateKey, publicKey, keepEncrypted);
            } else {
                return decodeNested(obj, privateKey, publicKey, keepEncrypted);
            }
        } catch (JSONException e) {
            throw new SmFpCryptoException("JSON format error.", e);
        }
    }

    private String decodeBody(JSONObject obj, String privateKey, String publicKey, boolean keepEncrypted) {
        try {

            int encode = obj.getInt(ENCODE_KEY);
            final String os = obj.getString(OS_KEY);
            String ek = obj.getString(EP_KEY);
            // Example: encode 2 with os "android" becomes 9 (PKCS#1 key, AinfoCrypto data); encode
            // 1 becomes 0 (Base64 only) whatever the os.
            encode = resolveEncodeType(encode, os);

            // rsaDecrypt must get the resolved code, since only 11 selects OAEP; it returns null
            // when ep or the private key is empty, which decodeData accepts only for code 0.
            ek = rsaDecrypt(ek, privateKey, encode);

            // The encrypted data value is taken out and later replaced by the decrypted JSON
            // object, so every other field of the returned string stays as received.
            Object data = obj.remove(DATA_KEY);

            if (keepEncrypted) {
                // This layout has no re-encryption path, so keepEncrypted is rejected.
                throw new SmFpCryptoException("Unsupported operation!");
            } else {
                data = decodeData(data.toString(), ek, publicKey, encode);
                // The decrypted text must be a JSON object; any other text raises JSONException,
                // wrapped below.
                obj.put(DATA_KEY, new JSONObject(data.toString()));

                return obj.toString();
            }

        } catch (JSONException e) {
            throw new SmFpCryptoException("JSON format error.", e);
        }
    }

    private String decodeNested(JSONObject obj, String privateKey, String publicKey, boolean keepEncrypted) {
        try {
            JSONObject data = obj.getJSONObject(DATA_KEY);
            final int encode = data.getInt(FP_ENCODE_KEY);
            String ek;
            // Example: fpEncode 8 RSA-decrypts pri and uses the AesEcbService branch; fpEncode 4
            // reaches the same branch with the key SMSDK_PREFIX + organization.
            if (encode >= MIN_FP_ENCODE_RSA_KEY) {
                ek = data.getString(PRI_KEY);
                ek = rsaDecrypt(ek, privateKey, encode);
            } else {
                ek = SMSDK_PREFIX + obj.getString(ORGANIZATION_KEY);
            }

            String fp = data.remove(FINGERPRINT_KEY).toString();
            // With keepEncrypted the fingerprint text goes through encodeData with the same key
            // and code and is stored as a string; otherwise the decrypted text replaces it as a
            // JSON object.
            if (keepEncrypted) {
                fp = encodeData(fp, ek, publicKey, encode);
                data.put(FINGERPRINT_KEY, fp);
            } else {
                fp = decodeData(fp, ek, publicKey, encode);
                data.put(FINGERPRINT_KEY, new JSONObject(fp));
            }

            return obj.toString();

        } catch (JSONException e) {
            throw new SmFpCryptoException("JSON format error.", e);
        }
    }

    /**
     * Recovers the key text from Base64 RSA ciphertext; any failure, including a malformed PEM, is
     * rethrown as SmFpCryptoException.
     */
    private String rsaDecrypt(String ek, String privateKey, int encode) {
        try {
            if (EmptyStringChecker.isEmpty(ek, privateKey)) {
                return null;
            }

            if (encode == FP_ENCODE_RSA_OAEP) {
                return RsaKeyCipher.decryptOaep(ek, privateKey);
            }
            return RsaKeyCipher.decryptPkcs1(ek, privateKey);
        } catch (Exception e) {
            throw new SmFpCryptoException("RSA decrypt error.", e);
        }
    }

    /**
     * Dispatches on the resolved code: 0 is plain Base64 decoded with the platform charset, 3, 7,
     * 9 and 11 go to AinfoCrypto with the public key, and 4, 8 and 10 go to AesEcbService; any
     * other code throws.
     */
    String decodeData(String data, String ek, String publicKey, int encode) {
        String result;

        // An empty key is tolerated only for code 0, which needs none.
        if (EmptyStringChecker.isEmpty(ek) && encode != 0) {
            throw new SmFpCryptoException("can not get decrypt key.");
        }

        switch (encode) {
            case 0:
                result = new String(Base64.decodeBase64(data));
                break;
            case 3:
            case 7:
            case 9:
            case FP_ENCODE_RSA_OAEP:
                result = AinfoCrypto.getInstance().decrypt(data, ek, publicKey);
                break;
            case 4:
            case 8:
            case 10:
                result = AesEcbService.getInstance().decrypt(data, ek);
                break;
            default:
                throw new SmFpCryptoException("Error fpEncode: " + encode);
        }

        return result;
    }

    /**
     * Mirrors decodeData in the encrypting direction but has no branch for 0, so code 0 passes the
     * key check and then throws "Error fpEncode: 0".
     */
    public String encodeData(String data, String ek, String publicKey, int encode) {
        String result;

        if (EmptyStringChecker.isEmpty(ek) && encode != 0) {
            throw new SmFpCryptoException("can not get encrypt key.");
        }

        switch (encode) {
            case 3:
            case 7:
            case 9:
            case FP_ENCODE_RSA_OAEP:
                result = AinfoCrypto.getInstance().encrypt(data, ek, publicKey);
                break;
            case 4:
            case 8:
            case 10:
                result = AesEcbService.getInstance().encrypt(data, ek);
                break;
            default:
                throw new SmFpCryptoException("Error fpEncode: " + encode);
        }

        return result;
    }

    /**
     * Replaces each \xHH escape with the character of that hex value, so a\x22b becomes a"b. begin
     * trails the last escape, so the slice from begin + 4 copies the text between escapes; its
     * start of -4 makes the first slice begin at 0.
     */
    private String unescapeHex(String content) {

        String find = "\\x";
        int index = 0;
        StringBuilder newContent = new StringBuilder();
        int begin = -4;

        try {
            // 将 \xHH 转义序列还原为对应字符
            while (true) {
                index = content.indexOf(find, index);
                if (index == -1) {
                    break;
                }

                newContent.append(content, begin + 4, index);
                newContent.append((char) Integer.parseInt(content.substring(index + 2, index + 4), 16));

                begin = index;
                // Resuming one past the backslash finds the next escape without matching the
                // current one again.
                index += 1;
            }
            newContent.append(content, begin + 4, content.length());
        } catch (Exception e) {
            content = content.replace("\\x22", "\"").replace("\\x5C", "\\").replace("\\x5c", "\\");
            return content;
        }

        return newContent.toString();
    }

    private static final int FP_ENCODE_RSA_OAEP = 11;


    /**
     * Maps the flat layout's encode to a decodeData code: 1 gives 0 for any os; android gives 9
     * for 2 and 11 for any other value; every other os gives 10.
     */
    private int resolveEncodeType(int encode, String os) {

        if (encode == ENCODE_PLAIN) {
            return 0;
        } else if (ANDROID_OS.equals(os)) {
            encode = encode == ENCODE_RSA_LEGACY ? 9 : FP_ENCODE_RSA_OAEP;
        } else {
            encode = 10;
        }
        return encode;
    }
}
