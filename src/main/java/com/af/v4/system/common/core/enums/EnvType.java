/*
 * Runtime environment kinds; ApplicationUtils falls back to LOCAL when unset.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境类型
 */
public enum EnvType {
    LOCAL, DEV, TEST, PROD
}
