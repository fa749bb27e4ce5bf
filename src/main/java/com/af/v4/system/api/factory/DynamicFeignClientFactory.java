/*
 * Builds Feign clients at runtime for a service name given per call, rather than one fixed in an
 * annotation. Each getFeignClient call goes through the shared builder again.
 */
package com.af.v4.system.api.factory;

import org.springframework.cloud.openfeign.FeignClientBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 按服务名动态创建Feign客户端
 */
@Component
public class DynamicFeignClientFactory<T> {
    private final FeignClientBuilder feignClientBuilder;

    public DynamicFeignClientFactory(ApplicationContext applicationContext) {
        this.feignClientBuilder = new FeignClientBuilder(applicationContext);
    }

    /**
     * 服务{serviceName}的{type}类型客户端
     */
    public T getFeignClient(Class<T> type, String serviceName) {
        return feignClientBuilder.forType(type, serviceName).build();
    }
}
