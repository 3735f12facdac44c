/*
 * Declares a string-keyed cache contract that extends SimpleCache with list, hash, set, key-search
 * and expiry operations. Stored and returned values are generic Serializable types that the caller
 * chooses, while key, field and pattern arguments are plain strings.
 */
package com.cn.jalratec.cache.redis;

import com.cn.jalratec.cache.SimpleCache;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public interface RedisClient extends SimpleCache {

    // ===================  LIST  ===================

    <T extends Serializable> void lpush(String key, T value);

    <T extends Serializable> void rpush(String key, T value);

    <T extends Serializable> T lpop(String key);

    <T extends Serializable> T rpop(String key);

    <T extends Serializable> T rpop(String key, Class<T> clazz);

    <T extends Serializable> T brpop(String key, int timeout, Class<T> clazz);

    /** 查询指定下标的value */
    <T extends Serializable> T rindex(String key, long index);

    /** 查询队列长度 */
    long rindex(String key);

    // ===================  HASH  ===================
    <T extends Serializable> void hset(String hash, String field, T value);

    <T extends Serializable> T hget(String hash, String field);

    void hdel(String hashKey, String field);

    long hlen(String hashKey);

    /**
     * Field names come back as strings, unlike hget, which returns the generic Serializable value
     * type.
     */
    Set<String> hkeys(String hashKey);

    // ===================  SET  ===================
    /** 加入元素到集合 */
    <T extends Serializable> void sadd(String key, T value);

    /** 从集合移除并返回一个元素 */
    <T extends Serializable> T spop(String key);

    /** 通过回调执行操作 */
    <T extends Serializable, J> T execute(String key, Function<J, T> function);

    <T extends Serializable> List<T> lRange(String key, long begin, long end);

    /**
     * Takes a pattern rather than a hash name, so it matches top-level key names, whereas hkeys
     * lists the fields inside one hash.
     */
    Set<String> keys(String pattern);

    /** 获得过期剩余时间 */
    long ttl(String key);

    /** 设置key过期时间 */
    long expireAt(String key, long timestamp);
}
