/*
 * Holds the configuration shared by the cache clients: serializer, server list, timeouts and a
 * commons-pool configuration, all set through setters before init(). init() and close() are final
 * and only forward to initInternal() and closeInternal(), which each concrete client implements to
 * build or release its connections from these fields.
 */
package com.cn.jalratec.cache;

import com.cn.jalratec.cache.serialize.JavaSerializer;
import com.cn.jalratec.cache.serialize.Serializer;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

abstract public class AbstractCacheClient implements SimpleCache {

	/**
	 * Default lifetime used by put without seconds: 60*60*2 = 7200 seconds, two hours.
	 */
	protected static final int DEFAULT_EXPIRED_SECONDS = 60 * 60 * 2;

	/* 以下是配置信息 */

	/**
	 * 对象序列化器
	 */
	protected Serializer serializer = JavaSerializer.INSTANCE;

	/**
	 * 服务器列表
	 */
	protected String[] servers;

	/**
	 * 连接远程服务器的超时时间
	 */
	protected int connectTimeout = 1000;

	/**
	 * 连接数据读写的超时时间
	 */
	protected int socketTimeout = 2000;

	/**
	 * 连接池配置
	 */
	protected GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();

	public void setSerializer(Serializer serializer) {
		this.serializer = serializer;
	}

	public void setServers(String servers) {
		// Splits on commas without trimming, so "a:1, b:2" yields "a:1" and " b:2".
		setServers(servers.split(","));
	}

	public void setServers(String[] servers) {
		this.servers = servers;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setPoolMaxTotal(int poolMaxTotal) {
		this.poolConfig.setMaxTotal(poolMaxTotal);
	}

	public void setPoolMaxIdle(int poolMaxIdle) {
		this.poolConfig.setMaxIdle(poolMaxIdle);
	}

	public void setPoolMinIdle(int poolMinIdle) {
		this.poolConfig.setMinIdle(poolMinIdle);
	}

	public void setPoolMaxWaitMillis(long poolMaxWaitMillis) {
		this.poolConfig.setMaxWaitMillis(poolMaxWaitMillis);
	}

	public void setPoolConfig(GenericObjectPoolConfig poolConfig) {
		this.poolConfig = poolConfig;
	}

	/**
	 * These pool defaults live on the poolConfig object itself, so setPoolConfig replaces them
	 * entirely, while the setPool* setters only adjust single values on it.
	 */
	protected AbstractCacheClient() {
		poolConfig.setTestWhileIdle(true); // 是否需要验证连接池中的连接
		poolConfig.setTimeBetweenEvictionRunsMillis(30000); // 当前空闲的对象进行逐出扫描的时间间隔
		poolConfig.setMinEvictableIdleTimeMillis(60000); // 连接池中对象在多久(1分钟)内不会被逐出
		poolConfig.setNumTestsPerEvictionRun(-1); // 每次逐出检查的数量(-1为全部)
	}

	/** 初始化客户端连接 */
	public final void init() {
		// Setters should run before this, because initInternal builds the connections from the
		// configuration as it stands at this point.
		initInternal();
	}

	/** 关闭客户端连接 */
	public final void close() {
		closeInternal();
	}

	/** 初始化客户端连接 */
	protected abstract void initInternal();

	/** 关闭客户端连接 */
	protected abstract void closeInternal();
}
