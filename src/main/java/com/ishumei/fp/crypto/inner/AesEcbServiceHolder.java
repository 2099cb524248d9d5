package com.ishumei.fp.crypto.inner;

class AesEcbServiceHolder {
    static final AesEcbService INSTANCE = new AesEcbService();

    private AesEcbServiceHolder() {
    }
}
