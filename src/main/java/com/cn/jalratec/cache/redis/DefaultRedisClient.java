/*
 * Wraps a sharded Redis pool as a cache client. initInternal builds one shard per configured
 * server and a pool over them. Each operation borrows a ShardedJedis in try-with-resources, sends
 * the key as bytes, runs one command and returns the connection on close. Values pass through the
 * inherited serializer on the way in and out, and null replies stay null. The pool is null until
 * initInternal runs, and closeInternal destroys it, so no operation may run before init or after
 * close.
 */
package com.cn.jalratec.cache.redis;

import com.cn.jalratec.cache.AbstractCacheClient;

import java.io.Serializable;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

public class DefaultRedisClient extends AbstractCacheClient implements RedisClient {
	/**
	 * Created by initInternal and destroyed by closeInternal; every operation borrows a connection
	 * from it.
	 */
	private ShardedJedisPool pool;
	
	/**
	 * Falls back to a default JedisPoolConfig when the base class supplies no pool config.
	 */
	@Override
	protected void initInternal() {
		List<JedisShardInfo> sharded = Stream.of(super.servers).map(
				server -> server.startsWith("redis://") ? server : "redis://" + server)
				.map(server -> {
					JedisShardInfo shard = new JedisShardInfo(URI.create(server));
					// The base-class timeouts are set on each shard, so every connection to that
					// server uses them.
					shard.setConnectionTimeout(super.connectTimeout);
					shard.setSoTimeout(super.socketTimeout);
					return shard;
				}).collect(Collectors.toList());
		// ShardedJedis hashes a String key by its {tag} alone, but a byte[] key whole. Every call
		// here sends the key as bytes, so each key is hashed whole and all calls on it reach the
		// same shard; keys that share a tag may sit on different shards.
		pool = new ShardedJedisPool(
				super.poolConfig != null ? super.poolConfig : new JedisPoolConfig(), sharded,
				Hashing.MURMUR_HASH, Sharded.DEFAULT_KEY_TAG_PATTERN);
	}

	@Override
	protected void closeInternal() {
		// Closes the pooled connections; any later call on the pool fails.
		pool.destroy();
	}

	@Override
	public <T extends Serializable> void put(String key, T val) {
		this.put(key, val, DEFAULT_EXPIRED_SECONDS); // default 2 hours
	}

