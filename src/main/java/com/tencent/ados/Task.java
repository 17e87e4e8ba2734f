/*
 * Unit of work whose execute may throw any Throwable to its caller.
 */
package com.tencent.ados;

public interface Task {
    void execute() throws Throwable;
}
