/*
 * Four kinds of cache action: read, update, delete, or lock.
 */
package cn.zalrator.cache.enums;

public enum CacheOperator {
    SELECT, UPDATE, DELETE, LOCK
}
