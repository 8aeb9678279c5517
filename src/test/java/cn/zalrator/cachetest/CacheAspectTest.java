/*
 * Integration tests for the @Cache aspect that call CachedService through its Spring proxy, then
 * check both the returned values and the raw Redis keys, hash fields and TTLs through
 * StringRedisTemplate. Each test starts from clean(), which removes every "t:*" key and zeroes the
 * shared RUNS counter. Within one test, RUNS therefore counts how many method bodies really ran,
 * which tells a cache hit from a miss. The lock tests start a holder with takeLockAsync, which
 * returns only once that holder's lock key is visible, and then race it from the test thread.
 */
package cn.zalrator.cachetest;

import cn.zalrator.cachetest.CacheTestApplication.CachedService;
import cn.zalrator.cachetest.CacheTestApplication.User;
import cn.hutool.json.JSONUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 对着本机6379端口上真实的redis测试
 */
@SpringBootTest
class CacheAspectTest {

    @Autowired
    private CachedService service;

    @Autowired
    private StringRedisTemplate redis;

    @BeforeEach
    void clean() {
        // Only keys under "t:" are deleted, the prefix every CachedService annotation uses.
        redis.delete(redis.keys("t:*"));
        // RUNS is static and would otherwise carry counts over from earlier tests.
        CachedService.RUNS.set(0);
    }

    private long ttl(String key) {
        // In Redis a key with no expiry reports -1 and a missing key reports -2, so both fail the
        // "> 0" checks below.
        return redis.getExpire(key, TimeUnit.MILLISECONDS);
    }

    /**
     * 在另一个线程里调用 等它拿到锁再返回
     */
    private CompletableFuture<String> takeLockAsync(Callable<String> call, String key) throws InterruptedException {
        // The Callable may throw checked exceptions, so they are wrapped to fit the Supplier; the
        // future then completes exceptionally.
        CompletableFuture<String> holder = CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls every 5 ms until the holder has written its lock key, so the caller races a lock
        // that is certainly held.
        while (!redis.hasKey(key)) {
            Thread.sleep(5);
        }
        return holder;
    }

    @Test
    void aspectIsRegisteredBySpringFactories() {
        // A proxy exists only if the aspect was registered; number(1) returns 2, which is stored
        // as the text "2".
        assertTrue(AopUtils.isAopProxy(service));
        service.number(1);
        assertEquals("2", redis.opsForValue().get("t:int:1"));
    }

    @Test
    void selectStoresOnMissAndServesHitsAsDeclaredType() {
        assertEquals("u1", service.user(1).name);
        assertEquals("u1", JSONUtil.parseObj(redis.opsForValue().get("t:user:1")).getStr("name"));
        // user() declares expire = 60000, read here in milliseconds, so the TTL must lie in (0,
        // 60000].
        assertTrue(ttl("t:user:1") > 0 && ttl("t:user:1") <= 60000);
        int numberBefore = service.number(21);
        BigDecimal decimalBefore = service.decimal("1.50");
        User[] arrayBefore = service.array(5);
        List<User> listBefore = service.list(7);
        int[] intsBefore = service.ints(9);
        assertTrue(service.flag(1));
        assertEquals("true", redis.opsForValue().get("t:flag:1"));
        // Seven misses, one body each: user, number, decimal, array, list, ints and flag.
        assertEquals(7, CachedService.RUNS.get());

        assertEquals("u1", service.user(1).name);
        assertEquals(numberBefore, service.number(21));
        assertEquals(decimalBefore, service.decimal("1.50"));
        User[] array = service.array(5);
        assertEquals(arrayBefore[1].name, array[1].name);
        List<User> list = service.list(7);
        assertEquals(listBefore.get(0).name, list.get(0).name);
        assertEquals(listBefore.get(1).id, list.get(1).id);
        assertArrayEquals(intsBefore, service.ints(9));
        assertTrue(service.flag(1));
        // Still 7 after the second round, so every value above came back from Redis as its
        // declared type: int, BigDecimal, User[], List<User>, int[] and boolean.
        assertEquals(7, CachedService.RUNS.get());

        assertNull(service.user(-1));
        // The body ran and returned null, but no key was written.
        assertFalse(redis.hasKey("t:user:-1"));
    }

