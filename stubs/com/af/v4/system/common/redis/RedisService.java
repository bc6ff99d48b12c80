package com.af.v4.system.common.redis;

import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's RedisService: plain string values and locks on a Redis server,
 * through Redisson.
 */
@Component
public class RedisService {

    private final RedissonClient redissonClient;

    public RedisService(@Value("${redis.address:redis://localhost:6379}") String address) {
        Config config = new Config();
        config.useSingleServer().setAddress(address);
        this.redissonClient = Redisson.create(config);
    }

    public String get(String key) {
        return redissonClient.<String>getBucket(key, StringCodec.INSTANCE).get();
    }

    public void set(String key, String value) {
        redissonClient.getBucket(key, StringCodec.INSTANCE).set(value);
    }

    /**
     * Runs the action under a lock kept beside the key's value, not in it.
     */
    public <T> T syncLock(String key, Supplier<T> action) {
        RLock lock = redissonClient.getLock("lock:" + key);
        lock.lock();
        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }
}
