/*
 * Choices for how to react when a cache lock cannot be obtained.
 */
package cn.zalrator.cache.enums;

/**
 * 获取缓存锁失败时的处理方式
 */
public enum CacheLockFailOperator {
    return_null, throw_exception, ignore, handler_process
}
