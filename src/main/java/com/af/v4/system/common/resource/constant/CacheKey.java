/*
 * Builds Logic cache keys; e.g. calc and 1 give logic:data:calc:1.
 */
package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public class CacheKey {

    /**
     * Logic数据缓存键
     */
    public static String getLogicDataCacheKey(String logicName, String key) {
        return "logic:data:" + logicName + ":" + key;
    }
}
