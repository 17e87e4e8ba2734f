/*
 * Task with a no-argument run method that returns nothing and throws no checked exceptions.
 */
package com.tencent.ados;

public interface Schedulable {
    void run();
}
