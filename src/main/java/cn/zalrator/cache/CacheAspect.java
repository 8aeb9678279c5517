/*
 * Intercepts methods that carry the Cache annotation and wraps them in Redis-backed caching or
 * locking. The around advice builds a key from SpEL, checks the condition against the call's
 * arguments, then acts by operator. SELECT reads the cache with retries and, on a miss, runs the
 * method and stores its result. UPDATE runs the method and writes the result, DELETE runs it and
 * removes the entry, and LOCK holds a Redis lock while the method runs. Values are stored as
 * strings and converted by the method's return type in both directions, and the data type chooses
 * between a plain string key and a field in a Redis hash.
 */
package cn.zalrator.cache;

import cn.zalrator.cache.annotation.Cache;
import cn.zalrator.cache.annotation.CacheLockFail;
import cn.zalrator.cache.enums.CacheDataType;
import cn.zalrator.cache.enums.CacheOperator;
import cn.zalrator.cache.handler.CacheLockExceptionHandle;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.TypeUtil;
import cn.hutool.json.JSONUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

@Aspect
public class CacheAspect {

    // 只在锁的值还是自己的token时删除
    private static final DefaultRedisScript<Long> RELEASE_LOCK = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    /**
     * Injected lazily, so the Redis template is resolved on first use rather than when the aspect
     * is created.
     */
    @Lazy
    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Around("@annotation(cn.zalrator.cache.annotation.Cache)")
    public Object aroundMethod(ProceedingJoinPoint joinPoint) throws Throwable {
        // The signature's method may be declared on an interface or proxy, so the annotation is
        // read from the same-named public method on the target's class; getMethod finds only
        // public methods and throws if none matches.
        Method proxyMethod = ((MethodSignature) joinPoint.getSignature()).getMethod();
        //获取真实的方法
        Method targetMethod = joinPoint.getTarget().getClass()
                .getMethod(proxyMethod.getName(), proxyMethod.getParameterTypes());
        //获取注解
        Cache cache = targetMethod.getAnnotation(Cache.class);
        Object[] args = joinPoint.getArgs();
        // The key is assembled as a SpEL expression: the prefix becomes a quoted literal and key()
        // is appended with "+" (or stands alone without a prefix), so key() is evaluated rather than
        // used verbatim.
        String key = "";
        if (cache.prefix().length() > 0) {
            key = key + "'" + cache.prefix() + "'";
        }
        if (cache.key().length() > 0) {
            key = key + (key.length() > 0 ? "+" : "") + cache.key();
        }
        if (key.length() == 0) {
            //如果主键不存在那么直接执行就行了 缓存也没啥意义
            return joinPoint.proceed();
        }
        // Parameter names become SpEL variables, so a method taking id can use #id in key, hashKey
        // or condition.
        Map<String, Object> methodParams = getMethodParams(targetMethod, args);
        String condition = cache.condition();
        String conditionResult = parseSpEl(condition, methodParams);
        // Only a condition that evaluates to the exact string "true" turns caching on; anything
        // else runs the method untouched.
        if (conditionResult != null && conditionResult.length() != 0 && "true".equals(conditionResult)) {
            key = parseSpEl(key, methodParams);
            String hashKey = "";
            if (cache.hashKey().length() != 0) {
                //有哈希表 就转下哈希表的key
                hashKey = parseSpEl(cache.hashKey(), methodParams);
            }
            CacheOperator cacheOperator = cache.operator();
            int tryCount = cache.tryCount();
            long interval = cache.interval();
            long expire = cache.expire();
            CacheLockFail cacheLockFail = cache.lockFail();
            CacheDataType cacheDataType = cache.dataType();
            // UPDATE and DELETE return on their first pass, so extra attempts would never run.
            if (cacheOperator == CacheOperator.UPDATE || cacheOperator == CacheOperator.DELETE) {
                tryCount = 1;
            }
            if (tryCount <= 0) {
                tryCount = 1;
            }
            // The declared return type drives both serialising the method's result and parsing
            // cached strings back into it.
            Class<?> returnType = targetMethod.getReturnType();
            // A break inside the switch only leaves the switch, so a cache miss or a lost lock
            // waits interval ms before the next attempt.
            for (int i = 0; i < tryCount; i++) {
                switch (cacheOperator) {
                    case SELECT:
                        Object selectResult = null;
                        if (cacheDataType == CacheDataType.SIMPLE) {
                            selectResult = stringRedisTemplate.opsForValue().get(key);
                        } else {
                            selectResult = stringRedisTemplate.opsForHash().get(key, hashKey);
                        }
                        // An empty cached string counts as a miss, just like an absent one.
                        if (selectResult == null || selectResult.toString().length() == 0) {
                            //redis中不存在那么直接去查
                            break;
                        } else {
                            //去获取数据
                            return getCacheValueWithType(returnType, targetMethod.getGenericReturnType(), selectResult.toString());
                        }
                    case UPDATE:
                        Object proceed = joinPoint.proceed();
                        // A null or void result writes nothing, as on a select.
                        if (proceed == null) {
                            return null;
                        }
                        if (cacheDataType == CacheDataType.SIMPLE) {
                            // Plain values expire after expire milliseconds.
                            stringRedisTemplate.opsForValue().set(key, parseValueToCacheString(returnType, proceed), expire, TimeUnit.MILLISECONDS);
                        } else {
                            stringRedisTemplate.opsForHash().put(key, hashKey, parseValueToCacheString(returnType, proceed));
                        }
                        return proceed;
                    case DELETE:
                        Object deleteResult = joinPoint.proceed();
                        if (cacheDataType == CacheDataType.SIMPLE) {
                            stringRedisTemplate.delete(key);
                        } else {
                            stringRedisTemplate.opsForHash().delete(key, hashKey);
                        }
                        return deleteResult;
                    case LOCK:
                        // The lock covers the whole key and ignores hashKey. The expiry frees the
                        // lock if the holder never deletes it. Its value is this call's own token.
                        String token = UUID.randomUUID().toString();
                        // A null reply from setIfAbsent is treated the same as a failed acquire.
                        Boolean lock = stringRedisTemplate.opsForValue().setIfAbsent(key, token, expire, TimeUnit.MILLISECONDS);
                        if (lock != null && lock) {
                            try {
                                return joinPoint.proceed();
                            } finally {
                                // The lock is released even when the method throws, but only while it
                                // still holds this call's token, so an expired lock taken by another
                                // caller stays.
                                stringRedisTemplate.execute(RELEASE_LOCK, Collections.singletonList(key), token);
                            }
                        }
                        break;
                }
                // No sleep after the last attempt; with tryCount 3 and interval 50 the calls sleep
                // twice, for at most about 100 ms of waiting.
                if (i < tryCount - 1) {
                    Thread.sleep(interval);
                }
            }
            // Once the loop ends, UPDATE and DELETE have already returned, so only a SELECT that
            // missed every time or a LOCK that was never acquired reaches this point.
            if (cacheOperator == CacheOperator.SELECT) {
                //如果是查询的话 那么走到这里还没有从缓存中获取到数据 那么只剩下一种出口那就是走数据库 然后把数据缓存到缓存中
                Object proceed = joinPoint.proceed();
                if (proceed == null) {
                    //查询失败 那么直接返回吧
                    return null;
                }
                if (cacheDataType == CacheDataType.SIMPLE) {
                    stringRedisTemplate.opsForValue().set(key, parseValueToCacheString(returnType, proceed), expire, TimeUnit.MILLISECONDS);
                } else {
                    stringRedisTemplate.opsForHash().put(key, hashKey, parseValueToCacheString(returnType, proceed));
                    // The expiry is set on the whole hash, so each fill of any field resets the
                    // timer for all of its fields.
                    stringRedisTemplate.expire(key, expire, TimeUnit.MILLISECONDS);
                }
                return proceed;
            } else {
                //不然就是抢锁失败了
                switch (cacheLockFail.operator()) {
                    case throw_exception:
                        // The exception message comes from the lock-fail annotation's value.
                        throw new RuntimeException(cacheLockFail.value());
                    case ignore:
                        // ignore runs the method without holding the lock.
                        return joinPoint.proceed();
                    case handler_process:
                        // A new handler is built for each failure; after process returns, control
                        // falls through to return null.
                        CacheLockExceptionHandle handler = ReflectUtil.newInstance(cacheLockFail.handler());
                        handler.process(key, cache, targetMethod, args);
                    case return_null:
                    default:
                        return null;
                }
            }
        } else {
            // The condition was not met, so the method runs with no cache or lock.
            return joinPoint.proceed();
        }

    }

