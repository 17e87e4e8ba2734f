/*
 * Empty marker interface; it declares no methods to implement.
 */
package com.tencent.ados;

public interface ZipItem {
}
