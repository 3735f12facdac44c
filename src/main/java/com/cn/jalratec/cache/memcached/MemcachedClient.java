package com.cn.jalratec.cache.memcached;

import com.cn.jalratec.cache.SimpleCache;

import java.io.Serializable;
import java.util.function.Function;

/**
 * @Description: memcached客户端操作接口
 */
public interface MemcachedClient extends SimpleCache {

	/**
	 * 使用方法，执行一段逻辑操作 主要用于提供给无法自己管理client的场合，由方法来执行连接的获取与释放 执行方法中不得向client声明类变量
	 */
	<T extends Serializable> T execute(Function<net.spy.memcached.MemcachedClient, T> func);
}
