/*
 * Implements the cache operations, plus list, hash and set operations, on a Redis cluster through
 * one JedisCluster, which initInternal builds from the server list and closeInternal closes. Keys
 * are sent as bytes from String.getBytes() and values pass through the configured serializer.
 * Reads return null when the key or element is missing and otherwise the deserialized object. Most
 * operations go straight to the cluster client, which routes each command to the node owning the
 * key.
 */
package com.cn.jalratec.cache.redis;

import com.cn.jalratec.cache.AbstractCacheClient;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;

public class ClusterRedisClient extends AbstractCacheClient implements RedisClient {

	private JedisCluster jedisCluster;

	@Override
	protected void initInternal() {
		String password = null;
		URI uri = URI.create(servers[0].startsWith("redis://") ? servers[0] : "redis://" + servers[0]);
		String userInfo = uri.getUserInfo();
		if (userInfo != null) {
			String[] tokens = userInfo.split(":", 2);
			if (tokens.length >= 2) {
				password = tokens[1];
			}
		}
		Set<HostAndPort> nodes = Stream.of(servers)
				.map(server -> server.startsWith("redis://") ? server : "redis://" + server)
				.map(URI::create)
				.map(server -> new HostAndPort(server.getHost(), server.getPort() > 0 ? server.getPort() : Protocol.DEFAULT_PORT))
				.collect(Collectors.toSet());
		// 3 is the maximum number of attempts per command, with redirections and retries counted
		// against it.
		jedisCluster = new JedisCluster(nodes, connectTimeout, socketTimeout, 3, password, poolConfig);
	}

