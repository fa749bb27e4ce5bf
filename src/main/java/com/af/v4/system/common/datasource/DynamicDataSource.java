/*
 * Routes each connection request to the data source named in a per-thread slot, with null
 * selecting the default target. withDataSource sets the slot for one call and then puts back the
 * earlier value.
 */
package com.af.v4.system.common.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

import java.util.function.Supplier;

/**
 * 动态数据源，按绑定到当前线程的数据源名路由
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    /**
     * 当前线程绑定的数据源名，无则为null
     */
    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    /**
     * 在数据源{name}上执行{supplier}，结束后恢复原数据源
     */
    public static <T> T withDataSource(String name, Supplier<T> supplier) {
        String previous = DATA_SOURCE.get();
        DATA_SOURCE.set(name);
        try {
            return supplier.get();
        } finally {
            // Runs even when the supplier throws; restoring instead of clearing keeps an outer
            // withDataSource's name active.
            DATA_SOURCE.set(previous);
        }
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return DATA_SOURCE.get();
    }
}
