/*
 * Builds an Ehcache-backed JSR-107 cache manager at class load and hands it to Spring's caching.
 * cacheManagerConfiguration produces a native configuration with four value serializers and five
 * named heap caches, and the Ehcache provider creates the JCache manager from it. The cacheManager
 * bean only wraps that static instance. toStringKeyGenerator builds text keys for the caches keyed
 * by String.
 */
package io.oblevik.core.configuration.cache;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.cache.CacheManager;
import javax.cache.Caching;

import lombok.extern.slf4j.Slf4j;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.serialization.CompactJavaSerializer;
import org.ehcache.impl.serialization.PlainJavaSerializer;
import org.ehcache.jsr107.EhcacheCachingProvider;
import org.ehcache.spi.serialization.Serializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.cache.interceptor.SimpleKey;
import org.springframework.cache.jcache.JCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@org.springframework.context.annotation.Configuration
@EnableCaching(proxyTargetClass = true)
public class OblevikCacheConfiguration {

    /**
     * If another JSR-107 provider is the default, this cast throws ClassCastException during class
     * initialisation.
     */
    private static final EhcacheCachingProvider ehcacheProvider = (EhcacheCachingProvider) Caching.getCachingProvider();

    /**
     * Compact serializers handle Object, Set and List values and a plain one handles Boolean.
     * Their classes become builder defaults, and getSerializer gives the instances to each cache.
     */
    private static final Serializer<Object> OBJECT_COMPACT_SERIALIZER = new CompactJavaSerializer(ehcacheProvider.getDefaultClassLoader());

    private static final Serializer<Set> SET_COMPACT_SERIALIZER  = new CompactJavaSerializer(ehcacheProvider.getDefaultClassLoader());

    private static final Serializer<List> LIST_COMPACT_SERIALIZER  = new CompactJavaSerializer(ehcacheProvider.getDefaultClassLoader());

    private static final Serializer<Boolean> BOOLEAN_SERIALIZER  = new PlainJavaSerializer(ehcacheProvider.getDefaultClassLoader());

    /**
     * This field must stay below the serializer fields. Static fields initialise in text order,
     * and cacheManagerConfiguration calls getClass on them, which would throw NullPointerException
     * while they are still null.
     */
    private static final CacheManager cacheManager = ehcacheProvider.getCacheManager(
            ehcacheProvider.getDefaultURI(),
            cacheManagerConfiguration());

    /**
     * Starts a native Ehcache manager only to read its runtime configuration, then closes it. The
     * JSR-107 provider builds the real manager from that configuration, serializers and caches
     * included.
     */
    private static org.ehcache.config.Configuration cacheManagerConfiguration() {
        // Each cache reads as heap entries, expiryPolicy(seconds to live, seconds idle), key class
        // and value class. In context.isCollection, an entry created at 0 s that is never read
        // expires at 60 s, but a read at 50 s moves its expiry to 70 s and a read at 5 s moves it
        // to 25 s.
        final org.ehcache.CacheManager defaultCache = CacheManagerBuilder.newCacheManagerBuilder()
                .withSerializer(Object.class, (Class) OBJECT_COMPACT_SERIALIZER.getClass())
                .withSerializer(Boolean.class, (Class) BOOLEAN_SERIALIZER.getClass())
                .withSerializer(Set.class, (Class) SET_COMPACT_SERIALIZER.getClass())
                .withSerializer(List.class, (Class) LIST_COMPACT_SERIALIZER.getClass())
                .withCache("defaultCache", withCacheConfiguration(100, expiryPolicy(600, 0), String.class, Object.class))
                .withCache("context.paths", withCacheConfiguration(100, expiryPolicy(30, 0), String.class, List.class))
                .withCache("context.isCollection", withCacheConfiguration(1000, expiryPolicy(60, 20), SimpleKey.class, Boolean.class))
                .withCache("context.isSubpath", withCacheConfiguration(1000, expiryPolicy(60, 20), SimpleKey.class, Boolean.class))
                .withCache("worksession.publishedInPeriod", withCacheConfiguration(20, expiryPolicy(8, 0), String.class, Set.class))
                .build(true);
        defaultCache.close();
        return defaultCache.getRuntimeConfiguration();
    }

    /**
     * The store is heap-only and capped by entry count. The value class must be Object, List,
     * Boolean or Set, or getSerializer throws UnsupportedOperationException while the
     * configuration is being built.
     */
    private static <T, K> CacheConfiguration<K, T> withCacheConfiguration(long entries, ExpiryPolicy<Object, Object> expiryPolicy, Class<K> key, Class<T> type) {
        return CacheConfigurationBuilder
                .newCacheConfigurationBuilder(key, type, ResourcePoolsBuilder.heap(entries))
                .withExpiry(expiryPolicy)
                .withValueSerializer((Serializer<T>) getSerializer(type))
                .build();
    }

    /**
     * With timeToIdle 0, only creation expiry is set, so reads leave an entry's expiry time
     * unchanged.
     */
    private static ExpiryPolicy<Object, Object> expiryPolicy(int timeToLive, int timeToIdle) {
        ExpiryPolicyBuilder<Object, Object> builder = ExpiryPolicyBuilder.expiry().create(Duration.ofSeconds(timeToLive));
        if (timeToIdle > 0) {
            builder = builder.access(Duration.ofSeconds(timeToIdle));
        }
        return builder.build();
    }

    /**
     * Matches the exact class name, so ArrayList.class or HashSet.class reach the default branch
     * and throw.
     */
    private static <T> Serializer<?> getSerializer(Class<T> type) {
        final String typeName = type.getName();
        Serializer serializer;
        switch (typeName) {
            case "java.lang.Object": {
                serializer = OBJECT_COMPACT_SERIALIZER;
                break;
            }
            case "java.util.List": {
                serializer = LIST_COMPACT_SERIALIZER;
                break;
            }
            case "java.lang.Boolean": {
                serializer = BOOLEAN_SERIALIZER;
                break;
            }
            case "java.util.Set": {
                serializer = SET_COMPACT_SERIALIZER;
                break;
            }
            default: throw new UnsupportedOperationException("Unsupported serializer type " + typeName);
        }
        return serializer;
    }

    @Bean
    public org.springframework.cache.CacheManager cacheManager() throws URISyntaxException, IOException {
        return new JCacheCacheManager(cacheManager);
    }

    /**
     * The key of a cache typed String, such as worksession.publishedInPeriod: the text of the arguments.
     */
    @Bean
    public KeyGenerator toStringKeyGenerator() {
        // For example, (5) gives "5", (5, "a") gives "[5, a]" and no arguments give "[]".
        return (target, method, params) -> params.length == 1 ? String.valueOf(params[0]) : Arrays.toString(params);
    }

}
