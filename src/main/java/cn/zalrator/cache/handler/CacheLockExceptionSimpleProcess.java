/*
 * Lock-failure handler that stops the call with an unchecked exception.
 */
package cn.zalrator.cache.handler;

import cn.zalrator.cache.annotation.Cache;

import java.lang.reflect.Method;

public class CacheLockExceptionSimpleProcess implements CacheLockExceptionHandle{

    @Override
    public void process(String lockKey, Cache cache, Method method, Object[] args) {
        // The exception message comes from the annotation's lockFail value.
        throw new RuntimeException(cache.lockFail().value());
    }
}
