package com.af.v4.system.common.core.enums;

/**
 * Stand-in for the framework's EnvType: the environment a service runs in.
 */
public enum EnvType {
    LOCAL,
    DEV,
    TEST,
    PROD,
}
