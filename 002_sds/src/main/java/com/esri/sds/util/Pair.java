/*
 * Keeps two values together as one immutable value whose equality and hash both come from the two
 * values, nulls included.
 */
package com.esri.sds.util;

import java.util.Objects;

/**
 * Two values held together; pairs with equal values are equal.
 */
public final class Pair<A, B> {

    private final A first;

    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Pair)) {
            return false;
        }
        // Type arguments are erased, so only the values count: a Pair<Object, Object> of "a" and 1
        // equals a Pair<String, Integer> of the same values.
        Pair<?, ?> pair = (Pair<?, ?>) other;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
