/*
 * Callback for a failed cache lock, given the lock key, annotation, invoked method and arguments.
 */
package cn.zalrator.cache.handler;

import cn.zalrator.cache.annotation.Cache;

import java.lang.reflect.Method;

public interface CacheLockExceptionHandle {
    void process(String lockKey, Cache cache, Method method, Object[] args);
}
