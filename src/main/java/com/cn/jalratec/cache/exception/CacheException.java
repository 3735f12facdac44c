/*
 * Unchecked exception that wraps the underlying cause when a cache operation fails.
 */
package com.cn.jalratec.cache.exception;

/**
 * 缓存操作失败时抛出的运行时异常
 */
public class CacheException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheException(Throwable cause) {
		super(cause);
	}
}