	@Override
	protected void closeInternal() {
		try {
			jedisCluster.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <T extends Serializable> void put(String key, T val) {
		put(key, val, DEFAULT_EXPIRED_SECONDS);
	}

	@Override
	public <T extends Serializable> void put(String key, T val, int seconds) {
		Validate.notBlank(key);
		Validate.notNull(val);
		jedisCluster.setex(key.getBytes(), seconds, serializer.serialize(val));
	}

	@Override
	public <T extends Serializable> boolean putIfAbsent(String key, T val, int seconds) {
		Validate.notBlank(key);
		Validate.notNull(val);
		// SET with NX and EX replies "OK" only when the key was absent and is now stored with the
		// expiry; otherwise the reply is null and this returns false.
		return "OK".equals(jedisCluster
				.set(key.getBytes(), serializer.serialize(val), "NX".getBytes(), "EX".getBytes(), seconds));
	}

	@Override
	public <T extends Serializable> T get(String key) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.get(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public <T extends Serializable> T get(String key, Class<T> clazz) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.get(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret, clazz);
	}

	@Override
	public long delete(String key) {
		Validate.notBlank(key);
		// DEL returns the number of removed keys, here 0 or 1.
		return jedisCluster.del(key);
	}

	@Override
	public long incr(String key, int by) {
		Validate.notBlank(key);
		// Zero or negative by goes to DECRBY with -by, e.g. by=-3 sends DECRBY 3; Redis treats a
		// missing key as 0 before changing it.
		return by > 0 ? jedisCluster.incrBy(key, by) : jedisCluster.decrBy(key, -by);
	}

	@Override
	public void expire(String key, int seconds) {
		Validate.notBlank(key);
		jedisCluster.expire(key, seconds);
	}

	@Override
	public <T extends Serializable> void lpush(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		jedisCluster.lpush(key.getBytes(), serializer.serialize(val));
	}

	@Override
	public <T extends Serializable> void rpush(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		jedisCluster.rpush(key.getBytes(), serializer.serialize(val));
	}

	@Override
	public <T extends Serializable> T lpop(String key) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.lpop(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public <T extends Serializable> T rpop(String key) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.rpop(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public <T extends Serializable> T rindex(String key, long index) {
		Validate.notBlank(key);
		// LINDEX accepts negative indexes counted from the tail, -1 being the last element.
		byte[] ret = jedisCluster.lindex(key.getBytes(), index);
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public long rindex(String key) {
		Validate.notBlank(key);
		// LLEN gives the list length, which is 0 for a missing key.
		return jedisCluster.llen(key.getBytes());
	}

	@Override
	public <T extends Serializable> void hset(String key, String field, T val) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		Validate.notNull(val);
		jedisCluster.hset(key.getBytes(), field.getBytes(), serializer.serialize(val));
	}

	@Override
	public <T extends Serializable> T hget(String key, String field) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		byte[] ret = jedisCluster.hget(key.getBytes(), field.getBytes());
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public void hdel(String key, String field) {
		Validate.notBlank(key);
		Validate.notBlank(field);
		jedisCluster.hdel(key.getBytes(), field.getBytes());
	}

	@Override
	public long hlen(String key) {
		Validate.notBlank(key);
		return jedisCluster.hlen(key.getBytes());
	}

	@Override
	public Set<String> hkeys(String key) {
		Validate.notBlank(key);
		Set<byte[]> keys = jedisCluster.hkeys(key.getBytes());
		// Field names are decoded with the platform default charset, the same one hset uses to
		// encode them.
		return keys == null ? null : keys.stream().map(String::new).collect(Collectors.toSet());
	}

	@Override
	public <T extends Serializable> void sadd(String key, T val) {
		Validate.notBlank(key);
		Validate.notNull(val);
		jedisCluster.sadd(key.getBytes(), serializer.serialize(val));
	}

	@Override
	public <T extends Serializable> T spop(String key) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.spop(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret);
	}

	@Override
	public <T extends Serializable, J> T execute(String key, Function<J, T> function) {
		Validate.notBlank(key);
		Validate.notNull(function);
		// The cast to J is unchecked, so a J that JedisCluster does not implement fails only when
		// the function uses it.
		return function.apply((J) jedisCluster);
	}

	@Override
	public <T extends Serializable> List<T> lRange(String key, long begin, long end) {
		// begin and end are inclusive and may be negative, e.g. 0 and -1 return the whole list,
		// each element deserialized in order.
		List<byte[]> rets = jedisCluster.lrange(key.getBytes(), begin, end);
		return rets == null ? null : rets.stream().map(ret -> (T) serializer.deserialize(ret)).collect(Collectors.toList());
	}

	@Override
	public Set<String> keys(String pattern) {
		Validate.notBlank(pattern);
		Set<String> allSet = new HashSet<>();
		// KEYS runs on every node of the cluster and the results are merged.
		jedisCluster.getClusterNodes().values().forEach(pool -> {
			// try-with-resources hands each connection back to its node's pool, and the set keeps
			// a key once even when several nodes report it.
			try (Jedis jedis = pool.getResource()) {
				allSet.addAll(jedis.keys(pattern));
			}
		});
		return allSet;
	}

	@Override
	public long ttl(String key) {
		Validate.notBlank(key);
		// Redis returns -2 for a missing key and -1 for a key without expiry.
		return jedisCluster.ttl(key.getBytes());
	}

	@Override
	public long expireAt(String key, long timestamp) {
		Validate.notBlank(key);
		// timestamp is Unix time in seconds; the reply is 1 when the expiry was set and 0 when the
		// key does not exist.
		return jedisCluster.expireAt(key.getBytes(), timestamp);
	}

	@Override
	public <T extends Serializable> T rpop(String key, Class<T> cls) {
		Validate.notBlank(key);
		byte[] ret = jedisCluster.rpop(key.getBytes());
		return ret == null ? null : serializer.deserialize(ret, cls);
	}

	@Override
	public <T extends Serializable> T brpop(String key, int timeout, Class<T> cls) {
		Validate.notBlank(key);
		byte[] keyBytes = key.getBytes();
		// Blocks up to timeout seconds, with 0 meaning no limit; the reply holds the key at index
		// 0 and the popped value at index 1.
		List<byte[]> ret = jedisCluster.brpop(timeout, keyBytes);
		return ret == null ? null : serializer.deserialize(ret.get(1), cls);
	}
}
