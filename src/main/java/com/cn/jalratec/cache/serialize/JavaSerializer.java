/*
 * Implements Serializer with standard Java serialization through Commons Lang SerializationUtils.
 * The shared INSTANCE holds no state, and the Class-taking deserialize ignores its class.
 */
package com.cn.jalratec.cache.serialize;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 使用Java自带的序列化<br/>
 *
 */
public class JavaSerializer implements Serializer {

	public static final JavaSerializer INSTANCE = new JavaSerializer();

	@SuppressWarnings("unchecked")
	@Override
	public <T> byte[] serialize(T obj) {
		// The cast means an object that is not Serializable fails here with ClassCastException.
		return SerializationUtils.serialize((Serializable)obj);
	}

	/** 反序列化 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T deserialize(byte[] bytes) {
		return (T)SerializationUtils.deserialize(bytes);
	}

	@Override
	public <T> T deserialize(byte[] bytes, Class<T> clazz) {
		return deserialize(bytes);
	}
}
