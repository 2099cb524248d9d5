/*
 * Holds the shared FingerprintCipher, created when this class is first initialized.
 */
package com.ishumei.fp.crypto.inner;

class FingerprintCipherHolder {
    static final FingerprintCipher INSTANCE = new FingerprintCipher();

    private FingerprintCipherHolder() {
    }
}
