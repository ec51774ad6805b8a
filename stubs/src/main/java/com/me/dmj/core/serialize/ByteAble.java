// Stand-in for the host's serialization: an object written to bytes and JSON through its @ByteSerial fields.
package com.me.dmj.core.serialize;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public interface ByteAble {

    default Byter byteObj() throws IOException {
        return byteObj(getClass());
    }

    /**
     * asType is the type the bytes will be read back as: its getImpl(byte) resolves the tag this
     * object's getStrictnessConfig(asType) gives.
     */
    default Byter byteObj(Class<? extends ByteAble> asType) throws IOException {
        return new Byter(this, asType);
    }

    static <T extends ByteAble> T deByteObj(byte[] bytes, Class<T> clazz) throws Exception {
        return deByteObj(new ByteArrayInputStream(bytes), clazz);
    }

    static <T extends ByteAble> T deByteObj(InputStream inputStream, Class<T> clazz) throws Exception {
        return clazz.cast(Byter.read(new DataInputStream(inputStream), clazz, clazz));
    }

    /**
     * Keys are the @ByteSerial field names, superclass fields included.
     */
    default JSONObject toJson() {
        return Byter.toJson(this);
    }

    default void safeAddToJson(JSONObject json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    /**
     * Called on every object the bytes are read back into, after its fields are set.
     */
    default boolean handlePostInitialization() {
        return true;
    }

    default boolean serializeNulls() {
        return true;
    }

    default boolean isJsonAble() {
        return true;
    }

    /**
     * The type tag written before this value when its declared type is declaredType; -2 writes
     * getStrictnessConfigAsIntForEnum instead.
     */
    default byte getStrictnessConfig(Class<? extends ByteAble> declaredType) {
        return 0;
    }

    default int getStrictnessConfigAsIntForEnum(Class<? extends ByteAble> declaredType) {
        return getStrictnessConfig(declaredType);
    }
}
