/*
 * Forwards each call to the given slf4j Logger at the same level, passing the message and
 * arguments unchanged, so {} placeholders and a trailing Throwable follow slf4j's rules.
 */
package com.tencent.aai.log;

import org.slf4j.Logger;

/**
 * SDK日志, 输出到slf4j
 */
public class AAILogger {

    public static void debug(Logger logger, String message, Object... args) {
        logger.debug(message, args);
    }

    public static void info(Logger logger, String message, Object... args) {
        logger.info(message, args);
    }

    public static void warn(Logger logger, String message, Object... args) {
        logger.warn(message, args);
    }

    public static void error(Logger logger, String message, Object... args) {
        logger.error(message, args);
    }
}
