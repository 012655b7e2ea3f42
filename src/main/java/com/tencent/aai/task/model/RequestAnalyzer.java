/*
 * Counts slices between start and stop and logs the total, the elapsed milliseconds and the rate.
 */
package com.tencent.aai.task.model;

import com.tencent.aai.log.AAILogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计一次识别发送的语音片数和速率
 */
public class RequestAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(RequestAnalyzer.class);

    private long startTime;
    private int count;

    public void start() {
        startTime = System.currentTimeMillis();
        count = 0;
    }

    public void tick() {
        count++;
    }

    public void stop() {
        // Elapsed time is at least 1 ms so the rate never divides by zero; 50 slices in 2000 ms
        // log as 25.0 slices/s.
        long duration = Math.max(System.currentTimeMillis() - startTime, 1);
        AAILogger.info(logger, "sent {} slices in {} ms, {} slices/s", count, duration, count * 1000.0 / duration);
    }
}
