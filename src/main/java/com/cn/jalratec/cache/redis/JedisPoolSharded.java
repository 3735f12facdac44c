/*
 * Consistent-hash ring over JedisPool shards that chooses the pool holding a given key, for both
 * String and byte-array keys.
 */
package com.cn.jalratec.cache.redis;

import java.util.List;
import java.util.regex.Pattern;

import redis.clients.jedis.JedisPool;
import redis.clients.util.Hashing;
import redis.clients.util.SafeEncoder;
import redis.clients.util.Sharded;

/**
 * JedisPool的一致性哈希分片
 */
public class JedisPoolSharded extends Sharded<JedisPool, JedisPoolShardInfo> {

	public JedisPoolSharded(List<JedisPoolShardInfo> shards, Hashing algo, Pattern tagPattern) {
		super(shards, algo, tagPattern);
	}

	/**
	 * Sharded只在getShard(String)中按{tag}取分片，这里让按字节查找的key同样只哈希{tag}
	 */
	@Override
	public JedisPool getShard(byte[] key) {
		// Decoding the bytes to a String lets the tag pattern apply, so the byte and String forms
		// of a key reach the same pool.
		return getShard(SafeEncoder.encode(key));
	}
}
