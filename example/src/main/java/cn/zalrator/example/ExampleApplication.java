/*
 * A Spring Boot demo that drives one in-memory name table through methods marked with @Cache and
 * prints every result. Each method body prints a "runs" line, so the output shows which calls
 * reached the body and which were answered from Redis. The runner bean takes an optional id and
 * new name from the command line. It reads twice by key and twice by hash field, then renames,
 * reads again, audits under a lock, removes and reads once more. All five UserService methods
 * share the names map, and find, rename and remove use the same prefix and key, so the order of
 * these calls decides what each later find returns.
 */
package cn.zalrator.example;

import cn.zalrator.cache.annotation.Cache;
import cn.zalrator.cache.enums.CacheDataType;
import cn.zalrator.cache.enums.CacheOperator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

/**
 * 示例 参数是记录的id和新名字 方法真正执行时会打印一行 没打印的就是redis回答的
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner runner(UserService users) {
        return args -> {
            // args[0] must parse as an int or Integer.parseInt throws and startup fails; with no
            // arguments the id is 1, which the constructor seeds with "Tom".
            int id = args.length > 0 ? Integer.parseInt(args[0]) : 1;
            String name = args.length > 1 ? args[1] : "Alice";
            System.out.println("find -> " + users.find(id));
            // The repeated call is what shows a hit: the tests expect a cached call to skip the
            // body, so no "runs" line should appear here.
            System.out.println("find -> " + users.find(id));
            System.out.println("findInHash -> " + users.findInHash(id));
            System.out.println("findInHash -> " + users.findInHash(id));
            // rename is declared UPDATE on the same "example:user:" plus id key that find reads,
            // so the find right after it should return the new name.
            System.out.println("rename -> " + users.rename(id, name));
            System.out.println("find -> " + users.find(id));
            System.out.println("audit -> " + users.audit(id));
            System.out.println("remove -> " + users.remove(id));
            // remove is declared DELETE on that key and the map entry is gone, so this find runs
            // the body and gets null; the tests expect a null result not to be stored.
            System.out.println("find -> " + users.find(id));
        };
    }

    @Service
    public static class UserService {

        /**
         * ConcurrentHashMap rejects null values, so rename with a null name throws from put.
         */
        private final Map<Integer, String> names = new ConcurrentHashMap<>();

        public UserService() {
            names.put(1, "Tom");
            names.put(2, "Jerry");
        }

        @Cache(prefix = "example:user:", key = "#id")
        public String find(int id) {
            System.out.println("  find(" + id + ") runs");
            return names.get(id);
        }

        /**
         * Stores every id as one field of a single hash whose key is the prefix plus the literal
         * 'users', instead of one key per id.
         */
        @Cache(prefix = "example:", key = "'users'", hashKey = "#id", dataType = CacheDataType.HASH)
        public String findInHash(int id) {
            System.out.println("  findInHash(" + id + ") runs");
            return names.get(id);
        }

        @Cache(prefix = "example:user:", key = "#id", operator = CacheOperator.UPDATE)
        public String rename(int id, String name) {
            System.out.println("  rename(" + id + ", " + name + ") runs");
            names.put(id, name);
            return name;
        }

        @Cache(prefix = "example:user:", key = "#id", operator = CacheOperator.DELETE)
        public String remove(int id) {
            System.out.println("  remove(" + id + ") runs");
            return names.remove(id);
        }

        @Cache(prefix = "example:lock:", key = "#id", operator = CacheOperator.LOCK)
        public String audit(int id) {
            System.out.println("  audit(" + id + ") runs under the lock");
            return "audited " + names.get(id);
        }
    }
}
