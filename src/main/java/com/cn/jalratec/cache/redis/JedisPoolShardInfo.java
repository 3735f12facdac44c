/*
 * Describes one Redis shard whose resource is a JedisPool built from the shard's address, pool
 * config and timeouts. The Sharded ring places the shard by getName and obtains its pool through
 * createResource. The timeouts only take effect if the setters run before createResource does,
 * because it reads them at that moment.
 */
package com.cn.jalratec.cache.redis;

import java.net.URI;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;
import redis.clients.util.ShardInfo;
import redis.clients.util.Sharded;

/**
 * 一个分片的服务器信息，其资源是连接该服务器的JedisPool<br/>
 * 服务器写作 "host:port" 或 "redis://[:password@]host:port[/db]"
 */
public class JedisPoolShardInfo extends ShardInfo<JedisPool> {

	private final String server;

	private final GenericObjectPoolConfig poolConfig;

	private int connectTimeout;

	private int socketTimeout;

	public JedisPoolShardInfo(String server, GenericObjectPoolConfig poolConfig) {
		super(Sharded.DEFAULT_WEIGHT);
		this.server = server.startsWith("redis://") ? server : "redis://" + server;
		this.poolConfig = poolConfig;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	@Override
	protected JedisPool createResource() {
		// connectTimeout and socketTimeout are still 0 here unless their setters were called
		// first.
		return new JedisPool(poolConfig, URI.create(server), connectTimeout, socketTimeout);
	}

	/** 以服务器地址命名分片，分片在环上的位置不随列表顺序改变 */
	@Override
	public String getName() {
		return server;
	}
}
