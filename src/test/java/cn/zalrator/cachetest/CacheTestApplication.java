/*
 * A test application whose CachedService has one method for each @Cache variant the tests
 * exercise. These cover reads of several return types, hash reads, updates, deletes, every
 * lock-fail policy, lock retries and expiry, and cases where the cache is bypassed. Each body, or
 * the lock() it delegates to, increments the static RUNS counter, so a test can tell a real run
 * from a hit. Every key the annotations produce starts with "t:", matching the tests' cleanup
 * pattern.
 */
package cn.zalrator.cachetest;

import cn.zalrator.cache.annotation.Cache;
import cn.zalrator.cache.annotation.CacheLockFail;
import cn.zalrator.cache.enums.CacheDataType;
import cn.zalrator.cache.enums.CacheLockFailOperator;
import cn.zalrator.cache.enums.CacheOperator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;

/**
 * 测试用的应用 只依赖spring.factories注册的切面
 */
@SpringBootApplication
public class CacheTestApplication {

    /**
     * The tests read stored users as JSON objects with "id" and "name" and expect a hand-written
     * JSON field to come back as a User, so that round trip relies on these public fields and this
     * no-arg constructor.
     */
    public static class User {
        public int id;
        public String name;

        public User() {
        }

        public User(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    @Service
    public static class CachedService {

        /**
         * Static so tests read it without the bean, and atomic because lock tests call bodies from
         * other threads.
         */
        public static final AtomicInteger RUNS = new AtomicInteger();

        @Cache(prefix = "t:user:", key = "#id", expire = 60000)
        public User user(int id) {
            RUNS.incrementAndGet();
            // A negative id yields null, which the tests expect never to be cached.
            return id < 0 ? null : new User(id, "u" + id);
        }

        @Cache(prefix = "t:int:", key = "#n")
        public int number(int n) {
            RUNS.incrementAndGet();
            return n * 2;
        }

        @Cache(prefix = "t:dec:", key = "#n")
        public BigDecimal decimal(String n) {
            RUNS.incrementAndGet();
            return new BigDecimal(n);
        }

        @Cache(prefix = "t:arr:", key = "#n")
        public User[] array(int n) {
            RUNS.incrementAndGet();
            return new User[]{new User(n, "a"), new User(n + 1, "b")};
        }

        @Cache(prefix = "t:list:", key = "#n")
        public List<User> list(int n) {
            RUNS.incrementAndGet();
            return Arrays.asList(new User(n, "a"), new User(n + 1, "b"));
        }

        @Cache(prefix = "t:ints:", key = "#n")
        public int[] ints(int n) {
            RUNS.incrementAndGet();
            return new int[]{n, n + 1};
        }

        /**
         * The prefix is empty, so the whole key comes from the expression: for n = 1 it is
         * "t:flag:1".
         */
        @Cache(prefix = "", key = "'t:flag:' + #n")
        public boolean flag(int n) {
            RUNS.incrementAndGet();
            return n > 0;
        }

        /**
         * The key is "t:hash:" plus the group and the field is the id as text, so hashUser("g", 2)
         * fills field "2" of "t:hash:g"; the 60000 ms expiry applies to the whole hash.
         */
        @Cache(prefix = "t:hash:", key = "#group", hashKey = "#id", dataType = CacheDataType.HASH, expire = 60000)
        public User hashUser(String group, int id) {
            RUNS.incrementAndGet();
            return new User(id, group + id);
        }

        /**
         * The key comes from the property path #user.id, so save(new User(3, ...)) writes
         * "t:user:3", the same key that user(3) reads.
         */
        @Cache(prefix = "t:user:", key = "#user.id", operator = CacheOperator.UPDATE)
        public User save(User user) {
            RUNS.incrementAndGet();
            return user;
        }

        @Cache(prefix = "t:hash:", key = "#group", hashKey = "#user.id", dataType = CacheDataType.HASH, operator = CacheOperator.UPDATE)
        public User saveInHash(String group, User user) {
            RUNS.incrementAndGet();
            return user;
        }

        @Cache(prefix = "t:user:", key = "#id", operator = CacheOperator.UPDATE)
        public void touch(int id) {
            RUNS.incrementAndGet();
        }

        @Cache(prefix = "t:user:", key = "#id", operator = CacheOperator.DELETE)
        public void remove(int id) {
            RUNS.incrementAndGet();
        }

        @Cache(prefix = "t:hash:", key = "#group", hashKey = "#id", dataType = CacheDataType.HASH, operator = CacheOperator.DELETE)
        public void removeFromHash(String group, int id) {
            RUNS.incrementAndGet();
        }

        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, lockFail = @CacheLockFail(value = "busy"))
        public String lock(String k, boolean fail) {
            RUNS.incrementAndGet();
            if (fail) {
                throw new IllegalStateException("failed");
            }
            return "ran:" + k;
        }

        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, lockFail = @CacheLockFail(operator = CacheLockFailOperator.return_null))
        public String lockOrNull(String k) {
            // This call goes through this rather than the Spring proxy, so lock()'s own annotation
            // is not applied. Only this method's lock and fail policy govern, and the inner call
            // never contends for the key it already holds; the same holds at 395, 400 and 406.
            return lock(k, false);
        }

        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, lockFail = @CacheLockFail(operator = CacheLockFailOperator.ignore))
        public String lockOrIgnore(String k) {
            return lock(k, false);
        }

        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, lockFail = @CacheLockFail(operator = CacheLockFailOperator.handler_process, value = "handled"))
        public String lockOrHandle(String k) {
            return lock(k, false);
        }

        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, tryCount = 5, interval = 100)
        public String lockWithRetries(String k, long holdMillis) throws InterruptedException {
            Thread.sleep(holdMillis);
            return lock(k, false);
        }

        /**
         * A 100 ms expiry lets the lock key lapse while a longer body is still running.
         */
        @Cache(prefix = "t:lock:", key = "#k", operator = CacheOperator.LOCK, expire = 100)
        public String lockBriefly(String k, long holdMillis) throws InterruptedException {
            Thread.sleep(holdMillis);
            return "ran:" + k;
        }

        @Cache(prefix = "t:cond:", key = "#id", condition = "#id > 0")
        public int conditional(int id) {
            return RUNS.incrementAndGet();
        }

        @Cache(prefix = "", key = "")
        public int uncached(int id) {
            return RUNS.incrementAndGet();
        }
    }
}
