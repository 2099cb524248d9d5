package com.ishumei.fp.crypto.inner;

import java.math.BigInteger;

/**
 * DER 编码中的一个 tag-length-value 节点。
 */
class DerNode {
    private final int type;
    private final byte[] contents;

    DerNode(int type, byte[] contents) {
        this.type = type;
        this.contents = contents;
    }

    /**
     * tag 编号，16 为 SEQUENCE。
     */
    int getType() {
        return type;
    }

    DerReader openContents() {
        return new DerReader(contents);
    }

    BigInteger toBigInteger() {
        return new BigInteger(contents);
    }
}
