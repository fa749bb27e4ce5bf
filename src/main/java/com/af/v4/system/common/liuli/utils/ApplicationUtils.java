/*
 * Exposes two settings: the environment type, read from application.env on every call, and the
 * application.values map, bound once at construction. getValues builds a new JSONObject from that
 * map on each call, so callers never receive the same top-level object.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;
import org.json.JSONObject;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import java.util.Map;

/**
 * 应用配置工具
 */
@Component
public class ApplicationUtils {
    private final Environment environment;
    private final Map<String, Object> values;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
        // A missing application.values section gives an empty map, so getValues then returns an
        // empty object.
        this.values = Binder.get(environment).bind("application.values", Bindable.mapOf(String.class, Object.class))
                .orElseGet(Map::of);
    }

    /**
     * 当前运行环境，由配置application.env指定，默认LOCAL
     */
    public EnvType getEnvType() {
        return environment.getProperty("application.env", EnvType.class, EnvType.LOCAL);
    }

    /**
     * 配置application.values下的值
     */
    public JSONObject getValues() {
        return new JSONObject(values);
    }
}
