/*
 * Empty holder class; it declares no constants or methods.
 */
package core.meta.metaapp.common.G.constant;

public class BaseValues {
}
