/*
 * Callback that takes one item of type T per call and returns nothing.
 */
package com.tencent.ados;

public interface BranchVisitor<T> {
    void on(T item);
}
