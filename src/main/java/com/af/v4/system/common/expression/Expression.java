/*
 * Runs JEXL script text against a map of variables through one shared engine. The engine caches up
 * to 256 parsed scripts, so running the same source again skips reparsing.
 */
package com.af.v4.system.common.expression;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import java.util.Map;

/**
 * 表达式执行，基于JEXL
 */
public class Expression {
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).cache(256).create();

    /**
     * 以给定参数执行脚本
     */
    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}
