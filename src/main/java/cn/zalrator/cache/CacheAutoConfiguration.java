/*
 * Registers the cache aspect as a Spring bean so its around advice applies to annotated methods.
 */
package cn.zalrator.cache;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CacheAutoConfiguration {


    @Bean
    public CacheAspect cacheAspect(){
        return new CacheAspect();
    }
}
