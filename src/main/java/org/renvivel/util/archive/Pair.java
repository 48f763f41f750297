/*
 * Holds two final references of unrelated types, so one method can return both values together.
 */
package org.renvivel.util.archive;

/**
 * Two values kept together.
 */
public class Pair<A, B> {

    private final A first;

    private final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
