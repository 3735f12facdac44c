/*
 * Parameterized integration tests that run every case against three Redis clients. The plain and
 * sharded clients use two standalone servers, and the cluster client uses two cluster nodes. Each
 * run builds its client by reflection, sets the servers, calls init, uses the client through
 * RedisClient and closes it afterwards. Keys carry a per-run prefix, and keys with {tag} parts
 * check that routing by tag reaches the server holding the data.
 */
package com.cn.jalratec.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cn.jalratec.cache.AbstractCacheClient;
import com.cn.jalratec.cache.serialize.ProtostuffSerializer;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import redis.clients.jedis.JedisCommands;

/**
 * Runs once for each Redis client against the servers that test.sh starts on 127.0.0.1.
 */
@RunWith(Parameterized.class)
public class RedisClientTest {

	/**
	 * The name pattern {0} labels each run with its client class.
	 */
	@Parameters(name = "{0}")
	public static Iterable<Object[]> clients() {
		return Arrays.asList(new Object[][] {
				{ DefaultRedisClient.class, "127.0.0.1:6380,127.0.0.1:6381" },
				{ ShardedRedisClient.class, "127.0.0.1:6380,127.0.0.1:6381" },
				{ ClusterRedisClient.class, "127.0.0.1:7000,127.0.0.1:7001" } });
	}

	private final Class<? extends AbstractCacheClient> type;

	private final String servers;

	private AbstractCacheClient cache;

	private RedisClient client;

	/** 每次测试独有的key前缀 */
	private String p;

	public RedisClientTest(Class<? extends AbstractCacheClient> type, String servers) {
		this.type = type;
		this.servers = servers;
	}

	@Before
	public void setUp() throws Exception {
		// Class.newInstance needs an accessible no-argument constructor on each client class.
		cache = type.newInstance();
		cache.setServers(servers);
		cache.init();
		// The cast expects every parameterized class to also implement RedisClient. The base-type
		// reference stays in use for setServers, init, close and setSerializer.
		client = (RedisClient) cache;
		// The class name in the prefix keeps the default and sharded runs apart, since they share
		// the same two servers.
		p = type.getSimpleName() + ":" + System.nanoTime() + ":";
	}

	@After
	public void tearDown() {
		cache.close();
	}

	@Test
	public void caching() {
		client.put(p + "a", "va");
		client.put(p + "b", 42, 100);
		assertEquals("va", client.get(p + "a"));
		assertEquals(Integer.valueOf(42), client.get(p + "b", Integer.class));
		// Passes only if a put without expiry gives the key a default TTL above 100 seconds, while
		// b's explicit 100 caps its TTL.
		assertTrue(client.ttl(p + "a") > 100 && client.ttl(p + "b") <= 100);

		assertTrue(client.putIfAbsent(p + "c", "first", 100));
		assertFalse(client.putIfAbsent(p + "c", "second", 100));
		assertEquals("first", client.get(p + "c"));

		assertEquals(5, client.incr(p + "n", 5));
		assertEquals(2, client.incr(p + "n", -3));

		client.expire(p + "a", 50);
		assertTrue(client.ttl(p + "a") > 0 && client.ttl(p + "a") <= 50);
		// delete returns the number of keys removed, here 1.
		assertEquals(1, client.delete(p + "a"));
		assertNull(client.get(p + "a"));
	}

	@Test
	public void taggedKeysReachTheServerThatHoldsThem() {
		// Twenty distinct tags spread the keys over servers or slots. Each call must reach the
		// server that holds the key, or ttl, incr and delete would miss it.
		for (int i = 0; i < 20; i++) {
			String key = p + "{u" + i + "}:a";
			client.put(key, "v");
			client.expire(key, 50);
			assertTrue(key, client.ttl(key) > 0 && client.ttl(key) <= 50);
			// Appending :n keeps the same tag, and a fresh counter incremented by 1 reads 1.
			assertEquals(key, 1, client.incr(key + ":n", 1));
			assertEquals(key, 1, client.delete(key));
			assertNull(client.get(key));
		}
	}

	@Test
	public void keysThatShareATagSitOnOneServer() {
		// Only the sharded client is checked here; the test is skipped for the other clients.
		Assume.assumeTrue(client instanceof ShardedRedisClient);
		for (int i = 0; i < 20; i++) {
			String a = p + "{u" + i + "}:a", b = p + "{u" + i + "}:b";
			client.put(b, "v");
			// execute picks the server by a but checks b on that connection, so this passes only
			// when both keys hash by their shared tag to one shard.
			assertTrue(b, client.execute(a, (JedisCommands c) -> c.exists(b)));
		}
	}

