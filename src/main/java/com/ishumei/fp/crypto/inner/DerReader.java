package com.ishumei.fp.crypto.inner;

import java.io.IOException;
import java.util.Arrays;

/**
 * 顺序读取 DER 编码的节点。
 */
class DerReader {
    private final byte[] der;
    private int pos;

    DerReader(byte[] der) {
        this.der = der;
    }

    DerNode readNode() throws IOException {
        int type = readByte() & 0x1F;
        int length = readByte();
        if (length >= 0x80) {
            int count = length & 0x7F;
            if (count > 4) {
                throw new IOException("Invalid DER: length too long");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | readByte();
            }
        }
        if (length < 0 || length > der.length - pos) {
            throw new IOException("Invalid DER: content runs short");
        }
        byte[] contents = Arrays.copyOfRange(der, pos, pos + length);
        pos += length;
        return new DerNode(type, contents);
    }

    private int readByte() throws IOException {
        if (pos >= der.length) {
            throw new IOException("Invalid DER: unexpected end");
        }
        return der[pos++] & 0xFF;
    }
}
