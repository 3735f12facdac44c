/*
 * A Redis cache client that spreads keys across several servers. initInternal builds one
 * connection pool per entry in the inherited servers array and joins them in a consistent-hashing
 * JedisPoolSharded. Each single-key operation hashes the key's bytes to pick one pool, borrows a
 * Jedis connection in try-with-resources, runs one command and converts values through the
 * inherited serializer. keys alone queries every shard. initInternal must run before any
 * operation, and closeInternal tears down every pool.
 */
package com.cn.jalratec.cache.redis;

import com.cn.jalratec.cache.AbstractCacheClient;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

import redis.clients.jedis.Jedis;
import redis.clients.util.Hashing;
import redis.clients.util.Sharded;

public class ShardedRedisClient extends AbstractCacheClient implements RedisClient {

    /**
     * Null until initInternal runs. Every operation reads it to route a key to its server.
     */
    private JedisPoolSharded sharded;

    protected void initInternal() {
        // Each server entry becomes a pool description that carries the shared pool config and
        // both timeouts inherited from the base class.
        List<JedisPoolShardInfo> jedisPoolList = Stream.of(servers).map(server -> {
            JedisPoolShardInfo shardInfo = new JedisPoolShardInfo(server, poolConfig);
            shardInfo.setConnectTimeout(connectTimeout);
            shardInfo.setSocketTimeout(socketTimeout);
            return shardInfo;
        }).collect(Collectors.toList());
        // Murmur hashing places each pool on the ring. Lookups below pass the key's raw bytes, so
        // the same bytes always map to the same pool.
        sharded = new JedisPoolSharded(jedisPoolList, Hashing.MURMUR_HASH, Sharded.DEFAULT_KEY_TAG_PATTERN);
    }

    protected void closeInternal() {
        // Destroys every pool's connections. Any later operation cannot borrow a connection.
        sharded.getAllShards().forEach(pool -> pool.destroy());
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void put(String key, T val) {
        // Delegates with DEFAULT_EXPIRED_SECONDS, so a plain put still expires.
        put(key, val, DEFAULT_EXPIRED_SECONDS);
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void put(String key, T val, int seconds) {
        Validate.notBlank(key);
        Validate.notNull(val);
        // getBytes uses the platform default charset. The same bytes both choose the shard and
        // name the key, so every method encodes keys this way; a different encoding could route
        // one key to two servers.
        byte[] keyBytes = key.getBytes();
        // getResource borrows a pooled connection. Closing it at the end of the try returns it to
        // the pool, even when the command throws.
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // SETEX stores the value and its time-to-live in one command, overwriting any existing
            // value.
            jedis.setex(keyBytes, seconds, serializer.serialize(val));
        }
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> boolean putIfAbsent(String key, T val, int seconds) {
        Validate.notBlank(key);
        Validate.notNull(val);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // SET with NX writes only if the key is absent, and EX sets the expiry in seconds.
            // Redis replies "OK" on a write and null when the key already exists, so an existing
            // key yields false.
            return "OK".equals(jedis.set(keyBytes, serializer.serialize(val), "NX".getBytes(), "EX".getBytes(), seconds));
        }
    }

    @SuppressWarnings({ "unchecked", "resource" })
    @Override
    public <T extends Serializable> T get(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            byte[] ret = jedis.get(keyBytes);
            // A missing key comes back as null and is returned without calling the serializer.
            return (ret == null) ? null : serializer.deserialize(ret);
        }
    }

    @SuppressWarnings({ "unchecked", "resource" })
    @Override
    public <T extends Serializable> T get(String key, Class<T> clazz) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            byte[] ret = jedis.get(keyBytes);
            // Same lookup as get(key), but the serializer is given the target class.
            return (ret == null) ? null : serializer.deserialize(ret, clazz);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public long delete(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // Returns how many keys were removed, 0 or 1.
            return jedis.del(keyBytes);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public long incr(String key, int by) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // A positive amount uses INCRBY. Zero or a negative amount uses DECRBY with the sign
            // flipped, so by = -3 becomes DECRBY 3. A missing key starts at 0, so by = 0 on a
            // missing key returns 0.
            return (by > 0) ? jedis.incrBy(keyBytes, by) : jedis.decrBy(keyBytes, -by);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void expire(String key, int seconds) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // The EXPIRE reply, whether a timeout was set, is discarded.
            jedis.expire(keyBytes, seconds);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void lpush(String key, T val) {
        Validate.notBlank(key);
        Validate.notNull(val);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // LPUSH prepends to the list, creating it if the key is absent.
            jedis.lpush(keyBytes, serializer.serialize(val));
        }
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void rpush(String key, T val) {
        Validate.notBlank(key);
        Validate.notNull(val);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            jedis.rpush(keyBytes, serializer.serialize(val));
        }
    }

