/*
 * Two shapes of cached data: flat plain values, or layered hash entries.
 */
package cn.zalrator.cache.enums;

public enum CacheDataType {
    /**
     * 平滑的，无层级
     */
    SIMPLE,
    /**
     * 层级的，哈希
     */
    HASH
}
