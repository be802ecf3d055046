/*
 * An immutable holder of two values, such as the signing block and its start offset that
 * findSigningBlock returns.
 */
package com.meituan.android.apksig;

/**
 * 两个值的组合
 */
final class Pair<A, B> {
    private final A first;
    private final B second;

    Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    A getFirst() {
        return first;
    }

    B getSecond() {
        return second;
    }
}
