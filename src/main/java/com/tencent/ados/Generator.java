/*
 * Factory callback whose generate() returns a value of type T.
 */
package com.tencent.ados;

public interface Generator<T> {
    T generate();
}
