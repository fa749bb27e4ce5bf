/*
 * Loads a Logic registry from logic.json under a configurable directory, classpath:logic/ by
 * default, once at construction. Each lookup then reads the named Logic's script file relative to
 * that directory. Registry entries are JSON objects: path locates the script, and the optional
 * cache, dataSource, deprecated, replacedBy and params fields are read through LogicResource. A
 * missing or unreadable logic.json fails bean creation.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Logic注册表，读取配置logic.dir目录下的logic.json
 */
@Component
public class LogicMapper {
    private final Resource dir;
    private final JSONObject registry;

    public LogicMapper(ResourceLoader resourceLoader, @Value("${logic.dir:classpath:logic/}") String logicDir) throws IOException {
        this.dir = resourceLoader.getResource(logicDir);
        // createRelative resolves against the directory, so the configured value needs a trailing
        // slash; classpath:logic/ gives classpath:logic/logic.json.
        this.registry = new JSONObject(dir.createRelative("logic.json").getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * 是否存在名字为{name}的Logic
     */
    public boolean hasResource(String name) {
        return registry.has(name);
    }

    /**
     * 获取名字为{name}的Logic，不存在时抛出业务异常
     */
    public LogicResource getResource(String name) {
        if (!hasResource(name)) {
            throw new ServiceException("Logic[" + name + "]不存在");
        }
        JSONObject config = registry.getJSONObject(name);
        try {
            // The script is read again on each call, so edits to a file are seen without reloading
            // the registry; an entry lacking path throws JSONException.
            String source = dir.createRelative(config.getString("path")).getContentAsString(StandardCharsets.UTF_8);
            return new LogicResource(name, config, source);
        } catch (IOException e) {
            // Rethrown unchecked so getResource needs no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Logic资源
     */
    public static class LogicResource {
        private final String alias;
        private final JSONObject config;
        private final String source;

        LogicResource(String alias, JSONObject config, String source) {
            this.alias = alias;
            this.config = config;
            this.source = source;
        }

        /**
         * Logic名
         */
        public String getAlias() {
            return alias;
        }

        /**
         * 是否缓存
         */
        public boolean isCache() {
            // Absent cache reads as false.
            return config.optBoolean("cache");
        }

        /**
         * 声明的数据源
         */
        public String getDataSource() {
            // Absent dataSource gives null rather than an empty string, so callers test for a
            // declared source with null.
            return config.optString("dataSource", null);
        }

        /**
         * 是否已废弃
         */
        public boolean isDeprecated() {
            return config.optBoolean("deprecated");
        }

        /**
         * 替代的Logic
         */
        public String getReplacedBy() {
            return config.optString("replacedBy", null);
        }

        /**
         * 脚本内容
         */
        public String getSource() {
            return source;
        }

        /**
         * 资源参数
         */
        public JSONObject getJsonParams() {
            // Absent or non-object params give a fresh empty object.
            return config.optJSONObject("params", new JSONObject());
        }

        /**
         * 脚本路径
         */
        public String getPath() {
            return config.getString("path");
        }
    }
}
