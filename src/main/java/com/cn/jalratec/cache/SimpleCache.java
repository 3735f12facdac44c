package com.cn.jalratec.cache;

import java.io.Serializable;

/**
 * Cache contract shared by the memcached and Redis cluster clients. Keys are strings and values
 * must be Serializable. The shown implementations reject blank keys and null values before
 * contacting a server. seconds is a time-to-live. delete returns how many keys were removed, and
 * incr with a negative amount decrements. Both memcached get overloads return the stored object as
 * is.
 */
public interface SimpleCache {

	/**
	 * put object values with serializable, default expired seconds is 7200 seconds
	 * <p>
	 * it will replace it, if the key already exists
	 * 
	 * @param key     the key to store value
	 * @param val     the value to store
	 */
	<T extends Serializable> void put(String key, T val);

	/**
	 * put object values with serializable and expired seconds
	 * <p>
	 * it will replace it, if the key already exists
	 * 
	 * @param key     the key to store value
	 * @param val     the value to store
	 * @param seconds the seconds to store key-value
	 */
	<T extends Serializable> void put(String key, T val, int seconds);

	/**
	 * put object values with serializable and expired seconds if key doesn't exist
	 * 
	 * @param key     the key to store value
	 * @param val     the value to store
	 * @param seconds the seconds to store key-value
	 * @return true if stored, or return false
	 */
	<T extends Serializable> boolean putIfAbsent(String key, T val, int seconds);

	/**
	 * get serializable value
	 * 
	 * @param key the key to check if it is exists in cache
	 * @return the value in the cache or null if not exists
	 */
	<T extends Serializable> T get(String key);

	/**
	 * get serializable value
	 * 
	 * @param key the key to check if it is exists in cache
	 * @param cls the class to get
	 * @return the value in the cache or null if not exists
	 */
	<T extends Serializable> T get(String key, Class<T> cls);

	/**
	 * delete value if it exists
	 * 
	 * @param key the key to be deleted if already exists
	 */
	long delete(String key);

	/**
	 * increment a long value
	 * 
	 * @param key the key to check if it is exists in cache
	 * @param by  increment number, can be a negative number
	 */
	long incr(String key, int by);

	/**
	 * set an new expired time
	 * 
	 * @param key     the key to check if it is exists in cache
	 * @param seconds the seconds to be set if exists
	 */
	void expire(String key, int seconds);
}
