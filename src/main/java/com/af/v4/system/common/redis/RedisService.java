/*
 * Wraps StringRedisTemplate to find keys by glob pattern and delete a group of keys in one call.
 * deleteList copies any Iterable into a list first because the template's bulk delete takes a
 * Collection.
 */
package com.af.v4.system.common.redis;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Redis操作
 */
@Component
public class RedisService {
    private final StringRedisTemplate redisTemplate;

    public RedisService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * 查找匹配{pattern}的键
     */
    public Set<String> getKeys(String pattern) {
        return redisTemplate.keys(pattern);
    }

    /**
     * 删除给定的键
     */
    public void deleteList(Iterable<String> keys) {
        List<String> keyList = new ArrayList<>();
        keys.forEach(keyList::add);
        redisTemplate.delete(keyList);
    }
}
