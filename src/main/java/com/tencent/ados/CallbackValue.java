/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package com.tencent.ados;

public interface CallbackValue {
}
