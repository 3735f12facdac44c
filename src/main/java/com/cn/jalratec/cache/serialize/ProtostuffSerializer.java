/*
 * Serializes any object with Protostuff by wrapping it in a Data holder whose single Object field
 * is written through one runtime schema built for Data, so no per-class schema is needed.
 * Deserializing merges the bytes into a fresh Data and casts its value back; the Class argument is
 * ignored.
 */
package com.cn.jalratec.cache.serialize;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtostuffIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * protobuff序列化<br/>
 *
 */
@SuppressWarnings("unchecked")
public class ProtostuffSerializer implements Serializer {

	public static final ProtostuffSerializer INSTANCE = new ProtostuffSerializer();

	/**
	 * Built for the wrapper rather than the value type, so this one schema covers every value
	 * passed in.
	 */
	private static final Schema<Data> SCHEMA = RuntimeSchema.createFrom(Data.class);

	@Override
	public <T> byte[] serialize(T obj) {
		// A new buffer per call means concurrent callers of the shared INSTANCE never share buffer
		// state.
		LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
		try {
			return ProtostuffIOUtil.toByteArray(new Data(obj), SCHEMA, buffer);
		} finally {
			// Runs even when toByteArray throws, so the buffer is always reset.
			buffer.clear();
		}
	}

	/** 反序列化 */
	@Override
	public <T> T deserialize(byte[] bytes) {
		Data data = new Data();
		// Data starts with a null value, so bytes that carry no value yield null.
		ProtostuffIOUtil.mergeFrom(bytes, data, SCHEMA);
		return (T) data.value;
	}

	@Override
	public <T> T deserialize(byte[] bytes, Class<T> clazz) {
		return deserialize(bytes);
	}

	static class Data {
		Object value;

		Data() {
			this(null);
		}

		Data(Object value) {
			this.value = value;
		}
	}
}
