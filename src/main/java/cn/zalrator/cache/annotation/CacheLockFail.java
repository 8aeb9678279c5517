package cn.zalrator.cache.annotation;

import cn.zalrator.cache.enums.CacheLockFailOperator;
import cn.zalrator.cache.handler.CacheLockExceptionHandle;
import cn.zalrator.cache.handler.CacheLockExceptionSimpleProcess;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description 抢锁失败之后的操作
 */
@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheLockFail {

    /**
     * 抢锁失败之后的操作
     * @return 返回操作类型
     */
    CacheLockFailOperator operator() default CacheLockFailOperator.throw_exception;

    /**
     * 在抢锁失败出错的提示
     * @return 返回抛出的异常来的提示信息
     */
    String value() default "请稍后再试";

    /**
     * 处理类型
     * @return 返回处理类,比如说需要执行的操作或者说需要抛出的异常
     */
    Class<? extends CacheLockExceptionHandle> handler() default CacheLockExceptionSimpleProcess.class;
}
