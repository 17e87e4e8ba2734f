/*
 * Base for objects saved as bytes. toBytes runs the subclass's serialize into a fresh ByteArray
 * and copies out the written bytes. fromBytes wraps the given bytes and runs deserialize. Header
 * writes the version as a 4-byte int and throws IllegalStateException on a mismatch when reading.
 */
package core.meta.metaapp.common.serialize.base;

import core.meta.metaapp.common.serialize.item.ByteArray;

public abstract class BytesSer {

    protected abstract void serialize(ByteArray ba);

    protected abstract void deserialize(ByteArray ba);

    protected abstract int version();

    /**
     * Written first by subclasses; reading fails when the stored version is not the current one.
     */
    public class Header {
        public void serialize(ByteArray ba) {
            ba.write(version());
        }

        public void deserialize(ByteArray ba) {
            int stored = ba.readInt();
            if (stored != version()) {
                throw new IllegalStateException("version " + stored + " is not " + version());
            }
        }
    }

    public byte[] toBytes() {
        ByteArray ba = new ByteArray();
        serialize(ba);
        return ba.toByteArray();
    }

    public void fromBytes(byte[] bytes) {
        deserialize(new ByteArray(bytes));
    }
}