    @Test
    void selectOnHashFillsFieldAndServesHits() {
        assertEquals("g2", service.hashUser("g", 2).name);
        assertTrue(redis.opsForHash().hasKey("t:hash:g", "2"));
        assertTrue(ttl("t:hash:g") > 0 && ttl("t:hash:g") <= 60000);
        // The field is overwritten by hand, so getting "stored" back with RUNS still at 1 proves
        // the hit was read from the hash field "2".
        redis.opsForHash().put("t:hash:g", "2", "{\"id\":2,\"name\":\"stored\"}");
        assertEquals("stored", service.hashUser("g", 2).name);
        assertEquals(1, CachedService.RUNS.get());
    }

    @Test
    void updateOverwritesValueAndHashField() {
        service.user(3);
        service.save(new User(3, "new"));
        assertEquals("new", service.user(3).name);
        service.hashUser("g", 3);
        service.saveInHash("g", new User(3, "newer"));
        assertEquals("newer", service.hashUser("g", 3).name);
        service.touch(3);
        // Counted runs: user, save, hashUser, saveInHash and touch. The reads at 198 and 201 were
        // hits, served from the values the updates wrote.
        assertEquals(5, CachedService.RUNS.get());
    }

    @Test
    void deleteRemovesKeyOrOnlyField() {
        service.user(4);
        service.remove(4);
        assertFalse(redis.hasKey("t:user:4"));
        service.hashUser("g", 4);
        service.hashUser("g", 5);
        service.removeFromHash("g", 4);
        assertFalse(redis.opsForHash().hasKey("t:hash:g", "4"));
        assertTrue(redis.opsForHash().hasKey("t:hash:g", "5"));
        // Runs: user, remove, two hashUser misses and removeFromHash; field "5" must survive the
        // field delete.
        assertEquals(5, CachedService.RUNS.get());
    }

    @Test
    void lockFailPoliciesAndRelease() {
        assertEquals("ran:a", service.lock("a", false));
        assertFalse(redis.hasKey("t:lock:a"));
        assertThrows(IllegalStateException.class, () -> service.lock("a", true));
        // The lock key is gone both after a normal return and after the body throws.
        assertFalse(redis.hasKey("t:lock:a"));

        // A foreign value makes every LOCK on "t:lock:a" find the key already held.
        redis.opsForValue().set("t:lock:a", "0");
        assertEquals("busy", assertThrows(RuntimeException.class, () -> service.lock("a", false)).getMessage());
        assertNull(service.lockOrNull("a"));
        assertEquals("handled", assertThrows(RuntimeException.class, () -> service.lockOrHandle("a")).getMessage());
        // RUNS is still 2 from the calls at 221 and 223, so no failing policy ran its body.
        assertEquals(2, CachedService.RUNS.get());
        // The ignore policy runs the body even though the lock is held, raising RUNS to 3.
        assertEquals("ran:a", service.lockOrIgnore("a"));
        assertEquals(3, CachedService.RUNS.get());
    }

    @Test
    void lockRetriesWaitIntervalForHolder() throws Exception {
        // The holder sleeps 250 ms inside its lock. A plain lock fails at once with "busy", while
        // the second lockWithRetries, with 5 tries 100 ms apart, is expected to outlast the hold
        // and run.
        CompletableFuture<String> holder = takeLockAsync(() -> service.lockWithRetries("r", 250), "t:lock:r");
        assertEquals("busy", assertThrows(RuntimeException.class, () -> service.lock("r", false)).getMessage());
        assertEquals("ran:r", service.lockWithRetries("r", 0));
        assertEquals("ran:r", holder.get());
    }

    @Test
    void expiredLockIsNotDeletedFromItsNextHolder() throws Exception {
        // lockBriefly's 100 ms lock expires while its 300 ms body still sleeps. Once the key
        // vanishes, "next" stands in for a new holder. That value must survive the first caller's
        // release, so the release may only delete its own value.
        CompletableFuture<String> first = takeLockAsync(() -> service.lockBriefly("e", 300), "t:lock:e");
        while (redis.hasKey("t:lock:e")) {
            Thread.sleep(5);
        }
        redis.opsForValue().set("t:lock:e", "next");
        assertEquals("ran:e", first.get());
        assertEquals("next", redis.opsForValue().get("t:lock:e"));
    }

    @Test
    void falseConditionOrEmptyKeyBypassesCache() {
        assertEquals(1, service.conditional(-1));
        // The condition "#id > 0" is false for -1, so both calls run (1, then 2) and no key
        // appears.
        assertEquals(2, service.conditional(-1));
        assertFalse(redis.hasKey("t:cond:-1"));
        assertEquals(3, service.uncached(1));
        // An empty key bypasses the cache too, so the counter keeps rising to 3 and then 4.
        assertEquals(4, service.uncached(1));
    }
}
