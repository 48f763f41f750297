/*
 * Hands out a list's elements in a repeating cycle; each iterator starts at the first element,
 * wraps after the last and never ends.
 */
package org.renvivel.util.archive;

import java.util.Iterator;
import java.util.List;

/**
 * Cycles for ever over the elements of a list.
 */
public class RoundRobin<T> implements Iterable<T> {

    /** The elements */
    private final List<T> elements;

    public RoundRobin(final List<T> elements) {
        this.elements = elements;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                return true;
            }

            // Synchronized so that threads sharing one iterator each get their own step; with
            // three elements the index runs 0, 1, 2, 0.
            @Override
            public synchronized T next() {
                T element = elements.get(index);
                index = (index + 1) % elements.size();
                return element;
            }
        };
    }
}
