/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.ishumei.fp.crypto.inner;

class EmptyStub {
}