	@Test
	public void lists() throws Exception {
		String key = p + "list";
		client.rpush(key, "b");
		client.lpush(key, "a");
		client.rpush(key, "c");
		client.rpush(key, "d");
		// The one-argument rindex is expected to return the list length, 4 after the pushes a, b,
		// c, d.
		assertEquals(4, client.rindex(key));
		assertEquals("a", client.rindex(key, 0));
		// Index -1 counts from the tail.
		assertEquals("d", client.rindex(key, -1));
		assertEquals(Arrays.asList("a", "b", "c", "d"), client.lRange(key, 0, -1));
		assertEquals("a", client.lpop(key));
		assertEquals("d", client.rpop(key));
		assertEquals("c", client.rpop(key, String.class));
		// The list still holds b, so brpop returns it without waiting.
		assertEquals("b", client.brpop(key, 1, String.class));
		long start = System.currentTimeMillis();
		// On an empty list brpop waits out its 1-second timeout and returns null. The 900 ms bound
		// allows for timer slack.
		assertNull(client.brpop(key, 1, String.class));
		assertTrue(System.currentTimeMillis() - start >= 900);
	}

	@Test
	public void hashes() {
		String hash = p + "hash";
		client.hset(hash, "f1", "v1");
		client.hset(hash, "f2", 2);
		assertEquals("v1", client.hget(hash, "f1"));
		assertEquals(2, client.hlen(hash));
		assertEquals(new HashSet<>(Arrays.asList("f1", "f2")), client.hkeys(hash));
		client.hdel(hash, "f1");
		// Deleting an absent field must not throw.
		client.hdel(hash, "absent");
		assertNull(client.hget(hash, "f1"));
		assertEquals(Collections.singleton("f2"), client.hkeys(hash));
		// hlen of a missing hash is 0.
		assertEquals(0, client.hlen(p + "missing"));
	}

	@Test
	public void sets() {
		String key = p + "set";
		client.sadd(key, "v");
		// The second sadd repeats a member, so the set holds one value and the second spop finds
		// it empty.
		client.sadd(key, "v");
		assertEquals("v", client.spop(key));
		assertNull(client.spop(key));
	}

	@Test
	public void keysAndExpireAt() {
		client.put(p + "k1", "1");
		client.put(p + "{t}k2", "2");
		client.put(p + "other", "3");
		// The pattern *k* matches k1 and {t}k2 but not other. The two keys may hash to different
		// servers, so keys has to gather results from all of them.
		assertEquals(new HashSet<>(Arrays.asList(p + "k1", p + "{t}k2")), client.keys(p + "*k*"));

		// Absolute expiry in Unix seconds, 100 seconds from now.
		long at = System.currentTimeMillis() / 1000 + 100;
		assertEquals(1, client.expireAt(p + "k1", at));
		assertTrue(client.ttl(p + "k1") > 0 && client.ttl(p + "k1") <= 100);
		// expireAt on a missing key returns 0.
		assertEquals(0, client.expireAt(p + "missing", at));
	}

	@Test
	public void execute() {
		String key = p + "exec";
		// incrBy on a missing key counts from 0, so it returns 7 as a Long.
		assertEquals(Long.valueOf(7), client.execute(key, (JedisCommands c) -> c.incrBy(key, 7)));
		// Incrementing by 0 reads the counter back through the client, showing that execute used
		// the server that holds the key.
		assertEquals(7, client.incr(key, 0));
	}

	@Test
	public void serializers() {
		client.put(p + "java", new Point(1, "one"));
		assertEquals(new Point(1, "one"), client.get(p + "java", Point.class));
		// The serializer is switched after init. The get that follows has no class argument and
		// must still return an equal Point.
		cache.setSerializer(ProtostuffSerializer.INSTANCE);
		client.put(p + "proto", new Point(2, "two"));
		assertEquals(new Point(2, "two"), client.get(p + "proto"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void blankKeyIsRefused() {
		// A blank key is expected to be refused before any write.
		client.put(" ", "v");
	}

	/**
	 * Value type for serializer round-trips. equals compares x and name, and hashCode uses only x,
	 * which stays consistent with equals.
	 */
	static class Point implements Serializable {
		private static final long serialVersionUID = 1L;

		final int x;

		final String name;

		Point(int x, String name) {
			this.x = x;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Point && ((Point) o).x == x && ((Point) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return x;
		}
	}
}
