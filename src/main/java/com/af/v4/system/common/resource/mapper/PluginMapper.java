/*
 * At construction, looks up each bean named in logic.plugins (empty by default) and stores it in a
 * static map keyed by bean name. getPluginMap returns that map itself. An unknown name makes
 * getBean fail and stops startup.
 */
package com.af.v4.system.common.resource.mapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import java.util.HashMap;
import java.util.Map;

/**
 * Logic插件，配置logic.plugins中列出的Spring Bean
 */
@Component
public class PluginMapper {
    private static final Map<String, Object> PLUGIN_MAP = new HashMap<>();

    public PluginMapper(ApplicationContext applicationContext, @Value("${logic.plugins:}") String[] plugins) {
        for (String name : plugins) {
            PLUGIN_MAP.put(name, applicationContext.getBean(name));
        }
    }

    /**
     * 插件名与插件对象
     */
    public static Map<String, Object> getPluginMap() {
        return PLUGIN_MAP;
    }
}