	@Override
	public <T extends Serializable> void put(String key, T val, int seconds) {
		Validate.notBlank(key);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			// Keys are encoded with the platform default charset, the same encoding hkeys uses to
			// decode field names. Redis rejects a seconds value of zero or less for SETEX, which
			// surfaces as an exception.
			jds.setex(key.getBytes(), seconds, super.serializer.serialize(val));
		}
	}

	@Override
	public <T extends Serializable> boolean putIfAbsent(String key, T val, int seconds) {
		Validate.notBlank(key);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			// SET with NX and EX writes the value and its expiry in one command. The reply is "OK"
			// only when the key was absent, and null otherwise, which gives false.
			return "OK".equals(jds.set(key.getBytes(), super.serializer.serialize(val), "NX".getBytes(),
					"EX".getBytes(), seconds));
		}
	}

	@Override
	public <T extends Serializable> T get(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			byte[] ret = jds.get(key.getBytes());
			// A missing key returns null. T is taken from the caller's target type, not checked
			// here.
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public <T extends Serializable> T get(String key, Class<T> clazz) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			byte[] ret = jds.get(key.getBytes());
			return ret == null ? null : super.serializer.deserialize(ret, clazz);
		}
	}

	@Override
	public long delete(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			// Returns the number of keys removed, so 0 or 1.
			return jds.del(key.getBytes());
		}
	}

	@Override
	public long incr(String key, int by) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			// A positive by uses INCRBY, otherwise DECRBY with the negated amount. For example, by
			// = -3 sends DECRBY 3, and by = 0 sends DECRBY 0, which returns the current value. A
			// missing key counts as 0.
			return by > 0 ? jds.incrBy(key.getBytes(), by) : jds.decrBy(key.getBytes(), -by);
		}
	}

	@Override
	public void expire(String key, int seconds) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			jds.expire(key.getBytes(), seconds);
		}
	}

	@Override
	public <T extends Serializable> void lpush(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			// LPUSH adds at the head; rpush adds at the tail, so lpop/rpop choose queue or stack
			// order.
			jds.lpush(key.getBytes(), super.serializer.serialize(val));
		}
	}

	@Override
	public <T extends Serializable> void rpush(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			jds.rpush(key.getBytes(), super.serializer.serialize(val));
		}
	}

	@Override
	public <T extends Serializable> T lpop(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] ret = jds.lpop(key.getBytes());
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public <T extends Serializable> T rpop(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] ret = jds.rpop(key.getBytes());
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public <T extends Serializable> T rindex(String key, long index) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			// LINDEX accepts negative indexes counted from the tail, so -1 is the last element.
			byte[] ret = jds.lindex(key.getBytes(), index);
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public long rindex(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			// Returns the list length, 0 when the key is missing.
			return jds.llen(key.getBytes());
		}
	}

	@Override
	public <T extends Serializable> void hset(String key, String field, T val) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			// The field name is sent as raw bytes while the value is serialized, so hkeys can
			// decode field names back to strings.
			jds.hset(key.getBytes(), field.getBytes(), super.serializer.serialize(val));
		}
	}

	@Override
	public <T extends Serializable> T hget(String key, String field) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] ret = jds.hget(key.getBytes(), field.getBytes());
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public void hdel(String key, String field) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		try (ShardedJedis jds = pool.getResource()) {
			jds.hdel(key.getBytes(), field.getBytes());
		}
	}

	@Override
	public long hlen(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			return jds.hlen(key.getBytes());
		}
	}

	@Override
	public Set<String> hkeys(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			Set<byte[]> keys = jds.hkeys(key.getBytes());
			// Each field name is decoded with the default charset, matching the encoding used in
			// hset.
			return keys == null ? null : keys.stream().map(String::new).collect(Collectors.toSet());
		}
	}

	@Override
	public <T extends Serializable> void sadd(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		try (ShardedJedis jds = pool.getResource()) {
			jds.sadd(key.getBytes(), super.serializer.serialize(val));
		}
	}

	@Override
	public <T extends Serializable> T spop(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] ret = jds.spop(key.getBytes());
			// SPOP removes and returns a random member; it returns null for an empty or missing
			// set.
			return ret == null ? null : super.serializer.deserialize(ret);
		}
	}

	@Override
	public <T extends Serializable, J> T execute(String key, Function<J, T> function) {
		Validate.notBlank(key);
		Validate.notNull(function);
		try (ShardedJedis jds = pool.getResource()) {
			// The function receives the Jedis of the key's shard, cast unchecked to J. The
			// connection goes back to the pool once apply returns, so the function must not keep
			// it.
			return function.apply((J) jds.getShard(key.getBytes()));
		}
	}

	@Override
	public <T extends Serializable> List<T> lRange(String key, long begin, long end) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			List<byte[]> rets = jds.lrange(key.getBytes(), begin, end);
			// Both ends are inclusive and may be negative, so begin 0 and end -1 return the whole
			// list.
			return rets == null ? null
					: rets.stream().map(ret -> super.serializer.<T>deserialize(ret)).collect(Collectors.toList());
		}
	}

	@Override
	public Set<String> keys(String pattern) {
		Validate.notBlank(pattern);
		try (ShardedJedis jds = pool.getResource()) {
			Set<String> allSet = new HashSet<>();
			// KEYS runs on every shard and the results are merged into one set.
			jds.getAllShards().forEach(j -> allSet.addAll(j.keys(pattern)));
			return allSet;
		}
	}

	@Override
	public long ttl(String key) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			// Redis answers -2 for a missing key and -1 for a key with no expiry.
			return jds.ttl(key.getBytes());
		}
	}

	@Override
	public long expireAt(String key, long timestamp) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource();) {
			// The timestamp is in Unix seconds. The reply is 1 when the expiry was set and 0 when
			// the key is missing.
			return jds.expireAt(key.getBytes(), timestamp);
		}
	}

	@Override
	public <T extends Serializable> T rpop(String key, Class<T> cls) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] ret = jds.rpop(key.getBytes());
			return ret == null ? null : super.serializer.deserialize(ret, cls);
		}
	}

	@Override
	public <T extends Serializable> T brpop(String key, int timeout, Class<T> cls) {
		Validate.notBlank(key);
		try (ShardedJedis jds = pool.getResource()) {
			byte[] keyBytes = key.getBytes();
			// BRPOP goes straight to the shard that owns the key. Its reply is [key, value], so
			// index 1 holds the value, and it returns null on timeout. A timeout of 0 blocks
			// indefinitely while holding the pooled connection.
			List<byte[]> ret = jds.getShard(keyBytes).brpop(timeout, keyBytes);
			return ret == null ? null : super.serializer.deserialize(ret.get(1), cls);
		}
	}

}
