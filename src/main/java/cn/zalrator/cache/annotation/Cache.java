package cn.zalrator.cache.annotation;

import cn.zalrator.cache.enums.CacheDataType;
import cn.zalrator.cache.enums.CacheOperator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 缓存
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Cache {

    /**
     * 缓存主键前缀 就是为了拼接在缓存key之前的 用以去重
     * @return 返回缓存主键前缀
     */
    String prefix() default "''";

    /**
     * 缓存的主键 也就是被锁锁住的东西 可以是简单的普通字符串 也可以是一个静态表达式
     *
     *
     * @return 返回缓存的主键
     */
    String key() default "''";

    /**
     * 哈希表的key值 注意哈希表情况下 加锁都是基于key 而不是hashkey
     * @return 返回哈希表的key值
     */
    String hashKey() default "''";

    /**
     * 触发抢锁的条件 是一个表达式
     * @return 条件表达式
     */
    String condition() default "true";

    /**
     * 操作类型
     * @return 返回操作类型
     */
    CacheOperator operator() default CacheOperator.SELECT;

    /**
     * 数据结构类型
     * @return 返回数据类型
     */
    CacheDataType dataType() default CacheDataType.SIMPLE;

    /**
     * 抢锁失败的操作
     * @return 返回注解值
     */
    CacheLockFail lockFail() default @CacheLockFail;

    /**
     * 重试次数
     * @return 返回重试次数
     */
    int tryCount() default 1;

    /**
     * 重试间隔 单位是毫秒
     * @return 重试间隔
     */
    long interval() default 50;

    /**
     * 放入缓存的过期时间 或者说是锁的过期时间  单位毫秒
     * @return 返回过期时间
     */
    long expire() default 300000;

}
