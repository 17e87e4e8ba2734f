/*
 * Interface form of the serialize, deserialize and version contract that BytesSer declares.
 */
package core.meta.metaapp.common.serialize.base;

import core.meta.metaapp.common.serialize.item.ByteArray;

public interface IBytesSer {
    void serialize(ByteArray ba);

    void deserialize(ByteArray ba);

    int version();
}
