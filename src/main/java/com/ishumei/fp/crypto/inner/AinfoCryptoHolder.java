package com.ishumei.fp.crypto.inner;

class AinfoCryptoHolder {
    static final AinfoCrypto INSTANCE = new AinfoCrypto();

    private AinfoCryptoHolder() {
    }
}
