/*
 * Implements the cache operations on memcached through the spymemcached client, keeping a
 * commons-pool pool of those client objects. initInternal builds the pool from poolConfig. Each
 * operation checks its arguments, borrows a client, makes one call and returns the client in a
 * finally block, so the client goes back even when the call throws. Pooled clients are created
 * lazily from the server list and shut down when the pool destroys them, and close() closes the
 * pool.
 */
package com.cn.jalratec.cache.memcached;

import com.cn.jalratec.cache.AbstractCacheClient;
import com.cn.jalratec.cache.exception.CacheException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import net.spy.memcached.AddrUtil;

import org.apache.commons.lang3.Validate;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class DefaultMemcachedClient extends AbstractCacheClient implements MemcachedClient {

	/**
	 * memcached 客户端连接池
	 */
	private ObjectPool<net.spy.memcached.MemcachedClient> pool;

	/**
	 * 为memcached 客户端对象提供连接池管理
	 */
	private class MemcachedClientFactory extends BasePooledObjectFactory<net.spy.memcached.MemcachedClient> {

		@Override
		public net.spy.memcached.MemcachedClient create() throws Exception {
			// Each pooled object is a full client connected to every configured server, parsed
			// from host:port strings, so servers must be set before the first borrow.
			return new net.spy.memcached.MemcachedClient(
					AddrUtil.getAddresses(Arrays.asList(servers)));
		}

		@Override
		public PooledObject<net.spy.memcached.MemcachedClient> wrap(net.spy.memcached.MemcachedClient client) {
			return new DefaultPooledObject<>(client);
		}

		@Override
		public boolean validateObject(PooledObject<net.spy.memcached.MemcachedClient> pooledObject) {
			// A client counts as valid only while at least one server is reachable; testWhileIdle,
			// set in the base constructor, makes idle eviction runs call this.
			return pooledObject.getObject().getAvailableServers().size() > 0;
		}

		@Override
		public void destroyObject(PooledObject<net.spy.memcached.MemcachedClient> pooledObject) throws Exception {
			pooledObject.getObject().shutdown();
		}
	}

	@Override
	protected void initInternal() {
		/* 表示连接池配置对象 */
		GenericObjectPoolConfig config = poolConfig;
		// poolConfig is null only after setPoolConfig(null); the fallback then keeps idle clients
		// for 10 minutes instead of the base class's 1 minute.
		if (config == null) {
			// 设置默认连接池配置
			config = new GenericObjectPoolConfig();
			config.setTestWhileIdle(true); // 是否需要验证连接池中的连接
			config.setTimeBetweenEvictionRunsMillis(30000); // 当前空闲的对象进行逐出扫描的时间间隔
			config.setMinEvictableIdleTimeMillis(600000); // 连接池中对象在多久(10分钟)内不会被逐出
			config.setNumTestsPerEvictionRun(-1); // 每次逐出检查的数量(-1为全部)
		}

		/* memcached对象连接工厂 */
		MemcachedClientFactory factory = new MemcachedClientFactory();
		/* 为MemcachedClient对象创建连接池 */
		pool = new GenericObjectPool<>(factory, config);
	}

	@Override
	protected void closeInternal() {
		pool.close();
	}

	/**
	 * 借出一个可用的client
	 */
	private net.spy.memcached.MemcachedClient borrowClient() {
		try {
			// Borrow failures, such as an exhausted pool after the wait limit, are rethrown as the
			// unchecked CacheException.
			return pool.borrowObject();
		} catch (Exception e) {
			throw new CacheException(e);
		}
	}

	/**
	 * 归还借出的客户端
	 */
	private void returnClient(net.spy.memcached.MemcachedClient client) {
		try {
			pool.returnObject(client);
		} catch (Exception e) {
			throw new CacheException(e);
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
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// 将数据提交给memcached
			client.set(key, seconds, val);
		} finally {
			returnClient(client);
		}
	}

	@Override
	public <T extends Serializable> boolean putIfAbsent(String key, T val, int seconds) {
		Validate.notBlank(key);
		Validate.notNull(val);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// add stores only when the key is absent; get() blocks on the future, giving true if
			// stored and false if the key already existed.
			return client.add(key, seconds, val).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		} finally {
			returnClient(client);
		}
	}

	@Override
	public <T extends Serializable> T get(String key) {
		Validate.notBlank(key);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			return (T) client.get(key);
		} finally {
			returnClient(client);
		}
	}

	@Override
	public <T extends Serializable> T get(String key, Class<T> cls) {
		return get(key);
	}

	@Override
	public long delete(String key) {
		Validate.notBlank(key);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// Maps the delete outcome to a count: 1 when memcached removed the key, 0 otherwise,
			// matching the long return type of the interface.
			return client.delete(key).get() ? 1 : 0;
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		} finally {
			returnClient(client);
		}
	}

	@Override
	public long incr(String key, int by) {
		Validate.notBlank(key);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// A positive by increments, and a missing key is then created with by as its initial
			// value; zero or negative by decrements by -by, e.g. by=-3 decrements by 3.
			if (by > 0) {
				return client.incr(key, by, by);
			} else {
				return client.decr(key, -by, by);
			}
		} finally {
			returnClient(client);
		}
	}

	@Override
	public void expire(String key, int seconds) {
		Validate.notBlank(key);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// The value is read and written back with the new lifetime; a missing key stays
			// absent.
			Serializable object = (Serializable) client.get(key);
			if (object != null) {
				client.set(key, seconds, object);
			}
		} finally {
			returnClient(client);
		}
	}

	@Override
	public <T extends Serializable> T execute(Function<net.spy.memcached.MemcachedClient, T> function) {
		Validate.notNull(function);
		net.spy.memcached.MemcachedClient client = borrowClient();
		try {
			// The client is returned to the pool right after apply, so the function must not keep
			// it for later use.
			return function.apply(client);
		} finally {
			returnClient(client);
		}
	}
}