    /**
     * Returns an empty map when names cannot be discovered or their count differs from the
     * arguments, which leaves every SpEL variable undefined.
     */
    private Map<String, Object> getMethodParams(Method method, Object[] args) {
        DefaultParameterNameDiscoverer discover = new DefaultParameterNameDiscoverer();
        String[] parameterNames = discover.getParameterNames(method);
        Map<String, Object> params = new HashMap<>();
        if (parameterNames == null || parameterNames.length == 0 || parameterNames.length != args.length) {
            return params;
        }
        for (int i = 0; i < parameterNames.length; i++) {
            params.put(parameterNames[i], args[i]);
        }
        return params;
    }

    private String parseSpEl(String el, Map<String, Object> params) {
        // Text that neither starts with "#{" nor ends with "}" is wrapped as one template
        // expression, for example "'user:'+#id" becomes "#{'user:'+#id}" and yields "user:7" when
        // id is 7.
        if (!el.trim().startsWith("#{") && !el.trim().endsWith("}")) {
            el = "#{" + el + "}";
        }
        SpelExpressionParser parser = new SpelExpressionParser();
        StandardEvaluationContext context = new StandardEvaluationContext();
        // Each call builds a fresh parser and context, with every parameter bound as a #name
        // variable.
        if (!CollectionUtils.isEmpty(params)) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                context.setVariable(entry.getKey(), entry.getValue());
            }
        }
        Expression expression = parser.parseExpression(el, new TemplateParserContext());
        Object value = expression.getValue(context);
        // A null result gives back the template text itself rather than null, so keys and
        // conditions are never null.
        if (value == null) {
            return el;
        }
        return value.toString();
    }


    /**
     * 哪怕是缓存中获取的数据 也有其类型
     *
     * @param type  调用方法的返回值类型 后面转换成这个类型
     * @param genericType 调用方法的泛型返回值类型 集合的元素类型从这里取
     * @param cache 缓存的字符串
     * @return 返回转换好的
     */
    private <T> Object getCacheValueWithType(Class<T> type, Type genericType, String cache) {
        // Scalar types are parsed with valueOf or the BigDecimal constructor, which throw if the
        // cached text is not a valid number of that type.
        if (cache == null) {
            return null;
        }
        if (type.equals(Void.class) || type.equals(void.class)) {
            return null;
        }
        if (type.equals(String.class)) {
            return cache;
        }
        if (type.equals(Integer.class) || type.equals(int.class)) {
            return Integer.valueOf(cache);
        }
        if (type.equals(Double.class) || type.equals(double.class)) {
            return Double.valueOf(cache);
        }
        if (type.equals(Long.class) || type.equals(long.class)) {
            return Long.valueOf(cache);
        }
        if (type.equals(Byte.class) || type.equals(byte.class)) {
            return Byte.valueOf(cache);
        }
        if (type.equals(Short.class) || type.equals(short.class)) {
            return Short.valueOf(cache);
        }
        if (type.equals(Float.class) || type.equals(float.class)) {
            return Float.valueOf(cache);
        }
        if (type.equals(BigDecimal.class)) {
            return new BigDecimal(cache);
        }
        if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return Boolean.valueOf(cache);
        }
        // Arrays are stored as JSON arrays; the elements are parsed to the component type and
        // copied into a new array of that type.
        if (type.isArray()) {
            Class<?> componentType = type.getComponentType();
            List<?> objs = JSONUtil.parseArray(cache).toList(componentType);
            Object array = Array.newInstance(componentType, objs.size());
            for (int i = 0; i < objs.size(); i++) {
                Array.set(array, i, objs.get(i));
            }
            return array;
        }
        // The element type is the generic return type's type argument, and CollUtil creates an
        // instance of the declared collection type to hold the parsed elements.
        if (Collection.class.isAssignableFrom(type)) {
            Class typeArgument = TypeUtil.getClass(TypeUtil.getTypeArgument(genericType));
            List list = JSONUtil.parseArray(cache).toList(typeArgument);
            Collection col = CollUtil.create(type);
            col.addAll(list);
            return col;
        }
        // Any other type is read back from JSON as a bean.
        return JSONUtil.toBean(cache, type);
    }

    /**
     * 将方法返回值转换成缓存的字符串
     *
     * @param type 方法的返回值类型
     * @param val  方法的返回值
     * @return 方法返回值转换成的字符串
     */
    private <T> String parseValueToCacheString(Class<T> type, Object val) {
        // Null or void yields null, and the callers never store a null result.
        if (val == null) {
            return null;
        }
        if (type.equals(Void.class) || type.equals(void.class)) {
            return null;
        }
        // Strings, numbers and BigDecimal are stored as their toString text, which the matching
        // valueOf branches parse back; every other type, booleans included, is written as JSON.
        if (type.equals(String.class)) {
            return val.toString();
        }
        if (type.equals(Integer.class) || type.equals(int.class)) {
            return val.toString();
        }
        if (type.equals(Double.class) || type.equals(double.class)) {
            return val.toString();
        }
        if (type.equals(Long.class) || type.equals(long.class)) {
            return val.toString();
        }
        if (type.equals(Byte.class) || type.equals(byte.class)) {
            return val.toString();
        }
        if (type.equals(Short.class) || type.equals(short.class)) {
            return val.toString();
        }
        if (type.equals(Float.class) || type.equals(float.class)) {
            return val.toString();
        }
        if (type.equals(BigDecimal.class)) {
            return val.toString();
        }
        return JSONUtil.toJsonStr(val);
    }
}
