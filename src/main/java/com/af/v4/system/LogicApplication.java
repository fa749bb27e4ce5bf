/*
 * Starts the Spring Boot service and defines two beans: a routing data source and a Jackson module
 * for org.json types. The data source binds each entry under logic.datasource as a name-to-URL
 * pair and builds one pool per entry. It falls back to spring.datasource when no name is bound to
 * the current thread.
 */
package com.af.v4.system;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;

import javax.sql.DataSource;
import java.util.HashMap;
import java.util.Map;

/**
 * Logic服务启动类
 */
@SpringBootApplication
public class LogicApplication {

    public static void main(String[] args) {
        SpringApplication.run(LogicApplication.class, args);
    }

    /**
     * 应用数据源：默认取spring.datasource，具名数据源取logic.datasource.{name}
     */
    @Bean
    public DataSource dataSource(DataSourceProperties properties, Environment environment) {
        Map<Object, Object> targets = new HashMap<>();
        // An absent logic.datasource section yields an empty map, leaving only the default target;
        // e.g. logic.datasource.a=jdbc:h2:mem:a gives routing key "a".
        Binder.get(environment).bind("logic.datasource", Bindable.mapOf(String.class, String.class))
                .orElseGet(Map::of).forEach((name, url) -> targets.put(name, DataSourceBuilder.create().url(url).build()));
        DynamicDataSource dynamicDataSource = new DynamicDataSource();
        dynamicDataSource.setDefaultTargetDataSource(properties.initializeDataSourceBuilder().build());
        dynamicDataSource.setTargetDataSources(targets);
        // The routing source is wrapped, not exposed as a bean itself, so Spring will not call
        // this; without it the target map is never resolved and every connection request fails.
        dynamicDataSource.afterPropertiesSet();
        // The lazy proxy fetches a physical connection only at first use, so the thread's routing
        // key is read then rather than when a transaction starts.
        return new LazyConnectionDataSourceProxy(dynamicDataSource);
    }

    /**
     * 使Jackson能输出org.json对象
     */
    @Bean
    public JsonOrgModule jsonOrgModule() {
        return new JsonOrgModule();
    }
}
