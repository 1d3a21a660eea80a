/*
 * Process-wide static cache that stores values as fastjson strings. Every get parses a fresh
 * object of the requested type, so callers never share one mutable instance.
 */
package kd.scmc.conm.business.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

/**
 * 合同应用级缓存，在各表单间共享（值以 JSON 保存）
 */
public class ConmAppCacheHelper {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, JSON.toJSONString(value));
    }

    public static <T> T get(String key, Class<T> type) {
        // A null key returns null instead of reaching ConcurrentHashMap, which rejects null keys.
        String value = key == null ? null : CACHE.get(key);
        return value == null ? null : JSON.parseObject(value, type);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
