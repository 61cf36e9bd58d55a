/*
 * Four log levels, each carrying the Chinese label that getCnName returns.
 */
package com.elvevan.router.util;

/**
 * Logger 的日志级别，cnName 是没有前缀时的行首
 */
public enum LogLevel {
    level_debug("调试"),
    level_warn("警告"),
    level_error("错误"),
    level_assert("断言");

    private final String cnName;

    LogLevel(String cnName) {
        this.cnName = cnName;
    }

    public String getCnName() {
        return cnName;
    }
}
