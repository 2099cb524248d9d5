/*
 * Holds the shared SmDataCodec, created when this class is first initialized.
 */
package com.ishumei.fp.crypto.inner;

class SmDataCodecHolder {
    static final SmDataCodec INSTANCE = new SmDataCodec();

    private SmDataCodecHolder() {
    }
}