    @SuppressWarnings({ "unchecked", "resource" })
    @Override
    public <T extends Serializable> T lpop(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // Removes and returns the head element; an empty or missing list gives null.
            byte[] ret = jedis.lpop(keyBytes);
            return (ret == null) ? null : serializer.deserialize(ret);
        }
    }

    @SuppressWarnings({ "unchecked", "resource" })
    @Override
    public <T extends Serializable> T rpop(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // Removes and returns the tail element; an empty or missing list gives null.
            byte[] ret = jedis.rpop(keyBytes);
            return (ret == null) ? null : serializer.deserialize(ret);
        }
    }

    @SuppressWarnings({ "resource", "deprecation", "unchecked" })
    @Override
    public <T extends Serializable> T rindex(String key, long index) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // LINDEX reads without removing. Negative indexes count from the tail, so -1 is the
            // last element, and an index out of range gives null.
            byte[] ret = jedis.lindex(keyBytes, index);
            return (ret == null) ? null : serializer.deserialize(ret);
        }
    }

    @SuppressWarnings({ "resource", "deprecation" })
    @Override
    public long rindex(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // This overload returns LLEN, the list length, which is 0 for a missing key.
            return jedis.llen(keyBytes);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void hset(String key, String field, T val) {
        Validate.notBlank(key);
        Validate.notBlank(field);
        Validate.notNull(val);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // Only the value is serialized; the field name is stored as raw bytes. Routing uses
            // the key alone, so all fields of one hash live on one server.
            jedis.hset(keyBytes, field.getBytes(), serializer.serialize(val));
        }
    }

    @SuppressWarnings({ "resource", "unchecked" })
    @Override
    public <T extends Serializable> T hget(String key, String field) {
        Validate.notBlank(key);
        Validate.notBlank(field);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            byte[] ret = jedis.hget(keyBytes, field.getBytes());
            // Returns null when either the hash or the field is missing.
            return (ret == null) ? null : serializer.deserialize(ret);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public void hdel(String key, String field) {
        Validate.notBlank(key);
        Validate.notBlank(field);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // The HDEL reply is discarded, so removing a missing field is silent.
            jedis.hdel(keyBytes, field.getBytes());
        }
    }

    @SuppressWarnings("resource")
    @Override
    public long hlen(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            return jedis.hlen(keyBytes);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public Set<String> hkeys(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            Set<byte[]> keys = jedis.hkeys(keyBytes);
            // Field names are decoded with the default charset, mirroring how hset encoded them.
            return (keys == null) ? null : keys.stream().map(String::new).collect(Collectors.toSet());
        }
    }

    @SuppressWarnings("resource")
    @Override
    public <T extends Serializable> void sadd(String key, T val) {
        Validate.notBlank(key);
        Validate.notNull(val);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            jedis.sadd(keyBytes, serializer.serialize(val));
        }
    }

    @SuppressWarnings({ "resource", "unchecked" })
    @Override
    public <T extends Serializable> T spop(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // SPOP removes and returns a random member, or null for an empty or missing set.
            byte[] ret = jedis.spop(keyBytes);
            if (ret == null) {
                return null;
            }
            return serializer.deserialize(ret);
        }
    }

    @SuppressWarnings({ "unchecked", "resource" })
    @Override
    public <T extends Serializable, J> T execute(String key, Function<J, T> function) {
        Validate.notBlank(key);
        Validate.notNull(function);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // The cast to J is unchecked. A function whose parameter type does not accept Jedis
            // fails inside apply. The connection goes back to the pool when apply returns, so the
            // function must not keep it.
            return function.apply((J) jedis);
        }
    }

    @SuppressWarnings({ "resource", "unchecked" })
    @Override
    public <T extends Serializable> List<T> lRange(String key, long begin, long end) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            List<byte[]> rets = jedis.lrange(keyBytes, begin, end);
            if (rets == null) {
                return null;
            }
            // LRANGE bounds are inclusive and may be negative. For example, 0 to -1 returns the
            // whole list, in order, each element deserialized.
            return rets.stream().map(ret -> (T) serializer.deserialize(ret)).collect(Collectors.toList());
        }
    }

    @Override
    public Set<String> keys(String pattern) {
        Validate.notBlank(pattern);
        Set<String> allSet = new HashSet<String>();
        // Runs KEYS on every server and merges the results into one set. KEYS scans each server's
        // whole keyspace.
        sharded.getAllShards().forEach(pool -> {
            try (Jedis jedis = pool.getResource()) {
                allSet.addAll(jedis.keys(pattern));
            }
        });
        return allSet;
    }

    @SuppressWarnings("resource")
    @Override
    public long ttl(String key) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // Redis returns -2 for a missing key, -1 for a key with no expiry, and otherwise the
            // remaining seconds.
            return jedis.ttl(keyBytes);
        }
    }

    @SuppressWarnings("resource")
    @Override
    public long expireAt(String key, long timestamp) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // The timestamp is Unix time in seconds. The result is 1 if the expiry was set and 0
            // if the key does not exist.
            return jedis.expireAt(keyBytes, timestamp);
        }
    }

    @SuppressWarnings({ "resource", "unchecked" })
    @Override
    public <T extends Serializable> T rpop(String key, Class<T> cls) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            byte[] ret = jedis.rpop(keyBytes);
            // Same pop as rpop(key), but the serializer is given the target class.
            return (ret == null) ? null : serializer.deserialize(ret, cls);
        }
    }

    @SuppressWarnings({ "resource", "unchecked" })
    @Override
    public <T extends Serializable> T brpop(String key, int timeout, Class<T> cls) {
        Validate.notBlank(key);
        byte[] keyBytes = key.getBytes();
        try (Jedis jedis = sharded.getShard(keyBytes).getResource()) {
            // BRPOP blocks up to timeout seconds, or indefinitely for 0, holding this pooled
            // connection meanwhile. It returns the key followed by the popped value, hence index
            // 1, or null on timeout.
            List<byte[]> ret = jedis.brpop(timeout, keyBytes);
            return (ret == null) ? null : serializer.deserialize(ret.get(1), cls);
        }
    }

}
