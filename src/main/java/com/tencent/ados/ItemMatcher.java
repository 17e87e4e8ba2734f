/*
 * Predicate callback: test returns true when the item of type T matches.
 */
package com.tencent.ados;

public interface ItemMatcher<T> {
    boolean test(T item);
}
