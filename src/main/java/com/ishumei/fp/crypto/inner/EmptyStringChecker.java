package com.ishumei.fp.crypto.inner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 字符串判空与 URL 编码。
 */
class EmptyStringChecker {

    private EmptyStringChecker() {
    }

    /**
     * 任一字符串为 null 或空时返回 true。
     */
    static boolean isEmpty(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
