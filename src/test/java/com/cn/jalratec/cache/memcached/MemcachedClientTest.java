/*
 * Integration tests that drive DefaultMemcachedClient against a live local server. Before each
 * test the client gets its servers set and init called, and it is closed after the test. The tests
 * cover plain and typed reads, put-if-absent, signed increments, deletion, expiry, execute with a
 * raw client, and rejection of blank keys.
 */
package com.cn.jalratec.cache.memcached;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs against the memcached that test.sh starts on 127.0.0.1:11211.
 */
public class MemcachedClientTest {

	private DefaultMemcachedClient client;

	/** 每次测试独有的key前缀 */
	private String p;

	@Before
	public void setUp() {
		client = new DefaultMemcachedClient();
		client.setServers("127.0.0.1:11211");
		client.init();
		// The nanosecond stamp keeps keys from separate tests and runs apart on the shared server.
		p = "mc:" + System.nanoTime() + ":";
	}

	@After
	public void tearDown() {
		client.close();
	}

	@Test
	public void caching() throws Exception {
		client.put(p + "a", "va");
		client.put(p + "b", 42, 100);
		assertEquals("va", client.get(p + "a"));
		assertEquals(Integer.valueOf(42), client.get(p + "b", Integer.class));

		assertTrue(client.putIfAbsent(p + "c", "first", 100));
		// The key already exists, so the second put-if-absent fails and the first value stays.
		assertFalse(client.putIfAbsent(p + "c", "second", 100));
		assertEquals("first", client.get(p + "c"));

		assertEquals(5, client.incr(p + "n", 5));
		// A negative delta decrements the counter: 5 + (-3) = 2.
		assertEquals(2, client.incr(p + "n", -3));

		client.delete(p + "c");
		assertNull(client.get(p + "c"));

		client.expire(p + "a", 1);
		assertEquals("va", client.get(p + "a"));
		// Waits more than twice the one-second expiry before expecting the key to be gone.
		Thread.sleep(2100);
		assertNull(client.get(p + "a"));
	}

	@Test
	public void execute() {
		client.put(p + "exec", "v");
		// The lambda receives the underlying client and reads the key that the wrapper stored.
		assertEquals("v", client.execute(c -> (String) c.get(p + "exec")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void blankKeyIsRefused() {
		// A blank key is expected to be refused before any server is contacted.
		client.get(" ");
	}
}
