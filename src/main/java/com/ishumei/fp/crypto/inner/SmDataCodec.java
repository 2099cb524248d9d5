/*
 * Packs a parameter map into an encrypted smdata query value, and unpacks such a value from a URI
 * back into key-value pairs. encrypt builds a query string with buildQuery and encrypts it with
 * DesEcbCipher under k. It then wraps the result as PREFIX_W + URL-encoded ciphertext +
 * VERSION_TIMESTAMP inside buildEnvelope's query. decryptToMap and decryptToString share
 * parseSmData, which strips that wrapping, decrypts, and splits the query into a JSONObject; their
 * failures surface as SmFpCryptoException.
 */
package com.ishumei.fp.crypto.inner;

import com.ishumei.fp.crypto.SmFpCryptoException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * SmData 参数的封装与解析。
 *
 */
public class SmDataCodec {

    /**
     * PREFIX_W and VERSION_TIMESTAMP frame the smdata value; parseSmData removes one leading
     * character and exactly VERSION_TIMESTAMP.length() trailing characters, so both sides must
     * stay in step.
     */
    private static final String PREFIX_W = "W";
    /**
     * Used by parseSmData only when k is null; encrypt does not fall back to it.
     */
    private static final String DEFAULT_KEY = "CHANGEME";
    private static final String VERSION_TIMESTAMP = "1487577677129";

    public static SmDataCodec getInstance() {
        return SmDataCodecHolder.INSTANCE;
    }

    SmDataCodec() {
    }

    /**
     * get smData params
     *
     * @param organization 合作伙伴的组织编号
     * @param data         原数据
     * @param k            秘钥
     * @param os           操作系统
     * @return encodeData
     */
    public String encrypt(String organization, Map data, String k, String os) {
        try {
            String paramStr = buildQuery(data);
            String result = DesEcbCipher.encode(k, paramStr);
            result = PREFIX_W + EmptyStringChecker.urlEncode(result) + VERSION_TIMESTAMP;
            return buildEnvelope(result, organization, os);
        } catch (Exception e) {
            throw new SmFpCryptoException("encrypt error", e);
        }
    }

    /**
     * decrypt smData to map
     *
     * @param uri original uri
     * @param k   秘钥
     * @return map
     */
    public Map decryptToMap(String uri, String k) {
        try {
            JSONObject json = parseSmData(uri, k);
            return json.toMap();
        } catch (Exception e) {
            throw new SmFpCryptoException("decrypt error", e);
        }
    }

    /**
     * decrypt smData to json string
     *
     * @param uri original uri
     * @param k   秘钥
     * @return string
     */
    public String decryptToString(String uri, String k) {
        try {
            JSONObject json = parseSmData(uri, k);
            return json.toString();
        } catch (Exception e) {
            throw new SmFpCryptoException("decrypt error", e);
        }
    }

    private JSONObject parseSmData(String uri, String k) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String temp = uri.replace("\\u0026", "&");
        // Only the part after the first ? is scanned; a bare query with no ? is used whole.
        int index = temp.indexOf("?");
        if (index != -1) {
            temp = temp.substring(index + 1);
        }
        String[] params = temp.split("&");
        String smData = null;
        for (String param : params) {
            // The first smdata= parameter wins, and the name match is case-sensitive.
            if (param.startsWith("smdata=")) {
                smData = param.split("=", 2)[1];
                break;
            }
        }

        if (smData == null || smData.length() == 0) {
            throw new SmFpCryptoException("找不到smdata.");
        }
        // Drops the one-character prefix and the VERSION_TIMESTAMP suffix; a value shorter than
        // both together throws StringIndexOutOfBoundsException, which the public callers wrap as
        // "decrypt error".
        smData = smData.substring(1, smData.length() - VERSION_TIMESTAMP.length());
        // URL decoding runs only when a % escape is present, which keeps a raw + in the Base64
        // text from turning into a space.
        if (smData.contains("%")) {
            try {
                smData = URLDecoder.decode(smData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        byte[] decodeByte = DesEcbCipher.decryptRaw(k == null ? DEFAULT_KEY : k, Base64.decodeBase64(smData));
        if (decodeByte == null) {
            throw new SmFpCryptoException("des decode error.");
        }
        // trim also removes NUL and other control characters at either end of the decrypted text.
        String realURI = new String(decodeByte, StandardCharsets.UTF_8).trim();
        JSONObject m = new JSONObject();
        // Each pair is split at its first =, so values may contain =. Pairs without = are dropped,
        // names are not decoded, and a repeated name keeps its last value.
        for (String p : realURI.split("&")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) {
                try {
                    m.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return m;
    }

    /**
     * Joins entries as key=value pairs with raw keys and URL-encoded values, skipping empty keys
     * and following the map's iteration order. A deviceId entry, matched case-insensitively, is
     * moved to the front under the exact name deviceId; for example {a=1, DEVICEID=x} yields
     * deviceId=x&a=1.
     */
    private String buildQuery(Map data) {
        //process data
        if (data == null || data.size() == 0) {
            return "";
        }

        String deviceId = null;
        StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            if (EmptyStringChecker.isEmpty(key))
                continue;
            if ("deviceId".equalsIgnoreCase(key))
                deviceId = value;
            else
                builder.append("&").append(key).append("=").append(EmptyStringChecker.urlEncode(value));
        }

        String result;
        if (deviceId == null)
            result = builder.toString().substring(1);
        else
            result = "deviceId=" + EmptyStringChecker.urlEncode(deviceId) + builder.toString();
        return result;
    }

    /**
     * organization and os are inserted without URL encoding, so they must not contain & or =.
     */
    private String buildEnvelope(String data, String organization, String os) {
        return "organization=" + organization + "&smdata=" + data + "&os=" + os + "&version=2.0.0";
    }
}
