/*
 * Byte-array conversion contract implemented by the Java and Protostuff serializers.
 */
package com.cn.jalratec.cache.serialize;

/**
 * 对象序列化
 *
 */
public interface Serializer {
	
	public <T> byte[] serialize(T obj);
	
	public <T> T deserialize(byte[] bytes);

	public <T> T deserialize(byte[] bytes, Class<T> clazz);

}
