/*
 * Checked exception whose message puts the access mode before the class name, so mode "read" and
 * String give "read access failed in java.lang.String".
 */
package com.tencent.ados;

public class ReflectionErrors {
    public static class AccessFailedException extends Exception {
        public AccessFailedException(Class<?> target, String mode) {
            super(String.format("%s access failed in %s", mode, target.getName()));
        }
    }
}
